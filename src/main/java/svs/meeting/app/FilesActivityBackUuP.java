/*
 * Shows a meeting's files in a list and lets the user switch between the meeting-wide set and the
 * current client's own documents. onCreate wires the views and loads the meeting set. getFilesList
 * builds a query string, sends it off the main thread, and on success stores the rows in
 * jsonArray, resets fatherIds to the root and calls showListView. showListView rebuilds fileList
 * from those cached rows for one folder id, so opening a folder and going back never send another
 * request. Tapping a file opens a player or the palette screen, and on some devices a popup picks
 * between local playback and an MQTT video message.
 */
package svs.meeting.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.PersonalPaletteActivity;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.list.FileItem;
import svs.meeting.list.FileItemListAdapter;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;
import svs.meeting.widgets.CustomPopWindow;

/**
 * @description：会议资料
 */

public class FilesActivityBackUuP extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Read from the client info in initActionBar; onItemClick compares it with "01" to choose
     * between the share popup and direct playback, so it must be loaded before any video is
     * tapped.
     */
    private String dev_type;
    private TextView tvPublic;
    private TextView tvPrivate;

    private ListView listView;
    private Toolbar mToolbar;
    /**
     * Stack of folder ids from the root "0" down to the folder on screen, with the last entry
     * being the current folder; it is only created after a query succeeds.
     */
    private List<String> fatherIds;
    /**
     * Backing list of the adapter, changed in place and followed by notifyDataSetChanged, so this
     * list object must never be replaced.
     */
    private ArrayList<FileItem> fileList = new ArrayList<FileItem>();
    private FileItemListAdapter fileListAdapter;
    /**
     * Rows from the last successful query, reused for every folder view until the next reload.
     */
    private JSONArray jsonArray;
    private FrameLayout empty;
    private String sql;
    private LinearLayout folder_bar;
    private TextView folder_name;
    private CustomPopWindow popWindow;

    /**
     * 0 selects meeting files and 1 the user's own documents; it picks the query in getFilesList
     * and the folder filter in showListView.
     */
    private int flag = 0;
    /**
     * Choice from the popup's radio group, read when OK is pressed.
     */
    private String shareType = "01";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        initActionBar();
        Button folder_back = findViewById(R.id.folder_back);
        folder_name = findViewById(R.id.folder_name);
        folder_bar = findViewById(R.id.folder_bar);
        listView = findViewById(R.id.listview1);
        tvPublic = findViewById(R.id.tv_public);
        tvPrivate = findViewById(R.id.tv_private);

        empty = findViewById(R.id.empty);
        tvPublic.setOnClickListener(this);
        tvPrivate.setOnClickListener(this);
        empty.setOnClickListener(this);
        folder_back.setOnClickListener(this);

        // The adapter is given fileList itself, which is why later code only clears and refills
        // that list.
        fileListAdapter = new FileItemListAdapter(this, listView, null);
        fileListAdapter.setList(fileList);
        listView.setAdapter(fileListAdapter);

        listView.setLayoutAnimation(Helper.getAnimationController());//加载动画
        listView.setOnItemClickListener(this);

        // The first load always uses the meeting files (flag 0).
        getFilesList(flag, null);
    }

    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);//导入标题栏
        mToolbar.setTitle("会议资料");

        try {
            String flatTheme = "";
            // flatTheme is optional; only a value containing "red" recolours the toolbar, and any
            // other value keeps the layout's colour.
            if (Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView tvTitle = findViewById(R.id.tv_title2);
        tvTitle.setVisibility(View.VISIBLE);
        // A failure reading the name or dev_type is only logged, which leaves dev_type null.
        try {
            tvTitle.setText(Config.meetingInfo.getString("name"));
            dev_type = Config.clientInfo.getString("dev_type");
        } catch (Exception e) {
            e.printStackTrace();
        }

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//导入返回
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * @param jsonArray 文件列表
     * @param fatherId  父级目录id，"0"表示根目录
     * @param flag      0：会议资料，按目录过滤；其他：个人资料，全部显示
     * @throws JSONException
     */
    private void showListView(JSONArray jsonArray, String fatherId, int flag) throws JSONException {
        fileList.clear();

        if (jsonArray.length() > 0) {
            empty.setVisibility(View.GONE);
            // The root id "0" is swapped for the text "null" because org.json's getString returns
            // "null" for a JSON null father_id, so root rows match the comparison below.
            if (fatherId.equals("0")) {
                folder_bar.setVisibility(View.GONE);
                fatherId = "null";
            } else {
                folder_bar.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                FileItem item = new FileItem();
                // Every row is tagged by the tab it came from: flag 0 gives "public", anything
                // else "private".
                item.setPubOrPra(flag == 0 ? "public" : "private");
                item.setPassword("null");

                if (json.has("page_count")) {
                    json.getString("page_count").equals("null");
                }

                item.setFather_id(json.has("father_id") ? json.getString("father_id") : "-");//"null","0"表示根目录，"123456"表示"123456"目录的下级
                // Own documents (flag not 0) are all listed with no folder filter; meeting rows
                // appear only when their father_id equals the folder being shown, e.g. fatherId
                // "123456" keeps only rows whose father_id is "123456".
                if (flag != 0 || (json.has("father_id") && json.getString("father_id").equals(fatherId))) {

                    // Folder rows get only name, ext and id, with no path, so onItemClick must
                    // test for "catalog" before it reads the path.
                    if (json.has("file_ext") && json.getString("file_ext").equals("catalog")) {//目录
                        item.setFile_name(json.getString("file_name"));
                        item.setFile_ext("catalog");
                        item.setId(json.getString("id"));
                        fileList.add(item);
                    } else {//文件
                        // When file_ext is absent, the extension is taken from the text after the
                        // last dot of file_url: "a/b.mp4" splits into ["a/b", "mp4"] and gives
                        // "mp4", while "x." splits into ["x"] and gives null.
                        if (!json.has("file_ext") && json.has("file_url")) {
                            if (json.getString("file_url").indexOf(".") >= 0) {
                                try {
                                    String[] arr = json.getString("file_url").split("\\.");
                                    String fileExt = arr.length > 1 ? arr[arr.length - 1] : null;
                                    item.setFile_ext(fileExt);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Rows with file_id, which the own-documents query selects, supply
                        // doc_name, file_url, the page list and modified time; other rows use the
                        // files-table columns and the joined document_id.
                        if (json.has("file_id")) {
                            String file_id = json.getString("file_id");
                            item.setFile_name(json.getString("doc_name"));
                            // Paths are lower-cased so the extension checks in onItemClick match
                            // whatever case the server stored.
                            item.setFile_path(json.getString("file_url").toLowerCase());
                            item.setFile_id(file_id);
                            item.setId(json.getString("id"));
                            item.setUpload_time(json.getString("modified"));
                            item.setPage(json.getString("page"));
                            if (json.has("width")) {
                                item.setWidth(json.getInt("width"));
                                item.setHeight(json.getInt("height"));
                            }
                        } else {
                            item.setFile_name(json.getString("file_name"));
                            item.setFile_path(json.getString("file_path").toLowerCase());
                            item.setFile_ext(json.getString("file_ext").toLowerCase());
                            item.setUpload_time(json.getString("upload_time"));
                            item.setId(json.getString("id"));
                            item.setDocument_id(json.getString("document_id"));
                            if (json.has("width")) {
                                item.setWidth(json.getInt("width"));
                                item.setHeight(json.getInt("height"));
                            }
                        }
                        if (json.has("dest_file")) {
                            item.setDest_file(json.getString("dest_file"));
                        }
                        if (json.has("pageCount")) {
                            Object  pageCount = json.get("pageCount");
                        }
                        fileList.add(item);
                    }
                }
            }
            // Only this branch notifies the adapter; getFilesList has already cleared the list and
            // notified it before the request.
            fileListAdapter.notifyDataSetChanged();
        } else {
            // With no rows at all the empty view is shown; it is clickable and reloads the current
            // tab.
            empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param flag 0：会议资料；1：个人资料
     * @param pid  未使用
     */
    private void getFilesList(int flag, String pid) {
        // Clearing and notifying before the request removes the old tab's rows while the new ones
        // load.
        fileList.clear();
        fileListAdapter.notifyDataSetChanged();
        try {


            // tid goes through escapeHql before it is placed inside the quoted query text.
            String tid = StringUtils.escapeHql(Config.clientInfo.getString("tid"));
            if (flag == 0) {
                // Meeting files of type '00', left-joined to one documents row per file_id so that
                // each file also carries a document_id.
                sql = "select a.*,b.id as document_id from files a left outer join (select * from documents where meeting_id='" + Config.meetingId + "' group by file_id) b on a.id=b.file_id where a.meeting_id='" + Config.meetingId + "' and a.file_type='00'";
            } else {
                // Two parts joined by UNION ALL: documents with a non-zero file_id are grouped
                // into one row per file, with a page count and their pages joined by GROUP_CONCAT;
                // documents with file_id 0 stay single rows with page '1'. The whole result is
                // sorted newest first by modified.
                sql = "select * from (select id,file_url,count(*) as pageCount,cast(GROUP_CONCAT(page) as char) as page,doc_name,max(modified) as modified,file_id from documents where meeting_id='" + Config.meetingId + "' and uid='" + tid + "' and file_id<>0 group by file_id  " +
                        "UNION ALL select id,file_url,1 as pageCount,'1' as page,doc_name,modified,file_id from documents where  meeting_id='" + Config.meetingId + "' and uid='" + tid + "' and file_id=0) documents order by modified desc";

            }
            // The shared request parameters from Config are used, with the query text added under
            // "ql".
            Map<String, String> params = Config.getParameters();
            params.put("ql", sql);

            // The request runs on the IO scheduler and the results come back on the main thread,
            // so the callbacks can touch views directly.
            RequestManager.getInstance().mServiceStore.do_query(params).subscribeOn(Schedulers.io())//IO线程请求网络
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String res) {
                            LogUtils.e("getFilesList onSuccess", res);
                            if (!TextUtils.isEmpty(res)) {
                                try {
                                    JSONObject root = new JSONObject(res);
                                    // success is compared as text; any other value leaves the list
                                    // empty and does not show the empty view.
                                    if (root.getString("success").equals("true")) {
                                        jsonArray = root.getJSONArray("rows");
                                        // Every reload resets navigation to the root, whatever
                                        // folder was open before.
                                        fatherIds = new ArrayList<String>();
                                        fatherIds.add("0");//根目录"0"
                                        showListView(jsonArray, "0", flag);
                                    }
                                } catch (JSONException e) {
                                    empty.setVisibility(View.VISIBLE);
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // A failed request shows the empty view, so a tap on it retries with
                            // the same flag.
                            empty.setVisibility(View.VISIBLE);
                            LogUtils.e("doQuery onError", error);
                        }
                    }));


        } catch (JSONException e) {
            empty.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = fileList.get(position);
        String path = item.getFile_path();
        Bundle bundle = new Bundle();

        // Opening a folder pushes its id and redraws from the cached rows; the folder bar becomes
        // visible because the id is no longer "0".
        if (item.getFile_ext() != null && item.getFile_ext().equals("catalog")) {
            folder_name.setText(item.getFile_name());
            fatherIds.add(item.getId());//目录进入下一级
            try {
                showListView(jsonArray, item.getId(), flag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(item.getPage())) {

            bundle.putString("path", item.getFile_path());
            bundle.putString("name", item.getFile_name());
            bundle.putString("file_id", item.getFile_id() + "");
            bundle.putString("id", item.getId() + "");
            bundle.putString("page", item.getPage());
            bundle.putString("doc_id", item.getId() + "");
            bundle.putInt("width", item.getWidth());
            bundle.putInt("height", item.getHeight());
            bundle.putInt("type", 2);
            bundle.putString("flag", "private");
            Helper.switchActivity(this, PersonalPaletteActivity.class, bundle);

        } else {
            // Video files play either through the share popup or directly, depending on dev_type.
            if (path.endsWith(".flv") || path.endsWith(".mp4") || path.endsWith(".avi")) {
                if (dev_type.equals("01")) {
                    showpop(item);
                } else {
                    // The play URL is WEB_URL and the stored relative path joined by "/".
                    bundle.putString("playUrl", Config.WEB_URL + "/" + path);
                    bundle.putString("userLabel", item.getFile_name());
                    Helper.switchActivity(this, LivePlayerDemoActivity.class, bundle);
                }

            } else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".gif")) {
                bundle.putString("path", item.getFile_path());
                bundle.putString("name", item.getFile_name());
                bundle.putString("file_id", item.getId());
                bundle.putInt("type", 1);
                bundle.putString("flag", "public");
                Helper.switchActivity(this, PersonalPaletteActivity.class, bundle);
            } else {
                bundle.putString("path", item.getFile_path());
                bundle.putString("name", item.getFile_name());
                bundle.putString("file_id", item.getId() + "");
                bundle.putString("doc_id", item.getDocument_id() + "");
                bundle.putInt("type", 2);
                bundle.putInt("width", item.getWidth());
                bundle.putInt("height", item.getHeight());
                bundle.putString("flag", "public");
                Helper.switchActivity(this, PersonalPaletteActivity.class, bundle);
            }

        }
    }

    private void showpop(FileItem item) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_shared2, null);
        // Listeners are attached before the popup is built; they read the popWindow field, which
        // is assigned before any button in it can be tapped.
        handleLogic(contentView, item);
       popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .set2SoftInputMode(true)
                .closeAct(true)
                .setBgDarkAlpha(5.0f) // 控制亮度
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }


    private void handleLogic(View contentView, FileItem item) {
        RadioGroup rg_type = contentView.findViewById(R.id.rg_type);
        // Reset on every popup so an earlier choice does not carry over; "01" matches the default
        // play option.
        shareType="01";
        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio buttons map to codes: play "01", participation "02", screen "03", all
                // "04".
                switch (checkedId) {
                    case R.id.rb_play:
                        shareType = "01";
                        break;
                    case R.id.rb_participation:
                        shareType = "02";
                        break;
                    case R.id.rb_screen:
                        shareType = "03";
                        break;
                    case R.id.rb_all:
                        shareType = "04";
                        break;
                }
            }
        });

        TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
        TextView tv_ok = contentView.findViewById(R.id.tv_ok);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dissmiss();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before either action starts.
                popWindow.dissmiss();
                String path = item.getFile_path();
                // Config.video_type is set for both local play and broadcast, so other screens can
                // read the last choice.
                Config.video_type = shareType;
                // "01" plays locally, in the same way as the direct path in onItemClick.
                if(shareType.equals("01")){
                    Bundle  bundle = new Bundle();
                    bundle.putString("playUrl", Config.WEB_URL + "/" + path);
                    bundle.putString("userLabel", item.getFile_name());
                    Helper.switchActivity(FilesActivityBackUuP.this, LivePlayerDemoActivity.class, bundle);
                }else {
                    try {
                        MqttManagerV3 manager = MqttManagerV3.getInstance();
                        JSONObject object = new JSONObject();

                        // The chosen code is stored on the item before serialising, so the sent
                        // item carries it too.
                        item.setPlayType(shareType);
                        Gson gson = new Gson();
                        String json = gson.toJson(item);
                        // Re-parsing Gson's output lets video_item nest as a JSON object instead
                        // of a quoted string.
                        JSONObject jsonObject = new JSONObject(json);

                        object.put("action", "start");
                        object.put("type", shareType);
                        object.put("video_item", jsonObject);


                        String video_msg = object.toString();
                        String clientName = Config.clientInfo.getString("display_name");
                        String uid = Config.clientInfo.getString("tid");
                        // The message fields are joined with the literal separator \~^ in this
                        // order: display name, tid, message type, the JSON body, current time in
                        // milliseconds and client IP.
                        manager.send(clientName + "\\~^" + uid + "\\~^" + MsgType.MSG_VIDEO + "\\~^" + video_msg + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);// 加载menu文件到布局
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_public:
                // Disabling the tab that was tapped marks it as current and stops it from being
                // tapped again until the other tab is chosen.
                tvPublic.setEnabled(false);
                tvPrivate.setEnabled(true);
                // flag is updated before the request, so folder taps and the back button later
                // filter with the same tab.
                flag = 0;
                getFilesList(flag, null);
                break;
            case R.id.tv_private:
                tvPublic.setEnabled(true);
                tvPrivate.setEnabled(false);
                flag = 1;
                getFilesList(flag, null);

                break;
            case R.id.empty:
                getFilesList(flag, null);
                break;
            // The folder bar is visible only below the root, so the stack normally holds at least
            // two ids here; after popping, the new last id is the parent that gets shown.
            case R.id.folder_back:
                try {
                    fatherIds.remove(fatherIds.size() - 1);
                    showListView(jsonArray, fatherIds.get(fatherIds.size() - 1), flag);//往上一级目录
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}

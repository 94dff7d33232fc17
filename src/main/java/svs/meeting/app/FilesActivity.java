/*
 * Shows a meeting's documents in public, private and download tabs, loads each folder level from
 * the server, and opens or downloads the tapped entry. Tab and folder taps call getFilesList or
 * getDownloadFileList, whose main-thread callbacks parse the JSON rows in showListView into the
 * shared fileList behind the adapter. fatherIds is a stack of folder ids with the string "null" as
 * root, pushed on entering a folder and popped by the back button. The resolveClick flag and
 * loading overlay ignore further button clicks until a request callback clears them, and download
 * progress arrives through the Aria callbacks, matched to rows by file path.
 */
package svs.meeting.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.yinghe.whiteboardlib.Utils.ScreenUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.FilesShowOfPerson;
import svs.meeting.activity.FilesShowOfPublic;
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
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Acts as the item listener for the list and as the click listener for the tab, back and
 * screen-share buttons; onClick dispatches on the view id.
 */
public class FilesActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Button folder_back;
    private TextView folder_name;
    private LinearLayout folder_bar;
    private TextView tvPublic, tvPrivate, tvDownload;
    private Button btn_pmgx;
    private FrameLayout empty;

    private ListView listView;
    /**
     * The one list handed to the adapter; it is cleared and refilled in place, never replaced, so
     * the adapter keeps seeing the current rows.
     */
    private ArrayList<FileItem> fileList = new ArrayList<>();
    private FileItemListAdapter fileListAdapter;
    private Toolbar mToolbar;
    private JSONArray jsonArray;
    /**
     * Folder path of the tab being shown: element 0 is the root marker "null", and the last
     * element is the folder whose contents are listed.
     */
    private List<String> fatherIds;
    private LinearLayout loading;
    /**
     * Gate for onClick: set to false when a button starts a request, and set back to true by both
     * the success and error callbacks.
     */
    private boolean resolveClick = true;
    private AlertDialog dialog;
    /**
     * Index into fileList of the entry waiting for its password; set in onItemClick and read by
     * the dialog's OK handler.
     */
    private int currentSelectI;
    /**
     * Read from Config.clientInfo in onCreate and used by ShareTpgx; they stay null if that read
     * throws.
     */
    private String dev_type, isleader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_files);
        // Runs after setContentView because it looks up the toolbar views in the inflated layout.
        initActionBar();

        // Registers this activity with Aria so download events reach onPre, running and
        // taskComplete through the listener proxy.
        Aria.download(this).register();

        folder_back = findViewById(R.id.folder_back);
        folder_name = findViewById(R.id.folder_name);
        folder_bar = findViewById(R.id.folder_bar);
        listView = findViewById(R.id.listview1);
        tvPublic = findViewById(R.id.tv_public);
        tvPrivate = findViewById(R.id.tv_private);
        tvDownload = findViewById(R.id.tv_download);
        btn_pmgx = findViewById(R.id.btn_pmgx);
        empty = findViewById(R.id.empty);
        loading = findViewById(R.id.loading);

        tvPublic.setOnClickListener(this);
        tvPrivate.setOnClickListener(this);
        tvDownload.setOnClickListener(this);
        folder_back.setOnClickListener(this);
        btn_pmgx.setOnClickListener(this);

        fileListAdapter = new FileItemListAdapter(this, listView, null);
        fileListAdapter.setList(fileList);
        listView.setAdapter(fileListAdapter);
        listView.setLayoutAnimation(Helper.getAnimationController());
        listView.setOnItemClickListener(this);
        // Opens on the root of the public tab; the string "null" is sent as father_id for the top
        // level and also marks the root in fatherIds.
        try {
            fatherIds = new ArrayList<>();
            fatherIds.add("null");
            getFilesList("null", "public");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The password field is built once and reused by the dialog, so earlier input stays in it;
        // select-all on focus lets new typing replace it.
        final EditText saveET = new EditText(this);
        saveET.setHint("请输入密码");
        saveET.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        saveET.setSingleLine();
        saveET.setInputType(InputType.TYPE_CLASS_TEXT);
        saveET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        saveET.setSelectAllOnFocus(true);

        // OK handler: compares the typed text with the selected entry's password; on a match it
        // enters the folder or opens the viewer, as onItemClick does for entries without a
        // password, and public entries go to FilesShowOfPublic while others go to
        // FilesShowOfPerson.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (TextUtils.isEmpty(saveET.getText().toString())) {
                    Toast.makeText(FilesActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
                } else {
                    // Depends on currentSelectI having been set by onItemClick before the dialog
                    // was shown.
                    FileItem fileItem = fileList.get(currentSelectI);
                    Bundle bundle = new Bundle();
                    ScreenUtils.hideInput(dialog.getCurrentFocus());
                    if (fileItem.getPassword().equals(saveET.getText().toString())) {
                        Toast.makeText(FilesActivity.this, "请稍等,正在加载...", Toast.LENGTH_SHORT).show();
                        // An extension of "catalog" marks a folder rather than a document.
                        if (fileItem.getFile_ext().equals("catalog")) {
                            folder_back.setVisibility(View.VISIBLE);
                            folder_name.setText(fileItem.getFile_name());
                            // Pushed before the request so the back button can pop it and reload
                            // the parent.
                            fatherIds.add(fileItem.getId());
                            try {
                                getFilesList(fileItem.getId(), fileItem.getPubOrPra());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            bundle.putString("file_id", fileItem.getId());
                            bundle.putString("file_pubOrPra", fileItem.getPubOrPra());
                            bundle.putString("file_name", fileItem.getFile_name());
                            bundle.putString("page_count", fileItem.getPageCount());
                            bundle.putString("file_path", fileItem.getFile_path());
                            bundle.putString("file_type", fileItem.getFile_type());
                            if (fileItem.getPubOrPra().equals("public")) {
                                Helper.switchActivity(FilesActivity.this, FilesShowOfPublic.class, bundle);
                            } else {
                                Helper.switchActivity(FilesActivity.this, FilesShowOfPerson.class, bundle);
                            }
                        }
                    } else {
                        Toast.makeText(FilesActivity.this, "密码错误!", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        };
        // Only hides the keyboard; the AlertDialog closes itself when one of its buttons is
        // pressed.
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ScreenUtils.hideInput(dialog.getCurrentFocus());

            }
        };
        // Built once and shown again for each protected entry; not cancelable, so it can only be
        // closed through its two buttons.
        dialog = new AlertDialog.Builder(this).setTitle("打开此文档需要输入密码，请输入密码").setMessage("").setView(saveET)
                .setPositiveButton("确定", listener)
                .setNegativeButton("取消", negativeListener).setCancelable(false).create();
        try {
            dev_type = Config.clientInfo.getString("dev_type");
            isleader = Config.clientInfo.getString("isleader");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Titles the toolbar, tints it when the meeting's flatTheme contains "red", shows the meeting
     * name in a second title view, and turns on the home arrow handled by onOptionsItemSelected.
     */
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("会议资料");
        String flatTheme = "";
        try {
            // The has check keeps a missing key from throwing, so flatTheme stays empty and the
            // default colour is kept.
            if (Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(flatTheme)) {
                if (flatTheme.contains("red")) {
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView tvTitle2 = findViewById(R.id.tv_title2);
        tvTitle2.setVisibility(View.VISIBLE);
        // A missing name is caught here, leaving the second title empty but the rest of the
        // toolbar set up.
        try {
            tvTitle2.setText(Config.meetingInfo.getString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Rebuilds fileList from the server rows for one folder, on the main thread. The two list
     * endpoints use different field names, so each value is read under its first key with a
     * fallback: file_name or doc_name, upload_time or modified, file_path or file_url.
     */
    private void showListView(JSONArray rows, String fatherID, String pubOrPra) throws JSONException {
        fileList.clear();
        // At the root the folder bar with the back button and folder name is hidden.
        if (fatherID.equals("null")) {
            folder_bar.setVisibility(View.GONE);
        } else {
            folder_bar.setVisibility(View.VISIBLE);
        }
        if (rows.length() > 0) {
            empty.setVisibility(View.GONE);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject jsonFileListItem = rows.getJSONObject(i);
                FileItem fileItem = new FileItem();
                fileItem.setPubOrPra(pubOrPra);
                String id = jsonFileListItem.getString("id");
                // Picks the key name, not the value; the value is read on the next line.
                String file_name = jsonFileListItem.has("file_name") ? "file_name" : "doc_name";
                String fileName = jsonFileListItem.getString(file_name);
                // Without file_ext the type is the text after the first dot: "report.final.pdf"
                // gives "final.pdf", and a name with no dot gives indexOf -1, so substring(0)
                // returns the whole name.
                String ext = jsonFileListItem.has("file_ext") ? jsonFileListItem.getString("file_ext") : fileName.substring(fileName.indexOf(".") + 1, fileName.length()); //文件类型/文件夹
                String upload_time = jsonFileListItem.has("upload_time") ? "upload_time" : "modified"; //上传时间
                String file_upload_time = jsonFileListItem.getString(upload_time);
                // page_count is tried first, then pageCount; a key holding JSON null gives "1"
                // (org.json's NULL equals null), and neither key gives "0". Example:
                // {"page_count": 12} yields "12", {"pageCount": null} yields "1".
                String pageCount = jsonFileListItem.has("page_count") ? !jsonFileListItem.get("page_count").equals(null) ?
                        jsonFileListItem.getInt("page_count") + "" : "1" : jsonFileListItem.has("pageCount") ? !jsonFileListItem.get("pageCount").equals(null) ? jsonFileListItem.getInt("pageCount") + "" : "1" : "0"; //页数
                //资料路径
                String file_path="null";
                // Falls back to file_url, then to the string "null"; the download callbacks match
                // tasks to rows by this value.
                file_path = jsonFileListItem.has("file_path")?
                        jsonFileListItem.getString("file_path"):
                        jsonFileListItem.has("file_url")?jsonFileListItem.getString("file_url"):"null";
                // Defaults to "00", the same code getFilesList sends for the public tab.
                String file_type = jsonFileListItem.has("file_type") ?  jsonFileListItem.getString("file_type") : "00";
                // The string "null" means no password; onItemClick checks for exactly that value.
                String password = jsonFileListItem.has("password") ? jsonFileListItem.getString("password") : "null";

                fileItem.setFile_type(file_type);
                fileItem.setFile_path(file_path);
                fileItem.setFile_name(fileName);
                fileItem.setFile_ext(ext);
                fileItem.setId(id);
                fileItem.setUpload_time(file_upload_time);
                fileItem.setPageCount(pageCount);
                fileItem.setPassword(password);

                // On the download tab a row starts at "100" when its file already exists in the
                // meeting folder and "0" otherwise; onItemClick treats only "100" as ready to
                // open.
                if (pubOrPra.equals("download")) {
                    File file = getMeetingFile(fileItem.getFile_name());
                    if (file != null && file.exists()) {
                        fileItem.setProcess("100");
                    } else {
                        fileItem.setProcess("0");
                    }
                }
                fileList.add(fileItem);
            }
            // The adapter is notified on both branches because the list was cleared at the start.
            fileListAdapter.notifyDataSetChanged();
        } else {
            empty.setVisibility(View.VISIBLE);
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests one folder level of the public ("00") or private ("11") list. The list is emptied
     * before the request, so old rows disappear while it runs. Throws JSONException before any
     * request if clientInfo lacks tid, isleader or dev_type.
     */
    private void getFilesList(final String father_id, final String pubOrPra) throws JSONException {
        // Any value other than "public" maps to "11".
        String file_type = pubOrPra.equals("public") ? "00" : "11";
        fileList.clear();
        fileListAdapter.notifyDataSetChanged();
        String tid = Config.clientInfo.getString("tid");
        Map<String, String> map = Config.getParameters();
        map.put("file_type", file_type);
        map.put("father_id", father_id);
        map.put("meeting_id", Config.meetingId + "");
        map.put("seat_no", tid);
        map.put("isLeader", Config.clientInfo.getString("isleader"));
        map.put("dev_type", Config.clientInfo.getString("dev_type"));
        // The request runs on an IO thread and the callbacks on the main thread, since they change
        // views and the adapter's list.
        RequestManager.getInstance().mServiceStore.get_file_list(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        LogUtils.e("getFilesList onSuccess", s);
                        if (!TextUtils.isEmpty(s)) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(s);
                                // A success value other than "true" leaves the list empty and does
                                // not show the empty view.
                                if (jsonObject.getString("success").equals("true")) {
                                    jsonArray = jsonObject.getJSONArray("rows");
                                    showListView(jsonArray, father_id, pubOrPra);
                                }
                            } catch (JSONException e) {
                                empty.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        }
                        // Reset on every success result, including an empty body or a parse error,
                        // so the buttons work again.
                        resolveClick = true;
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String e) {
                        resolveClick = true;
                        loading.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                        LogUtils.e("doQuery onError", e);
                    }
                }));
    }

    /**
     * Same flow as getFilesList against the source file endpoint, but the list is not cleared
     * first, so previous rows stay until the response replaces them. Rows are built with pubOrPra
     * "download" so they carry local download progress.
     */
    private void getDownloadFileList(final String father_id) {
        Map<String, String> map = Config.getParameters();
        // At the root no father_id is sent at all, instead of the string "null".
        if (!father_id.equals("null")) {
            map.put("father_id", father_id);
        }
        map.put("meeting_id", Config.meetingId + "");
        RequestManager.getInstance().mServiceStore.get_soure_file_list(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        LogUtils.e("getFilesList onSuccess", s);
                        if (!TextUtils.isEmpty(s)) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(s);
                                if (jsonObject.getString("success").equals("true")) {
                                    jsonArray = jsonObject.getJSONArray("rows");
                                    showListView(jsonArray, father_id, "download");
                                }
                            } catch (JSONException e) {
                                empty.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        }
                        resolveClick = true;
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String e) {
                        resolveClick = true;
                        loading.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                        LogUtils.e("doQuery onError", e);
                    }
                }));
    }

    /**
     * An entry whose password is anything but the string "null" goes through the password dialog.
     * Others are handled at once: folders are entered, public and private files open in their
     * viewer, and download-tab files are fetched or, when complete, opened in an external app.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        final FileItem fileItem = fileList.get(i);
        if (fileItem.getPassword() != null && !fileItem.getPassword().equals("null")) {
            System.out.println("getPassword" + fileItem.getPassword());
            dialog.show();
            Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOk.setTextColor(getResources().getColor(R.color.white));
            btnOk.setBackgroundColor(getResources().getColor(R.color.color_4ca1ff));
            Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnCancel.setTextColor(getResources().getColor(R.color.gray));
            btnCancel.setBackgroundColor(getResources().getColor(R.color.lightskyblue));
            // Safe to set after show, because the OK handler only reads it later on a button
            // press.
            currentSelectI = i;
        } else {
            Toast.makeText(this, "请稍等,正在加载...", Toast.LENGTH_SHORT).show();
            Bundle bundle = new Bundle();
            if (fileItem.getFile_ext().equals("catalog")) {
                folder_back.setVisibility(View.VISIBLE);
                folder_name.setText(fileItem.getFile_name());
                fatherIds.add(fileItem.getId());
                try {
                    // Folders on the download tab reload through the source file endpoint so their
                    // rows keep the download tab.
                    if (fileItem.getPubOrPra().equals("download")){
                        getDownloadFileList(fileItem.getId());
                    }else {
                        getFilesList(fileItem.getId(), fileItem.getPubOrPra());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                bundle.putString("file_id", fileItem.getId());
                bundle.putString("file_pubOrPra", fileItem.getPubOrPra());
                bundle.putString("file_name", fileItem.getFile_name());
                bundle.putString("page_count", fileItem.getPageCount());
                bundle.putString("file_path", fileItem.getFile_path());
                bundle.putString("file_type", fileItem.getFile_type());
                if (fileItem.getPubOrPra().equals("public")) {
                    Helper.switchActivity(this, FilesShowOfPublic.class, bundle);
                } else if (fileItem.getPubOrPra().equals("private")) {
                    Helper.switchActivity(this, FilesShowOfPerson.class, bundle);
                } else if (fileItem.getPubOrPra().equals("download")) {
                    System.out.println("xxxxxxxxx=" + fileItem.getProcess().equals("100"));
                        // Any value other than "100", including the "45%"-style strings written
                        // during a download, starts a download.
                        if (!fileItem.getProcess().equals("100")) {
                            // mkdir creates only the last level, so the external storage root must
                            // already exist.
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/meeting");
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            // Null when the name resolves outside the meeting folder; then no
                            // download is started.
                            File target = getMeetingFile(fileItem.getFile_name());
                            if (target != null) {
                                // The task key is WEB_URL + "/" + file_path; the Aria callbacks
                                // strip the same prefix to find the row again.
                                Aria.download(this).load(Config.WEB_URL +"/"+fileItem.getFile_path())
                                        .setFilePath(target.getAbsolutePath())
                                        .create();
                            }
                            System.out.println(fileItem.toString());
                        } else if (fileItem.getProcess().equals("100")) {
                            File target = getMeetingFile(fileItem.getFile_name());
                            if (target != null) {
                                openFileNew(target.getAbsolutePath(),this);
                            }
                        }

                }
            }
        }
    }

    /**
     * Maps a file name into the meeting folder on external storage, or returns null when its
     * canonical path leaves that folder or cannot be resolved. Example: "a/../b.pdf" stays inside,
     * while "../b.pdf" resolves to the storage root and fails the prefix test. Adding the
     * separator keeps a sibling folder such as "meeting2" from matching.
     */
    private static File getMeetingFile(String fileName) {
        File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/meeting");
        File file = new File(base, fileName);
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    public static void openFileNew(String path, Context context) {

        try {
            File file = new File(path);
            final Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider
                        .getUriForFile(context,
                                context.getPackageName() + ".fileprovider",
                                file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            context.grantUriPermission(context.getPackageName(), fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d("sss", "opneFile: uri " + fileUri.toString());
            // The MIME type comes from the path, so a file with an unknown extension may find no
            // app to handle it.
            intent.setDataAndType(fileUri, AndroidFileUtil.getMIMEtype(path));
            context.startActivity(intent);
        } catch (Exception e) {

            Log.d("sss", "loadAccessorySuccess: error " + e.toString());
        }
    }

    /**
     * Called through the proxy before a download starts. Removing WEB_URL + "/" from the task key
     * gives back the file_path used in onItemClick, e.g. WEB_URL + "/docs/a.pdf" becomes
     * "docs/a.pdf", and every row with that path gets the bare percent.
     */
    void onPre(DownloadTask task) {
        String realKey=task.getKey().replace(Config.WEB_URL+"/","");
        for (int j = 0; j <fileList.size() ; j++) {
            if (realKey.equals(fileList.get(j).getFile_path())){
                fileList.get(j).setProcess(task.getPercent() + "");
                fileListAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Writes the percent with a "%" suffix, e.g. "45%", so the row counts as done only once
     * taskComplete writes "100".
     */
    public void running(DownloadTask task) {
        String realKey=task.getKey().replace(Config.WEB_URL+"/","");
        for (int j = 0; j <fileList.size() ; j++) {
            if (realKey.equals(fileList.get(j).getFile_path())){
                fileList.get(j).setProcess(task.getPercent() + "%");
                fileListAdapter.notifyDataSetChanged();
            }
        }
        System.out.println("task.getKey()==" + task.getKey());
        int p = task.getPercent();   //任务进度百分比
        String speed = task.getConvertSpeed();  //转换单位后的下载速度，单位转换需要在配置文件中打开
        Long speed2 = task.getSpeed();  //原始byte长度速度
        System.out.println("speed==" + speed);
        System.out.println("size==" + speed2);

    }

    /**
     * Marks every row with the finished file's path as "100" and opens the file at once from the
     * meeting folder.
     */
    void taskComplete(DownloadTask task) {
        String realKey=task.getKey().replace(Config.WEB_URL+"/","");
        for (int j = 0; j <fileList.size() ; j++) {
            if (realKey.equals(fileList.get(j).getFile_path())){
                fileList.get(j).setProcess("100");
                fileListAdapter.notifyDataSetChanged();
                File target = getMeetingFile(fileList.get(j).getFile_name());
                if (target != null) {
                    openFileNew(target.getAbsolutePath(),this);
                }
            }
        }

        System.out.println("taskComplete.getKey()==" + task.getKey());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in initActionBar closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All buttons share one gate: while a request is running the click is ignored; otherwise the
     * gate closes and the loading overlay shows until a callback reopens it.
     */
    @Override
    public void onClick(View v) {
        if (!resolveClick) {
            return;
        }
        resolveClick = false;
        loading.setVisibility(View.VISIBLE);
        try {
            switch (v.getId()) {
                case R.id.btn_pmgx:
                    ShareTpgx();
                    // The screen-share button makes no list request, so the gate is reopened here
                    // right away.
                    resolveClick = true;
                    loading.setVisibility(View.GONE);
                    break;
                case R.id.tv_public:
                    // The disabled tab is the one being shown; the back handler reads these
                    // enabled states to tell which tab to reload.
                    tvPublic.setEnabled(false);
                    tvPrivate.setEnabled(true);
                    tvDownload.setEnabled(true);
                    // Each tab switch starts a new path at the root marker.
                    fatherIds = new ArrayList<>();
                    fatherIds.add("null");
                    getFilesList("null", "public");
                    break;
                case R.id.tv_private:
                    tvPublic.setEnabled(true);
                    tvPrivate.setEnabled(false);
                    tvDownload.setEnabled(true);
                    fatherIds = new ArrayList<>();
                    fatherIds.add("null");
                    getFilesList("null", "private");
                    break;
                //false设置点击不了
                case R.id.tv_download:

                    tvPublic.setEnabled(true);
                    tvPrivate.setEnabled(true);
                    tvDownload.setEnabled(false);
                    fatherIds = new ArrayList<>();
                    fatherIds.add("null");
                    getDownloadFileList("null");
                    break;
                case R.id.folder_back:
                    // Pops the folder being shown so the parent is last. Example:
                    // ["null","12","34"] becomes ["null","12"] and folder 12 is reloaded; another
                    // press gives ["null"], hides the back button and reloads the root.
                    fatherIds.remove(fatherIds.size() - 1);
                    if (fatherIds.size() == 1) {
                        folder_back.setVisibility(View.GONE);
                    }

                    // A disabled download tab means the download tab is showing, so the parent is
                    // reloaded through the source file endpoint.
                    if (!tvDownload.isEnabled()) {
                        getDownloadFileList(fatherIds.get(fatherIds.size() - 1));
                    } else {
                        // Gives "private" when the private tab is disabled, otherwise "public"
                        // when the public tab is disabled.
                        String public_or_pri = tvPrivate.isEnabled() ? tvPublic.isEnabled() ? "" : "public" : "private";
                        getFilesList(fatherIds.get(fatherIds.size() - 1), public_or_pri);
                    }

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both dev_type branches run the same checks: only a notice while the sign-in status is "01",
     * nothing while isPushScreen is nonzero, and otherwise a leader ("01") gets the start-sharing
     * prompt while anyone else, including an empty isleader, gets the request-to-host prompt.
     */
    public void ShareTpgx() {
        if (dev_type.equals("01")) {
            if (Config.meetingSignStatus.equals("01")) {
                ToastUtil.showSingletonShort("请等待签到结束.....");
            } else {
                if (Config.isPushScreen == 0) {
                    if (TextUtils.isEmpty(isleader)) {
                        showTPTipsView("确定向主持人申请同屏？");
                    } else {
                        if (isleader.equals("01")) {
                            showShareScreenView("您确定要启动屏幕共享吗？");
                        } else {
                            showTPTipsView("确定向主持人申请同屏？");
                        }
                    }
                }
            }
        } else {
            if (Config.meetingSignStatus.equals("01")) {
                ToastUtil.showSingletonShort("请等待签到结束.....");
            } else {
                if (Config.isPushScreen == 0) {
                    if (TextUtils.isEmpty(isleader)) {
                        showTPTipsView("确定向主持人申请同屏？");
                    } else {
                        if (isleader.equals("01")) {
                            showShareScreenView("您确定要启动屏幕共享吗？");
                        } else {
                            showTPTipsView("确定向主持人申请同屏？");
                        }
                    }
                }
            }
        }
    }

    /**
     * 非主持人，申请让主持人同屏
     *
     * @param message
     */
    private void showTPTipsView(String message) {
        // Cancel closes the prompt; OK keeps it open, calls startTimeRun(10) on it and sends a
        // "shareScreen" request over MQTT.
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(message);
        dialogFragment.show(getSupportFragmentManager(), "showTPTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.startTimeRun(10);
                //消息申请同屏
                sendInfo("shareScreen");
            }
        });
    }

    /**
     * 主持人 申请让自己同屏
     *
     * @param message
     */
    public void showShareScreenView(String message) {
        // OK closes the prompt and starts sharing through the static MainActivitySec.instance,
        // which must be set when this runs.
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(message);
        dialogFragment.show(getSupportFragmentManager(), "showShareScreenView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                MainActivitySec.instance.onPushScreen();

            }
        });
    }

    /**
     * Sends a request message made of display name, tid, MSG_REQUEST, the JSON {"type": data}, the
     * current time in milliseconds and the client IP, joined by the literal separator "\~^" (the
     * Java text "\\~^").
     */
    private void sendInfo(String data) {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("type", data);
            String msgText = object.toString();
            String sendId = Config.clientInfo.getString("tid");
            mqttManager.send(Config.clientInfo.getString("display_name") + "\\~^" + sendId + "\\~^" + MsgType.MSG_REQUEST + "\\~^" + msgText + "\\~^" + (new Date().getTime()) + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}

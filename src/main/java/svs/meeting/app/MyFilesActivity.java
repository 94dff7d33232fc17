/*
 * Lists this terminal's own annotated documents for the current meeting and opens the tapped one
 * in PersonalPaletteActivity. onCreate wires the list and the empty view before the first fetch.
 * getFilesList sends a SQL string to the query service and reads Config.meetingId and
 * Config.clientInfo, so both must already be loaded. The reply arrives on the main thread, where
 * showListView rebuilds fileList, the same list the adapter was given. onItemClick then reads that
 * list by position.
 */
package svs.meeting.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.PersonalPaletteActivity;
import svs.meeting.data.Config;
import svs.meeting.list.FileItem;
import svs.meeting.list.FileItemListAdapter;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;

/**
 * 个人资料: the attendee's own annotated documents of this meeting, the newest first (the private list
 * of FilesActivityBackUuP). A document opens in PersonalPaletteActivity with its strokes.
 */
public class MyFilesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Rows of the last successful query, in server order. showListView refills this list in place
     * and onItemClick indexes it by position, so both depend on it matching the adapter's rows.
     */
    private final ArrayList<FileItem> fileList = new ArrayList<>();
    private FileItemListAdapter fileListAdapter;
    /**
     * Shown when the fetch fails or returns no rows. Tapping it runs getFilesList again, so it
     * also works as a retry control.
     */
    private FrameLayout empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_files);
        initActionBar();
        ListView listView = findViewById(R.id.listview1);
        empty = findViewById(R.id.empty);
        empty.setOnClickListener(v -> getFilesList());
        fileListAdapter = new FileItemListAdapter(this, listView, null);
        // fileList is handed to the adapter here, so showListView refills this same list instead
        // of assigning a new one.
        fileListAdapter.setList(fileList);
        listView.setAdapter(fileListAdapter);
        listView.setOnItemClickListener(this);
        getFilesList();
    }

    private void initActionBar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("个人资料");
        TextView tvTitle = findViewById(R.id.tv_title2);
        try {
            // A flatTheme containing "red" (for example "red_flat") turns the toolbar tomato. A
            // missing key leaves the default colour.
            String flatTheme = Config.meetingInfo.has("flatTheme") ? Config.meetingInfo.getString("flatTheme") : "";
            if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
            // A missing meeting name jumps to the catch, but the action bar is still installed
            // below because setSupportActionBar sits outside the try.
            tvTitle.setText(Config.meetingInfo.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /** The documents: one row per annotated file (its pages listed together), one per blank page. */
    private void getFilesList() {
        try {
            // Without a tid in Config.clientInfo, the catch at the bottom shows the empty view and
            // no request is sent.
            String tid = Config.clientInfo.getString("tid");
            // The first branch folds all page rows of one file_id into one row: pages 2 and 5 of
            // file 7 give pageCount 2, page "2,5" and the latest modified time. The second branch
            // passes each file_id 0 row through with pageCount 1 and page "1".
            String sql = "select * from (select id,file_url,count(*) as pageCount,cast(GROUP_CONCAT(page) as char) as page,doc_name,max(modified) as modified,file_id from documents where meeting_id='" + Config.meetingId + "' and uid='" + tid + "' and file_id<>0 group by file_id  " +
                    "UNION ALL select id,file_url,1 as pageCount,'1' as page,doc_name,modified,file_id from documents where  meeting_id='" + Config.meetingId + "' and uid='" + tid + "' and file_id=0) documents order by modified desc";
            Map<String, String> params = Config.getParameters();
            params.put("ql", sql);
            // The query runs on the io scheduler and the callbacks run on the main thread, which
            // is why they can change views directly.
            RequestManager.getInstance().mServiceStore.do_query(params).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String res) {
                            LogUtils.e("getFilesList onSuccess", res);
                            try {
                                JSONObject root = new JSONObject(res);
                                // success is compared as text, so only the string "true" shows
                                // rows. Any other value, a parse error or a missing rows array
                                // shows the empty view instead.
                                if (root.getString("success").equals("true")) {
                                    showListView(root.getJSONArray("rows"));
                                } else {
                                    empty.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                empty.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            empty.setVisibility(View.VISIBLE);
                            LogUtils.e("doQuery onError", error);
                        }
                    }));
        } catch (JSONException e) {
            empty.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    private void showListView(JSONArray rows) throws JSONException {
        fileList.clear();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject json = rows.getJSONObject(i);
            FileItem item = new FileItem();
            String fileUrl = json.getString("file_url");
            // The extension is whatever follows the last dot, lowercased: "/up/Report.PDF" gives
            // "pdf". A URL without a dot leaves the extension unset.
            if (fileUrl.lastIndexOf(".") >= 0) {
                item.setFile_ext(fileUrl.substring(fileUrl.lastIndexOf(".") + 1).toLowerCase());
            }
            item.setFile_name(json.getString("doc_name"));
            // The whole URL is lowercased as well, and that lowercased form is what onItemClick
            // passes on as "path".
            item.setFile_path(fileUrl.toLowerCase());
            item.setFile_id(json.getString("file_id"));
            item.setId(json.getString("id"));
            item.setUpload_time(json.getString("modified"));
            item.setPage(json.getString("page"));
            item.setPubOrPra("private");
            item.setPassword("null");
            fileList.add(item);
        }
        // The empty view is hidden only when at least one row arrived.
        empty.setVisibility(fileList.isEmpty() ? View.VISIBLE : View.GONE);
        fileListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = fileList.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("path", item.getFile_path());
        bundle.putString("name", item.getFile_name());
        bundle.putString("file_id", item.getFile_id());
        bundle.putString("id", item.getId());
        bundle.putString("page", item.getPage());
        // The row id goes out under both "id" and "doc_id". "page" carries the comma list built by
        // the query.
        bundle.putString("doc_id", item.getId());
        // width and height are never set in showListView, so they pass on whatever the FileItem
        // holds by default.
        bundle.putInt("width", item.getWidth());
        bundle.putInt("height", item.getHeight());
        bundle.putInt("type", 2);
        bundle.putString("flag", "private");
        Helper.switchActivity(this, PersonalPaletteActivity.class, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initActionBar closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

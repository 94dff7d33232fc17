/*
 * Loads external video sources with status "0" and shows them in a four-column grid; tapping one
 * opens VideoExternalVideo2Activity with that source. listSignResult queries the server and stores
 * the rows, then calls setData. setData filters the rows by status, copies the cast flags from
 * Config.videoBean onto the matching row, sizes the cells from the screen and builds the adapter.
 * The toolbar is tinted when the meeting theme contains "red", and the home button finishes the
 * activity.
 */
package svs.meeting.activity.external2;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import svs.meeting.activity.BaseActivity;
import svs.meeting.adapter.VideoExternalVideo2Adapter;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.Helper;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;

public class VideoExternalVideoList2Activity extends BaseActivity{

    private Toolbar mToolbar;
    private RecyclerView rvData;
    private ImageView ivExit;
    /**
     * Raw rows from the last successful query; setData reads them.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList;
    private VideoExternalVideo2Adapter adapter;
    private String meeting_id;
    /**
     * Screen size is read once in onCreate and used only for cell sizing.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Cell height is the smaller of the computed cell width and height, so a cell is never taller
     * than it is wide.
     */
    private int th;
    private String dev_type;
    private String shareMode;
    /**
     * Rows shown in the grid. setData rebuilds the list, and the item click reads from it by
     * position.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList2 = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_external_video_list2);
        screenHeight = DisplayHelper.getScreenHeight(this);
        screenWidth = DisplayHelper.getScreenWidth(this);
        try {
            shareMode = Config.meetingInfo.getString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initActionBar();
        init();
        listSignResult();
    }

    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("外部视频");
        String flatTheme = "";
        try {
            // flatTheme is optional; only a value containing "red" changes the toolbar colour.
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
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void setData() {
        // Cleared first so a repeated load doesn't add the same rows twice.
        rowsBeanList2.clear();
        for (int i = 0; i < rowsBeanList.size(); i++) {
            // Keeps only rows whose status is "0", the same condition the query uses.
            if (rowsBeanList.get(i).getStatus().equals("0")){
                rowsBeanList2.add(rowsBeanList.get(i));
            }
        }
        // Config.videoBean holds the source being cast, set in VideoExternalVideoActivity. Its
        // flags are copied onto the first row with the same matrix_id so that row opens with the
        // right state.
        if (Config.videoBean != null){
            for (int i = 0; i < rowsBeanList2.size(); i++) {
                if (rowsBeanList2.get(i).getMatrix_id().equals(Config.videoBean.getMatrix_id())){
                    rowsBeanList2.get(i).setScreenAll(Config.videoBean.isScreenAll());
                    rowsBeanList2.get(i).setScreen(Config.videoBean.isScreen());
                    break;
                }
            }
        }
        // With no rows, no layout manager or adapter is attached and the grid stays empty.
        if (rowsBeanList2.size() > 0) {
            // Twice the left margin stands in for both side margins. Example: width 1920, height
            // 1080, margin 20 and toolbar 100 give vw = 1880/4 = 470 and vh = (1080-100-40)/4 =
            // 235, so th = 235.
            int totalPadding = ((ViewGroup.MarginLayoutParams) rvData.getLayoutParams()).leftMargin * 2 ;
            int vw = (screenWidth - totalPadding) / 4;//4 items per row
            int vh = (screenHeight - mToolbar.getHeight() - totalPadding) / 4;
            th = (vh > vw) ?  vw : vh;
            rvData.setLayoutManager(new GridLayoutManager(this, 4));
            adapter = new VideoExternalVideo2Adapter(VideoExternalVideoList2Activity.this,R.layout.item_video, rowsBeanList2,vw,th,dev_type);
            rvData.setAdapter(adapter);
            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    Bundle bundle = new Bundle();
                    // The selected row is passed as a Serializable under the "item" key.
                    bundle.putSerializable("item",(Serializable) rowsBeanList2.get(position));
                    Helper.switchActivity(VideoExternalVideoList2Activity.this,VideoExternalVideo2Activity.class,bundle);
                }
            });
        }
    }
    private void init() {
        rvData = findViewById(R.id.rv_data);
    }
    private void listSignResult() {
        String querySql;
        // Sent with type "hql", so the query names the videos entity.
        querySql = "select * from videos where status='0'";
        Map<String, String> param = Config.getParameters();
        param.put("type", "hql");
        param.put("ql", querySql);
        RequestManager.getInstance().mServiceStore.do_query(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        // An empty response is silently ignored; only a failed result or an error
                        // shows a toast.
                        if (!TextUtils.isEmpty(data)) {
                            ExternalViedeoBean externalViedeoBean = new Gson().fromJson(data, ExternalViedeoBean.class);
                            if (externalViedeoBean.getSuccess()) {
                                rowsBeanList = externalViedeoBean.getRows();
                                setData();
                            }else {
                                ToastUtil.showSingletonShort("异常");
                            }
                        }
                    }
                    @Override
                    public void onError(String data) {
                        ToastUtil.showSingletonShort("异常");
                    }
                }));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button closes the list.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

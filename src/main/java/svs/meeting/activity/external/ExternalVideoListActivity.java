/*
 * Shows the enabled auxiliary videos as a grid and lets the user push one to the large screen or
 * mirror the large screen's picture, broadcasting each choice over MQTT. Each onResume queries the
 * server for videos. On success, setData filters them, restores the selection stored in
 * Config.videoBean, sizes the cells and attaches a fresh adapter. Clicks on a cell's two buttons
 * send messages through sendExternalVideo, update the beans and the shared Config.videoBean and
 * Config.external, then rerun onPause and onResume so the grid is rebuilt from the server. Leaving
 * through the exit icon or the back key can send a final clear message.
 */
package svs.meeting.activity.external;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.adapter.ExternalVideoAdapter;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;

/**
 * 辅流视频
 */
public class ExternalVideoListActivity extends BaseActivity {
    // 消息字段分隔符
    private static final String SEPARATOR = "\\~^";

    private RecyclerView rvData;
    /**
     * Enabled rows that are actually shown; this same list instance is passed to each new adapter
     * and changed by the click handler, so it is cleared and refilled rather than replaced.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList2 = new ArrayList<>();
    /**
     * Client device type from Config.clientInfo; passed to the adapter and compared with "01" in
     * onBackPressed.
     */
    private String dev_type;
    private ExternalVideoAdapter adapter;
    /**
     * Captured once in onCreate; setData divides these sizes into cells on every reload.
     */
    private int screenWidth;
    private int screenHeight;
    private String meeting_id;
    /**
     * Side of the square cell, the smaller of the computed cell width and cell height.
     */
    private int th;
    /**
     * Rows parsed from the last successful query, before filtering; null until the first reply
     * arrives.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList;
    private ImageView ivExit;
    private String shareMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StatusBarHelper.translucent(this, 0);
        setContentView(R.layout.activity_external_video_list);
        screenHeight = DisplayHelper.getScreenHeight(this);
        screenWidth = DisplayHelper.getScreenWidth(this);
        // All three reads share one try block, so a missing key leaves that field and every field
        // read after it null; shareMode may be missing and reads as "".
        try {
            shareMode = Config.meetingInfo.optString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // init only binds views and the exit listener; the data load starts in onResume, which
        // runs after onCreate.
        init();

    }

    /**
     * Rebuilds the grid from rowsBeanList; it is called only from a successful listSignResult, so
     * rowsBeanList is set by then.
     */
    private void setData() {
        rowsBeanList2.clear();
        for (int i = 0; i < rowsBeanList.size(); i++) {
            //只显示启用的视频
            if (rowsBeanList.get(i).getStatus().equals("0")) {
                rowsBeanList2.add(rowsBeanList.get(i));
            }
        }
        // Freshly parsed beans carry no selection, so the flags of the first bean whose matrix_id
        // matches the stored Config.videoBean are copied back onto it.
        if (Config.videoBean!=null){
            for (int i = 0; i < rowsBeanList2.size(); i++) {
                if (TextUtils.equals(rowsBeanList2.get(i).getMatrix_id(), Config.videoBean.getMatrix_id())){
                    rowsBeanList2.get(i).setScreenAll(Config.videoBean.isScreenAll());
                    rowsBeanList2.get(i).setScreen(Config.videoBean.isScreen());
                    break;
                }
            }
        }

        int rows = 0;
        // 超过16个时按1列显示
        int columns = 1;
        int mCellWidth = 0;
        int mCellHeight = 0;
        // 实际显示的单元格数
        int realCellCount = rowsBeanList2.size();
        if (realCellCount > 0) {
            //根据视频数量计算显示的列数
            for (int i = 1; i < 5; i++) {
                // Picks the smallest i from 1 to 4 with count <= i*i. For example, 5 videos fail
                // at 1 and 4 and stop at 9, giving 3 columns; past 16 the loop ends and columns
                // stays 1.
                if (realCellCount <= i * i) {
                    columns = i;
                    break;
                }
            }
            // The horizontal and vertical insets both take the RecyclerView's leftMargin times
            // two.
            int dw = ((ViewGroup.MarginLayoutParams) rvData.getLayoutParams()).leftMargin * 2;
            int dh = ((ViewGroup.MarginLayoutParams) rvData.getLayoutParams()).leftMargin * 2;
            mCellWidth = (screenWidth - dw) / columns;
            // Ceiling division: 5 videos in 3 columns give 5/3 = 1, plus 1 for the remainder, so 2
            // rows.
            rows = realCellCount % columns == 0 ? realCellCount / columns : realCellCount / columns + 1;
            // The height left after the exit icon, the insets, the status bar and the navigation
            // bar is split evenly among the rows.
            mCellHeight = (screenHeight - ivExit.getHeight() - dh - DisplayHelper.getStatusBarHeight(getApplicationContext()) - DisplayHelper.getNavMenuHeight(getApplicationContext())) / rows;

            // 取长宽最小者的值，使得格子能放进屏幕保证正方形
            th = mCellHeight > mCellWidth / 1 ? mCellWidth / 1 : mCellHeight;
        } else {
            // With no enabled video the method returns before touching the RecyclerView, so it
            // keeps its previous layout manager and adapter.
            return;
        }

        // A new layout manager and adapter are built on every reload, so a changed column count
        // and cell size take effect.
        rvData.setLayoutManager(new GridLayoutManager(this, columns));
        adapter = new ExternalVideoAdapter(this, R.layout.activity_external_video, rowsBeanList2, mCellWidth, th, dev_type);
        rvData.setAdapter(adapter);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // position indexes rowsBeanList2, the list handed to the adapter.
                ExternalViedeoBean.RowsBean rowsBean = rowsBeanList2.get(position);
                switch (view.getId()) {
                    case R.id.btn_screen://上大屏
                        // Pushing a video first sends an empty "all" message, then this bean with
                        // type "04", and records "04" in Config.external. Pressing again sends an
                        // empty "04" message and clears both Config fields.
                        if (!rowsBean.isScreen()) {
                            sendExternalVideo("", null, "all");
                            sendExternalVideo("", rowsBean, "04");
                            rowsBean.setScreen(true);
                            rowsBean.setScreenAll(false);
                            Config.videoBean = rowsBean;
                            Config.external = "04";
                        } else {
                            sendExternalVideo("", null, "04");
                            rowsBean.setScreen(false);
                            rowsBean.setScreenAll(false);
                            Config.videoBean = null;
                            Config.external = "";
                        }

                        // Every row with a different matrix_id has both flags cleared, so the
                        // selection stays only on this video.
                        for (int i = 0; i < rowsBeanList2.size(); i++) {
                            if (!TextUtils.equals(rowsBeanList2.get(i).getMatrix_id(), rowsBean.getMatrix_id())) {
                                rowsBeanList2.get(i).setScreen(false);
                                rowsBeanList2.get(i).setScreenAll(false);
                            }
                        }
                        //刷新索引的数据
                        onPause();
                        // onResume reruns listSignResult, which re-queries the server and rebuilds
                        // the grid through setData; the selection survives because
                        // Config.videoBean was set above.
                        onResume();
                        break;
                    case R.id.btn_all://接收和大屏显示一样的画面
                        // Mirror mode sends this bean with type "all" and stores "all" in
                        // Config.external; pressing again sends an empty "all" message. Unlike
                        // btn_screen, nothing is sent for "04" first.
                        if (!rowsBean.isScreenAll()) {
                            sendExternalVideo("", rowsBean, "all");
                            rowsBean.setScreenAll(true);
                            rowsBean.setScreen(false);
                            Config.external = "all";
                            Config.videoBean = rowsBean;
                        } else {
                            sendExternalVideo("", null, "all");
                            rowsBean.setScreenAll(false);
                            rowsBean.setScreen(false);
                            Config.videoBean = null;
                            Config.external = "";
                        }

                        // Same clearing of the other rows as in the btn_screen branch.
                        for (int i = 0; i < rowsBeanList2.size(); i++) {
                            if (!TextUtils.equals(rowsBeanList2.get(i).getMatrix_id(), rowsBean.getMatrix_id())) {
                                rowsBeanList2.get(i).setScreenAll(false);
                                rowsBeanList2.get(i).setScreen(false);
                            }
                        }
                        //刷新索引的数据
                        onPause();
                        onResume();
                        break;
                }

            }
        });
    }

    private void getBigScreen(ExternalViedeoBean.RowsBean rowsBean) {
        String ql = "select a.*,b.matrix_id as matrix_id2 from meeting_devices a join (select * from devices where matrix_id is not null) b on a.ip_addr=b.ip_addr where a.meeting_id='" + meeting_id + "' and a.dev_type='04' and a.enabled='01'";
        Map<String, String> parameters = Config.getParameters();
        parameters.put("ql", ql);
        RequestManager.getInstance().mServiceStore
                .do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String json) {
                        MettingDeviceBean mettingDeviceBean = new Gson().fromJson(json, MettingDeviceBean.class);
                        if (mettingDeviceBean.getSuccess()) {
                            List<MettingDeviceBean.RowsBean> rows = mettingDeviceBean.getRows();
                            String matrix_ids = "";
                            for (int j = 0; j < rows.size(); j++) {
                                if (j > 0) {
                                    matrix_ids = matrix_ids + "," + rowsBean.getMatrix_id() + "," + rows.get(j).getMatrix_id();
                                } else {
                                    matrix_ids = rowsBean.getMatrix_id() + "," + rows.get(j).getMatrix_id();
                                }
                            }
                            if (TextUtils.isEmpty(matrix_ids)) {
                                execSocketCmdA();
                            }
                        sendExternalVideo("", null, "04");
                        } else {
                            ToastUtil.showSingletonShort("异常");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        ToastUtil.showSingletonShort("异常");
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    private void execSocketCmdA() {

    }

    private void sendMessage(ExternalViedeoBean.RowsBean rowsBean) {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "START");
            jsonObject.put("shareMode", "02");
            jsonObject.put("matrix_id", rowsBean.getMatrix_id());
            jsonObject.put("matrix_ids", "" + rowsBean.getMatrix_id());
            String content = jsonObject.toString();

            String topic = "";
            String tid = Config.clientInfo.getString("tid");
            String send = Config.clientInfo.getString("display_name") + SEPARATOR + tid + SEPARATOR + MsgType.MSG_THROW_SCREEN + SEPARATOR + content + SEPARATOR + new Date().getTime() + SEPARATOR + Config.CLIENT_IP;
            instance.send(send, topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on first start, after each return to the screen and when the click handler calls it
     * directly, so the list is reloaded each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        listSignResult();
    }

    /**
     * Binds the grid and the exit icon; the icon goes through onBackPressed, so the clear message
     * there is also sent on that exit.
     */
    private void init() {
        rvData = findViewById(R.id.rv_data);
        ivExit = findViewById(R.id.iv_exit);
        ivExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalVideoListActivity.this.onBackPressed();
            }
        });

    }

    /**
     * Queries every video with status '0' as HQL on an IO thread and handles the reply on the main
     * thread, where setData can touch views.
     */
    private void listSignResult() {
        Map<String, String> parameters = Config.getParameters();

        parameters.put("type", "hql");
        parameters.put("ql", "select * from videos where status='0'");

        RequestManager.getInstance().mServiceStore
                .do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String json) {

                        // An empty reply is ignored without a toast, leaving the current grid as
                        // it is.
                        if (!TextUtils.isEmpty(json)) {
                            ExternalViedeoBean externalViedeoBean = new Gson().fromJson(json, ExternalViedeoBean.class);
                            // On success the raw rows replace rowsBeanList; a false success flag
                            // only shows a toast.
                            if (externalViedeoBean.getSuccess()) {
                                rowsBeanList = externalViedeoBean.getRows();
                                setData();
                            } else {
                                ToastUtil.showSingletonShort("异常");
                            }
                        }

                    }

                    @Override
                    public void onError(String error) {
                        ToastUtil.showSingletonShort("异常");
                    }
                }));
    }

    /**
     * Builds a six-field message joined by SEPARATOR: the literal "me", the client tid,
     * MSG_BROADCAST_VIDEO, the bean as Gson JSON or an empty field, the mode type and the literal
     * "parent". Callers clear a mode by passing a null bean, and every caller here passes an empty
     * topic. If clientInfo has no tid, the JSONException is printed and nothing is sent.
     */
    private void sendExternalVideo(String topic, ExternalViedeoBean.RowsBean rowsBean, String type) {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            String msg = "";
            if (rowsBean == null) {
                msg = "";
            } else {
                msg = new Gson().toJson(rowsBean);
            }

            String send = "me" + SEPARATOR + Config.clientInfo.getString("tid") + SEPARATOR + MsgType.MSG_BROADCAST_VIDEO + SEPARATOR + msg + SEPARATOR + type + SEPARATOR + "parent";
            instance.send(send, topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Only when dev_type is "01" and a mode is still active, an empty "all" message is sent
        // and the shared selection is cleared, whichever mode Config.external held.
        if (dev_type.equals("01") && !TextUtils.isEmpty(Config.external)) {
            sendExternalVideo("", null, "all");
            Config.videoBean = null;
            Config.external = "";
        }
        super.onBackPressed();
    }

    private void sendStopMessage() {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "STOP");
            jsonObject.put("shareMode", "02");
            String content = jsonObject.toString();

            String topic = "";
            String tid = Config.clientInfo.getString("tid");
            String send = Config.clientInfo.getString("display_name") + SEPARATOR + tid + SEPARATOR + MsgType.MSG_THROW_SCREEN + SEPARATOR + content + SEPARATOR + new Date().getTime() + SEPARATOR + Config.CLIENT_IP;
            instance.send(send, topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

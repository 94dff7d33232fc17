/*
 * Shows a grid of external video sources and lets the user cast one of them to all terminals or to
 * a big screen over MQTT. Each onResume queries the server for videos with status "0", and the
 * response feeds setData, which filters the rows, sizes the grid tiles from the screen size and
 * installs an adapter whose button clicks toggle per-row casting flags. Depending on the meeting's
 * shareMode, a click either broadcasts the row itself through sendExternalVideo or sends
 * START/STOP throw-screen messages carrying matrix ids. getBigScreen first looks up the big-screen
 * devices' matrix ids. shareMode, dev_type and meeting_id are read once in onCreate and shared by
 * every handler.
 */
package svs.meeting.activity.external;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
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

public class ExternalVideoList2Activity extends BaseActivity {
    private RecyclerView rvData;
    private ExternalVideoAdapter adapter;
    private ImageView ivExit;
    /**
     * Unfiltered rows from the latest successful query; listSignResult replaces this reference
     * before each setData call.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList;
    /**
     * Rows actually displayed. The adapter is built on this same list, so a click position from
     * the adapter indexes directly into it.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList2 = new ArrayList<>();

    private int screenWidth;
    private int screenHeight;
    /**
     * Per-tile height in pixels, recomputed in setData from the row count and capped at the tile
     * width.
     */
    private int tileHeight;

    /**
     * Meeting-wide values from Config, filled in onCreate and read by the click handlers and
     * onBackPressed.
     */
    private String shareMode;
    private String dev_type;
    private String meeting_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.translucent(this, 0);
        setContentView(R.layout.activity_external_video_list);

        screenHeight = DisplayHelper.getScreenHeight(this);
        screenWidth = DisplayHelper.getScreenWidth(this);


        try {
            // optString gives an empty string for a missing key, but the two getString calls throw
            // JSONException. After a throw, the fields not yet assigned stay null.
            shareMode = Config.meetingInfo.optString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Binds rvData and ivExit before onResume starts the query, because setData reads ivExit's
        // height and sets the adapter on rvData.
        init();
    }

    // 过滤数据
    private void setData() {
        // Cleared first so that each resume-triggered reload rebuilds the list instead of
        // appending duplicates.
        rowsBeanList2.clear();
        for (int i = 0; i < rowsBeanList.size(); i++) {
            // Keeps only rows whose status is exactly "0"; a null status here would throw.
            if (rowsBeanList.get(i).getStatus().equals("0")) {
                rowsBeanList2.add(rowsBeanList.get(i));
            }
        }

        int len = rowsBeanList2.size();
        if (len > 0) {
            int columns = 1;

            // Picks the smallest square grid that fits the row count, up to 4x4. For example, 5
            // rows fail 1 and 4 and fit 9, so columns = 3. Past 16 rows no i matches, and columns
            // stays 1.
            for (int i = 1; i < 5; i++) {
                if (len <= i * i) {
                    columns = i;
                    break;
                }
            }

            // 瓦片宽度
            int tileWidth = screenWidth / columns;

            // 瓦片行数
            int rows = len % columns != 0 ? len / columns + 1 : len / columns;

            // 瓦片高度
            tileHeight = (screenHeight - ivExit.getHeight() - 80) / rows;
            // Height is the screen height minus the exit icon and 80 px, shared across rows, then
            // capped at the tile width. For example, (1920 - 100 - 80) / 2 = 870, which is cut to
            // 1080 / 3 = 360.
            tileHeight = tileHeight > tileWidth / 1 ? tileWidth / 1 : tileHeight;

            // A new layout manager, adapter and click listener are created on every reload, so the
            // screenAll/screen flags start from the freshly parsed beans.
            rvData.setLayoutManager(new GridLayoutManager(this, columns));

            adapter = new ExternalVideoAdapter(this, R.layout.activity_external_video, rowsBeanList2, tileWidth, tileHeight, dev_type);
            rvData.setAdapter(adapter);


            adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    // The flags are toggled on this bean in place; notifyDataSetChanged below
                    // makes the adapter redraw from them.
                    ExternalViedeoBean.RowsBean rowsBean = rowsBeanList2.get(position);

                    switch (view.getId()) {
                        case R.id.btn_all:
                            // When shareMode is "01", the row itself is broadcast. Otherwise a
                            // matrix id is required and a START throw-screen message is sent with
                            // it.
                            if (!rowsBean.isScreenAll()) {  // 未投屏
                                if (shareMode.equals("01")) {
                                    sendExternalVideo("", rowsBean, "all");
                                    rowsBean.setScreenAll(true);
                                } else {
                                    if (TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                                        ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                                        return;
                                    }

                                    // In this mode, an "all" broadcast with empty contents goes
                                    // out before the START message carrying the row's own matrix
                                    // id.
                                    sendExternalVideo("", null, "all");
                                    sendMessage(rowsBean, rowsBean.getMatrix_id() + "");  // 发送开始投屏消息
                                    rowsBean.setScreenAll(true);
                                }
                            } else {    // 正在投屏
                                if (shareMode.equals("01")) {
                                    sendExternalVideo("", null, "all");

                                    rowsBean.setScreenAll(false);
                                } else {
                                    sendStopMessage(); // 发送停止投屏消息
                                    execSocketCmdA();
                                    rowsBean.setScreenAll(false);
                                }
                            }

                            // 清除其他设备的投屏操作
                            for (int i = 0; i < rowsBeanList2.size(); i++) {
                                // Only one source stays flagged, together with any row sharing its
                                // matrix id. TextUtils.equals treats two null ids as equal, so
                                // rows without ids keep their flags together.
                                if (!TextUtils.equals(rowsBeanList2.get(i).getMatrix_id(), rowsBean.getMatrix_id())) {
                                    rowsBeanList2.get(i).setScreenAll(false);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            break;
                        case R.id.btn_screen:
                            if (!rowsBean.isScreen()) {  // 未投大屏
                                if (shareMode.equals("01")) {
                                    sendExternalVideo("", rowsBean, "04");

                                    rowsBean.setScreen(true);
                                } else  {
                                    if (TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                                        ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                                        return;
                                    }

                                    // The flag is set at once, before the asynchronous big-screen
                                    // lookup has answered or even succeeded.
                                    getBigScreen(rowsBean);
                                    rowsBean.setScreen(true);
                                }
                            } else {    // 正在投大屏
                                if (shareMode.equals("01")) {
                                    sendExternalVideo("", null, "04");

                                    rowsBean.setScreen(false);
                                } else {
                                    sendStopMessage(); // 发送停止投屏消息
                                    execSocketCmdA();
                                    rowsBean.setScreen(false);
                                }
                            }

                            // 清除其他设备的投屏操作
                            for (int i = 0; i < rowsBeanList2.size(); i++) {
                                if (!TextUtils.equals(rowsBeanList2.get(i).getMatrix_id(), rowsBean.getMatrix_id())) {
                                    rowsBeanList2.get(i).setScreen(false);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }


    private void execSocketCmdA() {
        // 预留，暂未实现
    }

    //获取视频大屏信息
    private void getBigScreen(ExternalViedeoBean.RowsBean rowsBean) {

        // Joins meeting devices to devices by IP address, so that only enabled type-'04' devices
        // of this meeting that have a matrix id are returned, each with that id as matrix_id2.
        String ql = "select a.*,b.matrix_id as matrix_id2 from meeting_devices a join (select * from devices where matrix_id is not null) b on a.ip_addr=b.ip_addr where" +
                " a.meeting_id='" + meeting_id + "' and a.dev_type='04' and a.enabled='01'";
        Map<String, String> paramMap = Config.getParameters();
        paramMap.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(paramMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String strMsg) {
                        MettingDeviceBean mettingDeviceBean = new Gson().fromJson(strMsg, MettingDeviceBean.class);
                        if (mettingDeviceBean.getSuccess()) {
                            List<MettingDeviceBean.RowsBean> rows = mettingDeviceBean.getRows();

                            String contents = "";
                            // Builds source/target pairs. With source S and rows m1, m2, the
                            // result is "S,m1,S,m2". No rows leaves it empty.
                            for (int i = 0; i < rows.size(); i++) {
                                if (i > 0) {
                                    contents = contents + "," + rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                                } else {
                                    contents = rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                                }
                            }

                            // 如果数据库无大屏数据
                            if (TextUtils.isEmpty(contents)) {
                                execSocketCmdA();
                            } else {
                                sendMessage(rowsBean, contents);  // 发送开始投屏消息
                            }

                            // Sent after any successful lookup, whether or not START was sent.
                            sendExternalVideo("", null, "04");
                        } else {
                            ToastUtil.showSingletonShort("异常");
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        ToastUtil.showSingletonShort("异常");
                        LogUtils.e("doQuery onError", msg);
                    }
                }));
    }

    // 发送开始投屏消息
    private void sendMessage(ExternalViedeoBean.RowsBean rowsBean, String matrix_ids) {
        try {
            MqttManagerV3 client = MqttManagerV3.getInstance();
            JSONObject jBody = new JSONObject();
            jBody.put("action", "START");
            jBody.put("shareMode", "02");
            jBody.put("matrix_id", rowsBean.getMatrix_id());
            jBody.put("matrix_ids", matrix_ids);
            String strBody = jBody.toString();
            String tid = Config.clientInfo.getString("tid");
            // Fields are joined by the literal separator backslash-tilde-caret: display name, tid,
            // message type, JSON body, epoch milliseconds and client IP.
            String message = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_THROW_SCREEN
                    + "\\~^" + strBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            // An empty topic is passed, leaving the choice of destination to MqttManagerV3.send.
            String topic = "";
            client.send(message, topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 发送停止投屏消息
    private void sendStopMessage() {
        try {
            MqttManagerV3 client = MqttManagerV3.getInstance();
            JSONObject jBody = new JSONObject();
            // Unlike START, the STOP body carries no matrix ids, so it is not tied to a particular
            // source.
            jBody.put("action", "STOP");
            jBody.put("shareMode", "02");
            String strBody = jBody.toString();
            String tid = Config.clientInfo.getString("tid");
            String message = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_THROW_SCREEN
                    + "\\~^" + strBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            String topic = "";
            client.send(message, topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every resume, so the list and grid refresh after returning from another
        // screen.
        listSignResult();
    }

    private void init() {
        rvData = findViewById(R.id.rv_data);
        ivExit = findViewById(R.id.iv_exit);
        ivExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // query video list data from server.
    private void listSignResult() {
        Map<String, String> paramMap = Config.getParameters();
        paramMap.put("type", "hql");
        String sql = "select * from videos where status='0'";
        paramMap.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(paramMap).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
            @Override
            public void onSuccess(String strMsg) {
                if (!TextUtils.isEmpty(strMsg)) {
                    // A blank response is ignored silently, with no toast and the grid left
                    // unchanged.
                    ExternalViedeoBean videoBean = new Gson().fromJson(strMsg, ExternalViedeoBean.class);
                    if (videoBean.getSuccess()) {
                        rowsBeanList = videoBean.getRows();
                        setData();
                    } else {
                        ToastUtil.showSingletonShort("异常");
                    }
                }
            }

            @Override
            public void onError(String msg) {
                ToastUtil.showSingletonShort("异常");
            }
        }));
    }

    //发送外接视频
    public static void sendExternalVideo(String subTopic, ExternalViedeoBean.RowsBean rowsBean, String type) {
        try {
            MqttManagerV3 client = MqttManagerV3.getInstance();
            // A null row yields empty contents. Callers use this with type "all" or "04" to clear
            // a cast of that type.
            String contents = rowsBean != null ? new Gson().toJson(rowsBean) : "";
            String tid = Config.clientInfo.getString("tid");
            String message = "me" + "\\~^" + tid + "\\~^" + MsgType.MSG_BROADCAST_VIDEO + "\\~^" + contents +
                    "\\~^" + type + "\\~^" + "parent";
            // The message is the fixed "me" sender, tid, broadcast-video type, row JSON, cast type
            // and a trailing "parent" field, sent on the caller's subTopic.
            client.send(message, subTopic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Before leaving, a device of type "01" cancels casting with the same shareMode-dependent
        // message the buttons use when toggling off. super then finishes the activity as usual.
        if (dev_type.equals("01")) {
            if (shareMode.equals("01")) {
                sendExternalVideo("", null, "all");

            } else {
                sendStopMessage();  // 发送停止投屏消息
                execSocketCmdA();
            }
        }

        super.onBackPressed();
    }
}

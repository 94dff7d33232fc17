/*
 * Shows one external video source full screen and lets a device cast that source to every terminal
 * or to the large-screen devices over MQTT. onCreate reads the meeting's shareMode, the client's
 * dev_type and the meeting id from Config, takes the selected RowsBean from the "item" extra, and
 * starts ExternalVideo2 on its IP address. The two buttons toggle the bean's screenAll and screen
 * flags and update their labels. They also keep Config.videoBean pointing at the bean being cast,
 * or null once casting stops. When shareMode is "01" each toggle is a single broadcast from
 * sendExternalVideo; otherwise it sends START or STOP commands naming matrix ids, and starting the
 * large-screen cast first queries the server for target devices.
 */
package svs.meeting.activity.external2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.OnDoubleClickListener;

public class ExternalVideo22Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Loaded once in onCreate from Config; onClick compares shareMode with "01" to choose the
     * broadcast-only path or the matrix-command path, and getBigScreen puts meeting_id into its
     * query.
     */
    private String shareMode, dev_type, meeting_id;
    private Button btnAll, btnScreen;
    /**
     * Selected source passed in as the "item" extra, or null when none is given; in that case both
     * buttons are hidden, so onClick is not reached without it. Its screenAll and screen flags are
     * changed in onClick and decide both button labels.
     */
    private ExternalViedeoBean.RowsBean rowsBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.translucent(this, 0);
        setContentView(R.layout.activity_external_video_22);

        try {
            // A JSONException stops at the first missing key, so a missing shareMode also leaves
            // dev_type and meeting_id unassigned.
            shareMode = Config.meetingInfo.getString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        if (getIntent().hasExtra("item")) {
            rowsBean = (ExternalViedeoBean.RowsBean) extras.getSerializable("item");
        }
        ExternalVideo2 svs_video_2 = findViewById(R.id.ev_video2);
        TextView tv_name = findViewById(R.id.tv_name);
        btnAll = findViewById(R.id.btn_all);
        btnScreen = findViewById(R.id.btn_screen);
        btnAll.setOnClickListener(this);
        btnScreen.setOnClickListener(this);
        // Both buttons show only when dev_type is "01"; the else branch further down hides them
        // again whenever no item was passed, whatever dev_type is.
        if (dev_type.equals("01")) {
            btnScreen.setVisibility(View.VISIBLE);
            btnAll.setVisibility(View.VISIBLE);
        } else {
            btnAll.setVisibility(View.GONE);
            btnScreen.setVisibility(View.GONE);
        }

        if (rowsBean != null) {
            svs_video_2.setHost(rowsBean.getIp_addr());
            svs_video_2.start();
            tv_name.setText(rowsBean.getName());

            // A double tap anywhere on the video finishes the activity.
            svs_video_2.setOnTouchListener(new OnDoubleClickListener(new OnDoubleClickListener.DoubleClickCallback() {
                @Override
                public void onDoubleClick() {
                    finish();
                }
            }));

            // Labels follow the flags carried in with the serialized bean, so a source that
            // arrives already marked as cast shows the stop text at once.
            if (rowsBean.isScreenAll()) {
                btnAll.setText("停止投屏全部");
            } else {
                btnAll.setText("投屏全部终端");
            }
            if (rowsBean.isScreen()) {
                btnScreen.setText("停止投屏大屏");
            } else {
                btnScreen.setText("投屏大屏终端");
            }
        } else {
            // Without an item the view is only given Config.LOCAL_HOST; start() is not called on
            // this path.
            svs_video_2.setHost(Config.LOCAL_HOST);
            btnAll.setVisibility(View.GONE);
            btnScreen.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_all:
                // Starting the cast to all terminals. In mode "01" it excludes large-screen
                // casting: screen is cleared, both labels reset, and the broadcast carries the
                // bean as JSON with status "all".
                if (!rowsBean.isScreenAll()) {
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", rowsBean, "all");
                        rowsBean.setScreenAll(true);
                        rowsBean.setScreen(false);
                        Config.videoBean = rowsBean;
                        btnAll.setText("停止投屏全部");
                        btnScreen.setText("投屏大屏终端");
                    } else {
                        // The matrix path needs the source's matrix id; with none, a toast is
                        // shown and no flag, label or Config.videoBean changes.
                        if (TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                            ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                            return;
                        }
                        // Here the START command lists only the source's own matrix id, and the
                        // broadcast that follows carries no bean; the screen flag is left as it
                        // was.
                        sendMessage(rowsBean, "" + rowsBean.getMatrix_id());
                        sendExternalVideo("", null, "all");
                        rowsBean.setScreenAll(true);
                        btnAll.setText("停止投屏全部");
                        Config.videoBean = rowsBean;
                    }
                } else {
                    // Stopping: mode "01" sends the same "all" broadcast with an empty bean field,
                    // while the matrix path sends STOP instead.
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", null, "all");
                        rowsBean.setScreenAll(false);
                        btnAll.setText("投屏全部终端");
                        btnScreen.setText("投屏大屏终端");
                        Config.videoBean = null;
                    } else {
                        sendStopMessage();
                        execSocketCmdA();
                        rowsBean.setScreenAll(false);
                        btnAll.setText("投屏全部终端");
                        Config.videoBean = null;
                    }
                }
                break;
            case R.id.btn_screen:
                // The large-screen toggle mirrors the all-terminals branch, using status "04" in
                // place of "all".
                if (!rowsBean.isScreen()) {
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", rowsBean, "04");
                        rowsBean.setScreen(true);
                        rowsBean.setScreenAll(false);
                        btnScreen.setText("停止投屏大屏");
                        btnAll.setText("投屏全部终端");
                        Config.videoBean = rowsBean;
                    } else {
                        if (TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                            ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                            return;
                        }
                        // getBigScreen answers asynchronously. The flag, label and
                        // Config.videoBean below are switched at once and are not reverted if the
                        // query fails.
                        getBigScreen(rowsBean);
                        rowsBean.setScreen(true);
                        btnScreen.setText("停止投屏大屏");
                        Config.videoBean = rowsBean;

                    }
                } else {
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", null, "04");
                        rowsBean.setScreen(false);
                        btnScreen.setText("投屏大屏终端");
                        btnAll.setText("投屏全部终端");
                        Config.videoBean = null;
                    } else {
                        // STOP names no matrix id, so this is the same message the all-terminals
                        // stop sends.
                        sendStopMessage();
                        rowsBean.setScreen(false);
                        btnScreen.setText("投屏大屏终端");
                        Config.videoBean = null;
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Looks up the meeting's enabled devices with dev_type "04" whose IP matches a device row that
     * has a matrix_id. It then sends one START naming source and target pairs, followed by a "04"
     * broadcast.
     */
    private void getBigScreen(ExternalViedeoBean.RowsBean rowsBean) {
        String ql = "select a.*,b.matrix_id as matrix_id2 from meeting_devices a join " +
                "(select * from devices where matrix_id is not null) b on a.ip_addr=b.ip_addr where a.meeting_id='" + meeting_id + "' and a.dev_type='04' and a.enabled='01'";
        Map<String, String> stringStringMap = Config.getParameters();
        stringStringMap.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(stringStringMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();
                        MettingDeviceBean bean = gson.fromJson(response, MettingDeviceBean.class);
                        if (bean.getSuccess()) {
                            List<MettingDeviceBean.RowsBean> rows = bean.getRows();
                            // Builds alternating source,target ids. With source M and rows A and B
                            // the loop yields "M,A,M,B"; with zero rows str stays empty.
                            String str = "";
                            for (int i = 0; i < rows.size(); i++) {
                                if (i > 0) {
                                    str += ("," + rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id());
                                } else {
                                    str = rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                                }
                            }
                            // With no matching rows, execSocketCmdA runs in place of sendMessage.
                            if (TextUtils.isEmpty(str)) {
                                execSocketCmdA();
                            } else {
                                sendMessage(rowsBean, str);
                            }
                            // Sent whether or not rows were found, but only after a successful
                            // response.
                            sendExternalVideo("", null, "04");

                        } else {
                            // A false success flag only shows a toast; the flag already set in
                            // onClick stays as it is.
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

    /**
     * 向共享器发出投屏指令
     */
    private void sendMessage(ExternalViedeoBean.RowsBean rowsBean, String matrixIds) {
        try {
            // The message is six fields joined by the literal separator backslash-tilde-caret:
            // display name, tid, MSG_THROW_SCREEN, the JSON body, the send time in epoch
            // milliseconds and Config.CLIENT_IP. A JSONException from clientInfo means nothing is
            // sent.
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject data = new JSONObject();
            data.put("action", "START");
            data.put("shareMode", "02");
            data.put("matrix_id", rowsBean.getMatrix_id());
            // matrix_ids holds whatever list the caller built: a single id from onClick or the
            // pairs from getBigScreen.
            data.put("matrix_ids", matrixIds);
            String contents = data.toString();
            String tid = Config.clientInfo.getString("tid");
            String message = Config.clientInfo.getString("display_name")
                    + "\\~^" + tid + "\\~^"
                    + MsgType.MSG_THROW_SCREEN
                    + "\\~^" + contents + "\\~^"
                    + new Date().getTime() + "\\~^"
                    + Config.CLIENT_IP;
            mqttManager.send(message, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same envelope as sendMessage, with a body holding only action STOP and shareMode
     * "02".
     */
    private void sendStopMessage() {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject data = new JSONObject();
            data.put("action", "STOP");
            data.put("shareMode", "02");
            String contents = data.toString();
            String tid = Config.clientInfo.getString("tid");
            String message = Config.clientInfo.getString("display_name")
                    + "\\~^" + tid + "\\~^"
                    + MsgType.MSG_THROW_SCREEN
                    + "\\~^" + contents + "\\~^"
                    + new Date().getTime() + "\\~^"
                    + Config.CLIENT_IP;
            mqttManager.send(message, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送视频信号
     *
     * @param status "all":发送到全部
     *               "04":发送到大屏
     */
    private void sendExternalVideo(String target, ExternalViedeoBean.RowsBean rowsBean, String status) {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            // Without a bean this field stays empty, which is how every stop broadcast is sent.
            String strRowsBean = "";
            if (rowsBean != null) {
                Gson gson = new Gson();
                strRowsBean = gson.toJson(rowsBean);
            }

            // Fields are the literal "me", tid, MSG_BROADCAST_VIDEO, the bean JSON, status and the
            // literal "parent", joined by the same separator. target goes to send and is empty at
            // every call here.
            String message = "me"
                    + "\\~^" + Config.clientInfo.getString("tid")
                    + "\\~^" + MsgType.MSG_BROADCAST_VIDEO
                    + "\\~^" + strRowsBean
                    + "\\~^" + status
                    + "\\~^" + "parent";
            mqttManagerV3.send(message, target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

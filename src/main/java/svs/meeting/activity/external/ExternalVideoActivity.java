/*
 * Shows a live view of one external video source passed in through the intent, and lets a device
 * of type "01" project that source to all terminals or to big-screen terminals. The meeting's
 * share mode picks the transport. In mode "01" the serialized source is broadcast over MQTT. In
 * any other mode START and STOP screen-throw messages carrying matrix ids are sent. Toggle state
 * lives in the row object's flags, and the static Config.videoBean holds the source currently
 * being projected. onCreate must run first, because the click and back handlers rely on the config
 * fields it reads.
 */
package svs.meeting.activity.external;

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
import svs.meeting.widgets.ExternalVideo;
import svs.meeting.widgets.OnDoubleClickListener;

public class ExternalVideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Row read from the intent extra "item". Its screen and screenAll flags choose the button
     * labels and decide whether a click starts or stops a projection.
     */
    private ExternalViedeoBean.RowsBean rowsBean;
    private Button btnAll;
    private Button btnScreen;
    /**
     * Compared only against "01". Anything else, including the empty string optString returns for
     * a missing key, takes the matrix-id path.
     */
    private String shareMode;
    private String dev_type;
    private String meeting_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.translucent(this, 0);
        setContentView(R.layout.activity_external_video);
        // getString throws when a key is missing. That jumps past the remaining assignments and
        // leaves those fields null.
        try {
            shareMode = Config.meetingInfo.optString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rowsBean = (ExternalViedeoBean.RowsBean) getIntent().getExtras().getSerializable("item");
        ExternalVideo ev = findViewById(R.id.ev_video);
        TextView tvName = findViewById(R.id.tv_name);
        btnAll = findViewById(R.id.btn_all);
        btnScreen = findViewById(R.id.btn_screen);
        btnAll.setOnClickListener(this);
        btnScreen.setOnClickListener(this);
        // Only dev_type "01" gets the projection buttons. Other devices can only watch and close.
        if (dev_type.equals("01")) {
            btnScreen.setVisibility(View.VISIBLE);
            btnAll.setVisibility(View.VISIBLE);
        } else {
            btnAll.setVisibility(View.GONE);
            btnScreen.setVisibility(View.GONE);
        }
        ev.setHost(rowsBean.getIp_addr());
        ev.start();
        tvName.setText(rowsBean.getName());
        // A double tap closes the screen through finish(), which does not go through
        // onBackPressed. No stop message is sent on this path.
        ev.setOnTouchListener(new OnDoubleClickListener(new OnDoubleClickListener.DoubleClickCallback() {
            @Override
            public void onDoubleClick() {
                finish();
            }
        }));
        // Labels are taken from the incoming flags, so a row that is already projecting opens with
        // the stop text showing.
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_all:
                // Start branch for "all". Mode "01" broadcasts the row as JSON with type "all".
                // Other modes first need a matrix id, then send START with the row's own id as the
                // only matrix_ids entry.
                if (!rowsBean.isScreenAll()) {
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", rowsBean, "all");
                        rowsBean.setScreenAll(true);
                        Config.videoBean = rowsBean;
                        btnAll.setText("停止投屏全部");
                        btnScreen.setText("投屏大屏终端");
                    } else {
                        // A null or empty matrix id shows a toast and returns before any message
                        // is sent or any flag or label changes.
                        if (TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                            ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                            return;
                        }
                        sendMessage(rowsBean, "" + rowsBean.getMatrix_id());
                        // In the matrix path the broadcast carries an empty object field with type
                        // "all", next to the START message sent just before.
                        sendExternalVideo("", null, "all");
                        Config.videoBean = rowsBean;
                        rowsBean.setScreenAll(true);
                        btnAll.setText("停止投屏全部");
                        btnScreen.setText("投屏大屏终端");
                    }
                } else {
                    // Stop branch for "all". Mode "01" broadcasts an empty object with "all".
                    // Other modes send STOP. Both clear Config.videoBean.
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", null, "all");
                        rowsBean.setScreenAll(false);
                        btnAll.setText("投屏全部终端");
                        btnScreen.setText("投屏大屏终端");
                        Config.videoBean = null;
                    } else {
                        sendStopMessage();
                        execSocketCmdA();
                        Config.videoBean = null;
                        rowsBean.setScreenAll(false);
                        btnAll.setText("投屏全部终端");
                        btnScreen.setText("投屏大屏终端");
                    }
                }
                break;
            case R.id.btn_screen:
                // Big-screen toggle. Mode "01" broadcasts the row with type "04". Other modes
                // resolve the big screens' matrix ids through getBigScreen.
                if (!rowsBean.isScreen()) {
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", rowsBean, "04");
                        rowsBean.setScreen(true);
                        btnScreen.setText("停止投屏大屏");
                        btnAll.setText("投屏全部终端");
                        Config.videoBean = rowsBean;
                    } else {
                        if (TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                            ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                            return;
                        }
                        // getBigScreen only queues an asynchronous query. The flag, labels and
                        // Config.videoBean change right away, before the result or any failure
                        // arrives.
                        getBigScreen(rowsBean);
                        Config.videoBean = rowsBean;
                        rowsBean.setScreen(true);
                        btnScreen.setText("停止投屏大屏");
                        btnAll.setText("投屏全部终端");
                    }
                } else {
                    // Stop branch for the big screen. It mirrors the "all" stop, but the mode "01"
                    // broadcast uses type "04".
                    if (shareMode.equals("01")) {
                        sendExternalVideo("", null, "04");
                        rowsBean.setScreen(false);
                        btnScreen.setText("投屏大屏终端");
                        btnAll.setText("投屏全部终端");
                        Config.videoBean = null;
                    } else {
                        sendStopMessage();
                        execSocketCmdA();
                        Config.videoBean = null;
                        rowsBean.setScreen(false);
                        btnScreen.setText("投屏大屏终端");
                        btnAll.setText("投屏全部终端");
                    }

                }
        }
    }

    // Looks up the meeting's enabled big-screen devices that have a matrix id.
    private void getBigScreen(ExternalViedeoBean.RowsBean rowsBean) {
        // Joins the meeting's devices to devices that have a non-null matrix id, matching on IP.
        // It keeps rows of dev_type "04" with enabled "01" for meeting_id, which is spliced into
        // the quoted literal.
        String ql = "select a.*,b.matrix_id as matrix_id2 from meeting_devices a join (select * from devices where matrix_id is not null) b on a.ip_addr=b.ip_addr where a.meeting_id='" + meeting_id + "' and a.dev_type='04' and a.enabled='01'";
        Map<String, String> parameters = Config.getParameters();
        parameters.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(parameters).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String content) {
                        MettingDeviceBean bigScreenBean = new Gson().fromJson(content, MettingDeviceBean.class);
                        // On any reply where success is false, the user gets a generic toast and
                        // nothing is sent.
                        if (bigScreenBean.getSuccess()) {
                            List<MettingDeviceBean.RowsBean> rows = bigScreenBean.getRows();
                            String matrix_ids = "";
                            // Each big screen adds a pair made of the source's id and that
                            // screen's id. For a source "M" and screens "A" and "B", the result is
                            // "M,A,M,B". With no rows the string stays empty.
                            for (int i = 0; i < rows.size(); i++) {
                                if (i > 0)
                                    matrix_ids = matrix_ids + "," + rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                                else
                                    matrix_ids = rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                            }
                            // An empty list means there is no big screen to target, so
                            // execSocketCmdA runs instead of a START message.
                            if (TextUtils.isEmpty(matrix_ids)) {
                                execSocketCmdA();
                            } else {
                                sendMessage(rowsBean, matrix_ids);
                            }
                            // Sent on every successful reply, whether or not rows were found.
                            sendExternalVideo("", null, "04");
                        } else {
                            ToastUtil.showSingletonShort("异常");
                        }
                    }

                    @Override
                    public void onError(String e) {
                        ToastUtil.showSingletonShort("异常");
                        LogUtils.e("doQuery onError", e);
                    }
                }));
    }


    /**
     * Builds a START throw-screen message from six fields joined by the literal separator \~^. The
     * fields are display name, tid, message type, JSON data, send time in milliseconds and client
     * IP. It is published with an empty target.
     */
    private void sendMessage(ExternalViedeoBean.RowsBean rowsBean, String matrix_ids) {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "START");
            jsonObject.put("shareMode", "02");
            // matrix_id is the source's own id. matrix_ids is the caller's list, either the single
            // id or the pairs built in getBigScreen.
            jsonObject.put("matrix_id", rowsBean.getMatrix_id());
            jsonObject.put("matrix_ids", matrix_ids);
            String data = jsonObject.toString();
            String mytid = Config.clientInfo.getString("tid");
            String pubMsg = Config.clientInfo.getString("display_name") + "\\~^" + mytid + "\\~^" + MsgType.MSG_THROW_SCREEN + "\\~^" + data + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManager.send(pubMsg, "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same field layout as sendMessage, but the JSON holds only action STOP and shareMode "02",
     * with no matrix ids.
     */
    private void sendStopMessage() {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "STOP");
            jsonObject.put("shareMode", "02");
            String data = jsonObject.toString();
            String mytid = Config.clientInfo.getString("tid");
            String pubMsg = Config.clientInfo.getString("display_name") + "\\~^" + mytid + "\\~^" + MsgType.MSG_THROW_SCREEN + "\\~^" + data + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManager.send(pubMsg, "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Publishes a video broadcast whose fields are "me", tid, message type, the row as JSON, type
     * and "parent", joined by \~^. A null row leaves the JSON field empty. Every caller here
     * passes an empty target.
     */
    private void sendExternalVideo(String target, ExternalViedeoBean.RowsBean rowsBean, String type) {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            String obj="";
            if (rowsBean != null)
                obj = new Gson().toJson(rowsBean);
            // type is "all" for every terminal or "04" for big-screen terminals, matching the
            // dev_type value the query in getBigScreen filters on.
            String pubMsg = "me\\~^" + Config.clientInfo.getString("tid") + "\\~^" + MsgType.MSG_BROADCAST_VIDEO + "\\~^" + obj + "\\~^" + type + "\\~^" + "parent";
            mqttManager.send(pubMsg, target);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void execSocketCmdA() {
    }

    /**
     * Leaving with back always sends a stop for the current mode, even when nothing is projecting.
     * It does not reset the row flags or Config.videoBean.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Mode "01" stops with an empty "all" broadcast only. A projection started with type "04"
        // gets no "04" stop here.
        if (shareMode.equals("01")) {
            sendExternalVideo("", null, "all");
        } else {
            sendStopMessage();
            execSocketCmdA();
        }

    }
}

package svs.meeting.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.adapter.DeviceControllAdapter;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.data.SceneControlBean;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

public class MainActivitySec extends BaseActivity implements EasyPermissions.PermissionCallbacks,
        View.OnClickListener,PopupWindow.OnDismissListener,TimeIntentService.onUpdateListener {

    private JSONObject mVoteObject1;
    public static MainActivitySec instance;
    private String endFlag;
    private VoteBallotEntity entity;
    private TextView tv_pp;
    // 场景控制弹窗
    private CustomPopWindow devicePopWindow;
    // 场景控制gv
    private GridView gvdevice;
    private List<SceneControlBean> controlBeans = new ArrayList<>();
    private DeviceControllAdapter deviceAdapter;
    private JSONObject valueObject;
    private String dev_type;

    public void sendSignInfoEnd2() {
        try {
            MqttManagerV3 mainManager = MqttManagerV3.getInstance();
            JSONObject temp = new JSONObject();
            temp.put("action", "end");
            String content = temp.toString();
            String tid = Config.clientInfo.getString("tid");

            mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                    + tid + "\\~^" + MsgType.MSG_VOTE_LOGIN + "\\~^" + content + "\\~^"
                    + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
            Bundle bundle = new Bundle();
            Gson gson = new Gson();
            VoteBallotEntity entity = gson.fromJson(mVoteObject1.toString(), VoteBallotEntity.class);
            bundle.putString("title", entity.getVote_name());
            bundle.putSerializable("voteballot", entity);
            Config.timeVoteId = "";
            Helper.switchActivity(this, VoteBallotDetailActivity.class, bundle);
            RxBus.getInstance().send(new EventEntity("vote_sign_show", "close"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 会议暂停
     */
    private void showMeetingView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showMeetingView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                doSetMeeting(tv_pp.getText().toString());
            }
        });
    }

    /**
     * 会议结束和退出
     */
    private void showStopMeetView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showMeetingView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                if (msg.contains("结束")) {
                    endFlag = "1";
                } else {
                    endFlag = "2";
                }
                stopAllRecorder();
            }
        });
    }

    private void doSetMeeting(String type) {
        if (type.equals("暂停会议")) {
            Config.isMeetingStatus = 1;
            setMeetingPause();
            tv_pp.setText("继续会议");
        } else {
            Log.e("ee=", "22");
            Config.isMeetingStatus = 0;
            setMeetingStart();
            tv_pp.setText("暂停会议");
        }
    }

    private void setMeetingPause() {
        try {
            String hql = "update meeting set pause='01' where id=" + Config.meetingInfo.getString("id");
            Map map = Config.getParameters();
            map.put("type", "hql");
            map.put("ql", hql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("setMeetingStatu", result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject resultObj = new JSONObject(result);
                                    if (resultObj.getBoolean("success")) {
                                        ToastUtil.showSingletonShort("会议暂停...");
                                        MqttManagerV3 mainManager = MqttManagerV3.getInstance();
                                        JSONObject temp = new JSONObject();
                                        temp.put("action", "show");
                                        temp.put("text", "会议暂停...");
                                        String content = temp.toString();
                                        String tid = Config.clientInfo.getString("tid");
                                        mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                                                + tid + "\\~^" + MsgType.MSG_INFO + "\\~^" + content + "\\~^"
                                                + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String result) {
                            LogUtils.e("setMeetingStatu onError", result);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setMeetingStart() {
        try {
            String hql = "update meeting set pause='00' where id=" + Config.meetingInfo.getString("id");
            Map map = Config.getParameters();
            map.put("type", "hql");
            map.put("ql", hql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("setMeetingStatu", result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject resultObj = new JSONObject(result);
                                    if (resultObj.getBoolean("success")) {
                                        ToastUtil.showSingletonShort("会议继续进行...");
                                        MqttManagerV3 mainManager = MqttManagerV3.getInstance();
                                        JSONObject temp = new JSONObject();
                                        temp.put("action", "quit");
                                        temp.put("text", "会议继续进行...");
                                        String content = temp.toString();
                                        String tid = Config.clientInfo.getString("tid");
                                        mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                                                + tid + "\\~^" + MsgType.MSG_INFO + "\\~^" + content + "\\~^"
                                                + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String result) {
                            LogUtils.e("setMeetingStatu onError", result);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void open() {
        String dev_type = null;
        try {
            dev_type = Config.clientInfo.getString("dev_type");
            String tid = Config.clientInfo.getString("tid");
            MqttManagerV3 mainManager = MqttManagerV3.getInstance();
            JSONObject temp = new JSONObject();
            temp.put("action", "start");
            temp.put("dev_type", dev_type);
            temp.put("creator", tid);
            String content = temp.toString();
            mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                    + tid + "\\~^" + MsgType.MSG_BOARD + "\\~^" + content + "\\~^"
                    + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 公共白板
     *
     * @param msg
     */
    private void showPublicPaletteView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "PublicPalette");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                open();
                Config.isBroadStart = 1;
                Helper.switchActivity(MainActivitySec.this, PublicPaletteActivity.class);
            }
        });
    }

    private void sendCard() {
        MqttManagerV3 mainManager = null;
        try {
            mainManager = MqttManagerV3.getInstance();
            JSONObject temp = new JSONObject();
            temp.put("action", "card");
            String content = temp.toString();
            String tid = Config.clientInfo.getString("tid");
            mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                    + tid + "\\~^" + MsgType.MSG_INFO + "\\~^" + content + "\\~^"
                    + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发言相关提示
     *
     * @param msg
     */
    private void showLeaderTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showFKTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                if (!msg.contains("发言")) {
                    if (msg.contains("离开")) {
                        Config.sign_statu = 0;
                        Bundle b = new Bundle();
                        if (Config.meetingSignStatus.equals("01")) {
                            b.putString("flag", "1");
                            Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class, b);
                        } else {
                            b.putBoolean("isEnd", true);
                            b.putString("flag", "1");
                            Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class, b);
                        }
                        doLeave();
                    }
                }
            }
        });
    }

    /**
     * 离开提示
     *
     * @param msg
     */
    private void showFKTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showFKTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.startTimeRun(10);
                sendInfo("leave");
            }
        });
    }

    /**
     * 发言申请
     *
     * @param msg
     */
    private void showFYTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showFYTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.startTimeRun(10);
                sendInfo("speaker");
            }
        });
    }

    private void takeoff() {
        if (Config.isSign != null
                && (Config.isSign.equals("02") || Config.meetingSignStatus.equals("02") || Config.isSign != null)) {
            if (Config.isPushScreen == 0) {
                if (Config.isMeetingStatus == 0) {
                    if (Config.vote_statu == 0) {
                        showExitView(2, "确定注销吗？");
                    } else {
                        ToastUtil.showSingletonShort("请等待投票结束.....");
                    }
                } else {
                    ToastUtil.showSingletonShort("会议暂停中.....");
                }
            } else {
                ToastUtil.showSingletonShort("同屏共享中.....");
            }
        } else if (dev_type.equals("01")) {
            if (Config.meetingSignStatus.equals("01")) {
                ToastUtil.showSingletonShort("签到进行中,请稍后再试.....");
            }
        } else {
            showExitView(2, "确定注销吗？");
        }
    }

    private void showExitView(final int type, String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showExitView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                if (type == 2) {
                    dialogFragment.dismissAllowingStateLoss();
                    System.out.println();
                    Map map = Config.getParameters();
                    map.put("ip", Config.CLIENT_IP);
                    map.put("meeting_id", Config.meetingId + "");
                    map.put("mac", LogUtils.getMacAddress(getApplicationContext()));
                    RequestManager.getInstance().mServiceStore.logOff(map)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                                @Override
                                public void onSuccess(String result) {
                                    JSONObject bindResultInfo = new JSONObject();
                                    try {
                                        bindResultInfo = new JSONObject(result);
                                        if (bindResultInfo.getString("success").equals("true")) {
                                            MqttManagerV3 mainManager = MqttManagerV3.getInstance();
                                            String macaaa = Config.CLIENT_IP;
                                            try {
                                                mainManager.unsubscribeWhat(Config.CLIENT_IP);
                                                Config.CLIENT_IP = null;
                                                mainManager.subscribe();
                                            } catch (MqttException e) {
                                                e.printStackTrace();
                                            }
                                            mainManager.sendUnbindIp(macaaa);
                                            Helper.switchActivity(MainActivitySec.this, SplashActivity.class);
                                            finish();
                                        } else {
                                            ToastUtil.showSingletonLong("注销失败" + bindResultInfo.getString("message"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(String result) {
                                    LogUtils.e("onError   " + result);
                                    ToastUtil.showSingletonLong("异常!" + result);
                                }
                            }));
                } else {
                    dialogFragment.dismissAllowingStateLoss();
                    MyApplication.getInstance().exit();
                }
            }
        });
    }

    private void do_query() {
        Map param = Config.getParameters();
        param.put("type", "hql");
        param.put("ql", "select * from press_keys order by code limit 0,10");
        RequestManager.getInstance().mServiceStore.do_query(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("setMeetingStatu", result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject signInfo = new JSONObject(result);
                                if (signInfo.getString("success").equals("true")) {
                                    controlBeans.clear();
                                    JSONArray keysInfo = signInfo.getJSONArray("rows");
                                    for (int i = 0; i < keysInfo.length(); i++) {
                                        SceneControlBean bean = new Gson().fromJson(keysInfo.getJSONObject(i).toString(), SceneControlBean.class);
                                        controlBeans.add(bean);
                                    }
                                }

                                View view = LayoutInflater.from(MainActivitySec.this).inflate(R.layout.dialog_control, null);
                                gvdevice = view.findViewById(R.id.gv_controll);
                                Button closePop = view.findViewById(R.id.btn_close_exit);
                                /**
                                 * 关闭管控设备
                                 */
                                closePop.setOnClickListener(MainActivitySec.this);
                                // 获取宽高
                                int width = getWidthSize(MainActivitySec.this);
                                int height = getHeightize(MainActivitySec.this);

                                /**
                                 * 设置gridview item界面
                                 */
                                deviceAdapter = new DeviceControllAdapter(MainActivitySec.this, controlBeans);
                                gvdevice.setAdapter(deviceAdapter);
                                // 窗口中的回调
                                gvdevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        SceneControlBean bean = controlBeans.get(position);
                                        String hex = Integer.toHexString(bean.getCode());
                                        if (hex.length() == 1) {
                                            hex = "0" + hex;
                                        }
                                        String mInfoOneMsg = "A1 B2 C3 D4 E5 " + hex + " " + hex + " 0D";
                                        Map map = Config.getParameters();
                                        try {
                                            if (valueObject == null) return;
                                            map.put("ip", valueObject.getString("ip"));
                                            map.put("port", valueObject.getString("port"));
                                            map.put("cmdStr", mInfoOneMsg);
                                            RequestManager.getInstance().mServiceStore.sendSocket(map)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                                                        @Override
                                                        public void onSuccess(String result) {
                                                            LogUtils.e("setMeetingStatu", result);
                                                            if (!TextUtils.isEmpty(result)) {
                                                                try {
                                                                    JSONObject resultObject = new JSONObject(result);
                                                                    if (resultObject.getString("success").equals("true")) {
                                                                        ToastUtil.showSingletonShort("操作成功");
                                                                        for (int i = 0; i < controlBeans.size(); i++) {
                                                                            if (!controlBeans.get(i).equals(bean)) {
                                                                                controlBeans.get(i).setSelect(false);
                                                                            }
                                                                        }
                                                                        bean.setSelect(true);
                                                                    } else {
                                                                        ToastUtil.showSingletonShort("操作失败");
                                                                    }
                                                                    Helper.dismisDialog();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                    ToastUtil.showSingletonShort("操作异常");
                                                                    Helper.dismisDialog();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(String result) {
                                                            ToastUtil.showSingletonShort("场景控制器连接异常");
                                                            Helper.dismisDialog();
                                                        }
                                                    }));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // 创建并显示popWindow
                                devicePopWindow = new CustomPopWindow.PopupWindowBuilder(MainActivitySec.this)
                                        .setView(view)
                                        .closeAct(true)
                                        .setClippingEnable(false)
                                        .enableBackgroundDark(true) //弹出popWindow时，背景是否变暗
                                        .enableOutsideTouchableDissmiss(true)//点击外部是否关闭
                                        .setOnDissmissListener(MainActivitySec.this)//dismiss监听
                                        .size((int) width / 2, (int) (height / 2.4))//设置宽高
                                        .create()
                                        .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);//居中显示
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String result) {
                        Helper.dismisDialog();
                    }
                }));
    }
}

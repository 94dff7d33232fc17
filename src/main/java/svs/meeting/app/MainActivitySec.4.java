package svs.meeting.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brivora.screenrecorder.service.RecordService2;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.CallServiceActivity;
import svs.meeting.activity.CheckResultActivity;
import svs.meeting.activity.EndActivity;
import svs.meeting.activity.PlayVideoActivity;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ServerActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInActivity;
import svs.meeting.activity.StartVoteBallotActivity;
import svs.meeting.activity.SuspendActivity;
import svs.meeting.activity.Transparent2Activity;
import svs.meeting.activity.TransparentActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.activity.VoteSignInShowActivity;
import svs.meeting.activity.external.ExternalVideoList2Activity;
import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.Friend;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.data.User;
import svs.meeting.db.DBDao;
import svs.meeting.service.FloatPointService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.NotificationUtils;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.util.XLog;
import svs.meeting.widgets.TipsDialogFragment;

public class MainActivitySec extends BaseActivity
        implements EasyPermissions.PermissionCallbacks, View.OnClickListener, PopupWindow.OnDismissListener, TimeIntentService.onUpdateListener{
    public static MainActivitySec instance;
    private String meeting_id, seat_no, mVoteId,
            dev_type, isleader, userLabel;
    private JSONObject mVoteObject1, voteObject;
    private CompositeDisposable mCompositeDisposable;
    private VoteBallotEntity entity;
    private DBDao dao;
    private BaseActivity.LocalReceiver myReceiver = null;

    private String lastMsg = null;
    private long lastTime = 0;
    boolean isSend = true;

    private TextView tv_enter;
    private String liveUrl;
    private int shareFlag;

    private String auto_complete = "false";
    private List<String> enableLasels = new ArrayList<>();
    private boolean isNormal = false;

    private void initRxbus() {
        mCompositeDisposable =new CompositeDisposable();
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // 根据类型和值可以自己逻辑判断进行功能分发
                        if (o instanceof EventEntity) {

                            EventEntity entity = (EventEntity) o;
                            String type = entity.type;
                            String value = entity.value;

                            //一秒内重复的相同消息直接忽略
                            long nowTime = System.currentTimeMillis();
                            long timeInterval = nowTime - lastTime;
                            if (entity.toString().equals(lastMsg) && timeInterval <= 1000) {
                                lastMsg = entity.toString();
                                lastTime = System.currentTimeMillis();
                                return;
                            }
                            lastMsg = entity.toString();
                            lastTime = System.currentTimeMillis();
                            Log.e("einfo", lastMsg);


                            if (type.equals("created")) {
                                Toast.makeText(MainActivitySec.this.getApplicationContext(), "同屏失败,请稍后再试...", Toast.LENGTH_SHORT).show();
                            } else if (type.equals("stop_push2")) {
                                Helper.switchActivity(MainActivitySec.this, Transparent2Activity.class);
                            } else if (type.equals("show")) {
                                ToastUtil.showSingletonLong("同屏共享已发布...");
                            } else if (type.equals("mqttClient")) {
                                if (isSend) {
                                    if (!dev_type.equals("01")) {
                                        sendSign2();
                                    }
                                    isSend = false;
                                }
                            } else if (type.equals("MQTT_MSG")) {

                                if (Config.sign_statu == 1) {
                                    EventEntity.MQEntity mqEntity = entity.getMqEntity();
                                    if ("server_rep".equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();

                                        JSONObject jSONObject = new JSONObject(content);
                                        if ("auth_rep".equals(jSONObject.getString("action"))) {

                                        }
                                    } else if (MsgType.MSG_CHAT.equals(mqEntity.getMsgType())
                                            || MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                        LogUtils.e("name", "name==" + Config.clientInfo.getString("display_name"));

                                        String content = mqEntity.getContent();
                                        String topic = mqEntity.getTopic();
                                        JSONObject jobj = new JSONObject(content);

                                        //用户帐号
                                        String uname = jobj.getString("uname");
                                        //座位号
                                        String seat = jobj.getString("seat_no");
                                        if (seat_no.equals(seat)) {
                                            return;
                                        }
                                        //服务请求时间
                                        String request_time = jobj.getString("time");
                                        //来自
                                        String from_ip = jobj.getString("ip");
                                        //消息内容
                                        String strcontent = jobj.getString("content");
                                        JSONObject jobj3 = new JSONObject(strcontent);
                                        String msg = jobj3.getString("strContent");
                                        String type1 = jobj3.getString("type");
                                        MsgEntity msgEntity = new MsgEntity();
                                        msgEntity.setPid(seat_no);
                                        String msg_time = getNowTime();
                                        msgEntity.setMsg_time(msg_time);
                                        msgEntity.setMsg(msg);
                                        msgEntity.setTopic(type1);
                                        msgEntity.setFrom_name(uname);
                                        msgEntity.setFrom_seat(seat);
                                        msgEntity.setMeeting_id(meeting_id);
                                        msgEntity.setSid(request_time);
                                        msgEntity.setOid("");
                                        msgEntity.setType(2);
                                        msgEntity.setIsRead("0");
                                        if (MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                            msgEntity.setMsg_type(MsgType.MSG_SERVICE);
                                            msgEntity.setTopic("meeting." + msgEntity.getPid()); //消息主题替换为自己座位号
                                            msgEntity.setFrom_seat(msgEntity.getPid());
                                            if (!Config.inServerActivity) {
                                                if ("reply".equals(type1)) { //保存服务回复信息
                                                    dao.addMsgInfo(msgEntity);
                                                }
                                            }
                                            if ("reply".equals(type1)) {
                                                setTop();
                                            }
                                        } else if (MsgType.MSG_CHAT.equals(mqEntity.getMsgType())) {
                                            setTop();
                                            msgEntity.setMsg_type(MsgType.MSG_CHAT);
                                            if (Config.inMainActivity) { //仅在主页面才保存对话信息
                                                dao.addMsgInfo(msgEntity);
                                            }
                                        }
                                        updateMinServer();
                                        updateBottom();

                                        Friend friend = new Friend();
                                        //消息来自svs/all时ip置空
                                        if (topic.equals("svs/all")) {
                                            friend.setIp_addr("");
                                        } else {
                                            friend.setIp_addr(from_ip);
                                        }

                                        friend.setUname(uname);
                                        friend.setSeat_no(seat);
                                        friend.setTopic(type1);
                                        User frienduser = new User();
                                        frienduser.setUsername(uname);
                                        friend.setFriendUser(frienduser);
                                        String pinyin = Pinyin.toPinyin(uname.charAt(0)).substring(0, 1).toUpperCase();
                                        friend.setPinyin(pinyin);

                                        if (MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                            Intent intent = null;
                                            if (dev_type.equals("03")) {
                                                intent = new Intent(MainActivitySec.this,
                                                        CallServiceActivity.class);
                                            } else {
                                                intent = new Intent(MainActivitySec.this,
                                                        ServerActivity.class);
                                            }
                                            PendingIntent pendingIntent = PendingIntent.getActivity(MainActivitySec.this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            NotificationUtils notificationUtils = new NotificationUtils(MainActivitySec.this, pendingIntent);
                                            if ("reply".equals(type1)) {
                                                notificationUtils.sendNotification("通知消息", uname);
                                            }
                                        } else if (MsgType.MSG_CHAT.equals(mqEntity.getMsgType())) {
                                            if (Config.inMainActivity) { //仅在主页面才推送消息
                                                Intent intent = new Intent(MainActivitySec.this, MsgActivity.class);

                                                intent.putExtra("msg", "chat");
                                                intent.putExtra("friend", friend);
                                                PendingIntent pendingIntent = PendingIntent.getActivity(MainActivitySec.this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                NotificationUtils notificationUtils = new NotificationUtils(MainActivitySec.this, pendingIntent);
                                                notificationUtils.sendNotification("即时交流", uname);
                                            }
                                        }
                                    } else if (MsgType.MSG_LOGIN.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        LogUtils.e("MSG_LOGIN", "MSG_LOGIN==" + content);
                                        JSONObject j5 = new JSONObject(content);
                                        if (j5.has("action")) {
                                            String action = j5.getString("action");
                                            if ("start".equals(action)) {
                                                if (Config.sign_statu == 0) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("sign_status", "01");
                                                    Helper.switchActivity(MainActivitySec.this, SignInActivity.class, bundle);
                                                }
                                            } else if ("end".equals(action)) {
                                                Config.meetingSignStatus = "02";
                                                if (dev_type.equals("01")) {
                                                    Config.isStartTimerService = false;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("type", 1);
                                                    Helper.switchActivity(MainActivitySec.this, VoteBallotDetailActivity.class, bundle);
                                                }
                                            } else if ("repeat_login".equals(action)) {
                                                if (dev_type.equals("02")) {
                                                    activitysManager.clearAll();
                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class);
                                                }
                                            } else if ("enter".equals(action)) {
                                                Config.isRefresh_Contact = 1;
                                                RxBus.getInstance().send(new EventEntity("refresh_contact", "refresh_contact"));
                                                if (dev_type.equals("01")) {
                                                    String from = mqEntity.getContent().split(";")[4];
                                                    String dev_type_new = j5.getString("dev_type");
                                                    if (Config.meetingSignStatus.equals("01") && Config.isStartTimerService) { //签到已启动
                                                        if (dev_type_new.equals("04")) {
                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            JSONObject j2 = new JSONObject();
                                                            j2.put("action", "start");
                                                            j2.put("durationMinute", Config.durationMinute_sign);
                                                            j2.put("durationSenconds", Config.durationSenconds_sign);
                                                            String content1 = j2.toString();
                                                            String mtid = Config.clientInfo.getString("tid");
                                                            String name = Config.clientInfo.getString("display_name");
                                                            String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_LOGIN + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                            sendMsg.send(msg, from);
                                                        }
                                                    }


                                                    //投票发送start消息
                                                    if (Config.vote_statu != 0) {
                                                        sendVote(dev_type_new, from);
                                                    }
                                                    if (Config.isPushScreen == 1) { //如果开启了同屏共享,转发给新进入者
                                                        MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                        int height = DisplayHelper.getScreenHeight(MainActivitySec.this.getApplicationContext());
                                                        int width = DisplayHelper.getScreenWidth(MainActivitySec.this.getApplicationContext());
                                                        String mtid = Config.clientInfo.getString("tid");
                                                        String name = Config.clientInfo.getString("display_name");
                                                        JSONObject j6 = new JSONObject();
                                                        j6.put("action", "START");
                                                        j6.put("shareMode", "01");
                                                        j6.put("videoName", "screen_push");
                                                        j6.put("width", width);
                                                        j6.put("height", height);
                                                        j6.put("success_01", true);
                                                        j6.put("success_02", false);
                                                        j6.put("userLabel", Config.publishLabel);
                                                        String content1 = j6.toString();

                                                        String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_SHARE + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                        sendMsg.send(msg, from);
                                                    }
                                                    //会中播放视频,转发给新进入者
                                                    if (!TextUtils.isEmpty(Config.PID)) {
                                                        int height = DisplayHelper.getScreenHeight(MainActivitySec.this.getApplicationContext());
                                                        int width = DisplayHelper.getScreenWidth(MainActivitySec.this.getApplicationContext());
                                                        MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                        JSONObject j7 = new JSONObject();
                                                        j7.put("action", "START");
                                                        j7.put("width", width);
                                                        j7.put("height", height);
                                                        j7.put("videoName", Config.videoName);
                                                        j7.put("userLabel", Config.userLabel);
                                                        j7.put("playType", Config.playType);
                                                        j7.put("pid", Config.PID);
                                                        j7.put("success_01", true);
                                                        j7.put("success_02", false);
                                                        String content1 = j7.toString();
                                                        String mtid = Config.clientInfo.getString("tid");
                                                        String name = Config.clientInfo.getString("display_name");
                                                        String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_VIDEO_SHARE + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                        if (Config.playType.equals("04")) {
                                                            sendMsg.send(msg, from);
                                                        } else if (Config.playType.equals("03")) {
                                                            if (dev_type_new.equals("04")) {
                                                                sendMsg.send(msg, from);
                                                            }
                                                        } else if (Config.playType.equals("02")) {
                                                            if (dev_type_new.equals("02")) {
                                                                sendMsg.send(msg, from);
                                                            }
                                                        }

                                                    }
                                                    if (!TextUtils.isEmpty(Config.external)) {
                                                        try {

                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            String content1 = new Gson().toJson(Config.videoBean);
                                                            String msg = "me" + "\\~^" + Config.clientInfo.getString("tid") + "\\~^" + MsgType.MSG_BROADCAST_VIDEO + "\\~^" + content1 + "\\~^" + Config.external + "\\~^" + "parent";
                                                            sendMsg.send(msg, from);

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                    if (!TextUtils.isEmpty(Config.timeVoteId)) {
                                                        MqttManagerV3 sendMsg1 = MqttManagerV3.getInstance();
                                                        JSONObject json = new JSONObject();
                                                        json.put("action", "start");

                                                        VoteSignInShowActivity.jsonObject.put("sign_status", "01");
                                                        json.put("data", VoteSignInShowActivity.jsonObject);
                                                        if (dev_type_new.equals("04")) {
                                                            json.put("durationMinute", Config.durationMinute_sign);
                                                            json.put("durationSenconds", Config.durationSenconds_sign);
                                                        }
                                                        String content1 = json.toString();
                                                        String mtid = Config.clientInfo.getString("tid");
                                                        String name = Config.clientInfo.getString("display_name");
                                                        String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_VOTE_LOGIN + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                        sendMsg1.send(msg, from);

                                                    }


                                                }
                                                String dev_type_new, isleader_new;

                                                if (j5.has("dev_type")) {
                                                    dev_type_new = j5.getString("dev_type");
                                                } else {
                                                    dev_type_new = null;
                                                }

                                                if (j5.has("isleader")) {
                                                    isleader_new = j5.getString("isleader");
                                                } else {
                                                    isleader_new = null;
                                                }

                                                if (Config.isVideoThrow == 1) {
                                                    if (Config.isPlayer == 1 && !"01".equals(dev_type_new)) {
                                                        if (("02".equals(Config.playType) && "01".equals(isleader_new))
                                                                || ("03".equals(Config.playType) && "04".equals(dev_type_new))
                                                                || "04".equals(Config.playType)) {
                                                            String from = mqEntity.getContent().split(";")[4];
                                                            j5.getString("dev_type");
                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            DisplayHelper.getScreenHeight(MainActivitySec.this.getApplicationContext());
                                                            DisplayHelper.getScreenWidth(MainActivitySec.this.getApplicationContext());
                                                            try {
                                                                String mtid = Config.clientInfo.getString("tid");
                                                                String name = Config.clientInfo.getString("display_name");
                                                                new JSONObject();
                                                                j5.put("action", "START");
                                                                j5.put("filePath", Config.filePath);  //文档路径
                                                                j5.put("playUrl", "http://" + Config.WEB_HOST + "/" + Config.filePath);
                                                                j5.put("userLabel", Config.userLabel);
                                                                j5.put("playType", Config.playType);
                                                                String content1 = j5.toString();
                                                                String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_VIDEO_THROW + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                                Log.e("infoo", "ip:" + from + "  发送消息：" + msg);
                                                                sendMsg.send(msg, from);

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                    }
                                                }

                                            } else if ("leave".equals(action)) {
                                                Config.isRefresh_Contact = 1;
                                                RxBus.getInstance().send(new EventEntity("refresh_contact", "refresh_contact"));

                                            } else if ("sign".equals(action)) {

                                                if (dev_type.equals("01") && auto_complete.equals("true")) {
                                                    isLogin();
                                                }
                                            }

                                        }

                                    } else if (MsgType.MSG_VOTE_LOGIN.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        LogUtils.e("MSG_VOTE_LOGIN", "MSG_LOGIN==" + content);
                                        JSONObject j5 = new JSONObject(content);
                                        if (j5.has("action")) {
                                            String action = j5.getString("action");
                                            if ("start".equals(action)) {
                                                setTop();
                                                mVoteObject1 = new JSONObject(j5.getString("data"));

                                                mVoteId = mVoteObject1.getString("id");
                                                if (Config.sign_statu == 1 && dev_type.equals("02")) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("flag", mVoteId);
                                                    bundle.putString("name", mVoteObject1.getString("vote_name"));
                                                    Helper.switchActivity(MainActivitySec.this, SignInActivity.class, bundle);
                                                }
                                                enableLasels.add("投票表决");

                                                initDisable();

                                            } else if ("end".equals(action)) {
                                                Config.timeVoteId = "";
                                                if (dev_type.equals("02")) {
                                                    activitysManager.clearOther();

                                                    clearDisable();

                                                }
                                            } else if ("sign".equals(action)) {

                                                if (dev_type.equals("01") && auto_complete.equals("true")) {
                                                    isLogin2(mVoteId);
                                                }
                                            }

                                        }
                                    } else if (MsgType.MSG_REQUEST.equals(mqEntity.getMsgType())) {
                                        if (dev_type.equals("01")) {
                                            setTop();
                                            String content = mqEntity.getContent();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("str", content);
                                            Helper.switchActivity(MainActivitySec.this, TransparentActivity.class, bundle);
                                        }
                                    } else if (MsgType.MSG_SETTING_CHANGE.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject j5 = new JSONObject(content);
                                        String action = j5.getString("action");
                                        if (action.equals("end")) {
                                            Helper.switchActivity(MainActivitySec.this, EndActivity.class);
                                        } else if (!action.equals("clearClientData")) {
                                            if (action.equals("swapSeat")) {
                                                try {
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "调整座位...", Toast.LENGTH_SHORT).show();

                                                    try {
                                                        if (RecordService2.streamingSender != null) { //如果同屏服务在运行,关闭同屏服务
                                                            Intent service = new Intent(MainActivitySec.this.getApplicationContext(), RecordService2.class);
                                                            MainActivitySec.this.stopService(service);
                                                        }
                                                        Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                        MainActivitySec.this.stopService(intent);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (dev_type.equals("01")) {
                                                        ExternalVideoList2Activity.sendExternalVideo("", null, "all");

                                                        try {

                                                            String mtid = Config.clientInfo.getString("tid");
                                                            String name = Config.clientInfo.getString("display_name");
                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            JSONObject jsonobj = new JSONObject();
                                                            jsonobj.put("action", "resetPublicCmd");


                                                            String content1 = jsonobj.toString();
                                                            String msg1 = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_SETTING_CHANGE + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;

                                                            sendMsg.send(msg1, "");
                                                            LogUtils.e("MqttSend", msg1);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    activitysManager.clearAll();
                                                    if (myReceiver != null) {
                                                        unregisterReceiver(myReceiver);
                                                        myReceiver = null;
                                                    }
                                                    unbindService(Config.connection);
                                                    activitysManager.clearOther();
                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class);
                                                    Config.timeVoteId = null;
                                                    Config.external = null;
                                                    Config.PID = "";
                                                    System.out.println("**5**" + Config.PID);
                                                    Config.isPushScreen = 0;
                                                    Config.vote_statu = 0;
                                                    Config.meetingSignStatus = "";
                                                    Config.isStartTimerService = false;
                                                    Config.CLIENT_IP = "";

                                                    MainActivitySec.this.finish();

                                                } catch (Exception e) {
                                                    XLog.error(e.toString(), MainActivitySec.class);
                                                    XLog.writeLog(XLog.getErrorInfoFromException(e));
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "更新配置出错001,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();

                                                }
                                            } else if (action.equals("resetPublicCmd")) {
                                                if (RecordService2.streamingSender != null) { //如果同屏服务在运行,关闭同屏服务
                                                    Intent service = new Intent(MainActivitySec.this.getApplicationContext(), RecordService2.class);
                                                    MainActivitySec.this.stopService(service);
                                                }
                                                //如果是正在播放视频，需要停止播放
                                                if (Config.isVideoThrow == 1 && Config.isPlayer == 1) {
                                                    PlayVideoActivity plvideo = PlayVideoActivity.instance;
                                                    if (plvideo != null) {
                                                        plvideo.toFinish();
                                                    }
                                                }
                                                if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                    Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                    MainActivitySec.this.stopService(intent);
                                                }

                                                activitysManager.clearOther();
                                                clearDisable();

                                            } else {
                                                try {
                                                    if (j5.has("version")) {
                                                        if (!"null".equals(j5.getString("version"))) {
                                                            return;
                                                        }
                                                    }
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "更新配置...", Toast.LENGTH_SHORT).show();
                                                    activitysManager.clearAll();
                                                    Config.CLIENT_IP = "";
                                                    if (myReceiver != null) {
                                                        unregisterReceiver(myReceiver);
                                                        myReceiver = null;
                                                    }
                                                    unbindService(Config.connection);

                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class);


                                                    MainActivitySec.this.finish();

                                                } catch (Exception e) {
                                                    XLog.error(e.toString(), MainActivitySec.class);
                                                    XLog.writeLog(XLog.getErrorInfoFromException(e));
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "更新配置出错,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        }

                                    } else if (MsgType.MSG_VOTE.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject j5 = new JSONObject(content);
                                        String action = j5.getString("action");

                                        voteObject = new JSONObject(j5.getString("data"));

                                        VoteBallotEntity voteEntity = new VoteBallotEntity();
                                        voteEntity.setId(voteObject.getString("id"));
                                        voteEntity.setStatus(voteObject.getString("status"));
                                        voteEntity.setVote_mode(voteObject.getString("vote_mode"));
                                        voteEntity.setVote_name(voteObject.getString("vote_name"));
                                        voteEntity.setDuration(voteObject.getString("duration"));
                                        voteEntity.setContent(voteObject.getString("content"));
                                        voteEntity.setAtts(voteObject.getString("atts"));
                                        voteEntity.setMeeting_id(voteObject.getString("meeting_id"));
                                        voteEntity.setSign_rate_fact(voteObject.getString("sign_rate_fact"));
                                        //通过率,默认51
                                        String pass_rate = "51";
                                        if (voteObject.has("atts")) {
                                            JSONObject jatt = new JSONObject(voteObject.getString("atts"));
                                            if (jatt.has("pass_rate")) {
                                                pass_rate = jatt.getString("pass_rate");
                                            }
                                        }
                                        voteEntity.setPass_rate(pass_rate);
                                        if ("start".equals(action)) {
                                            RxBus.getInstance().send(new EventEntity("stop_external","stop_external"));

                                            Bundle bundle = new Bundle();
                                            int duration;
                                            if (j5.has("durationMinute")) {
                                                String durationMinute = j5.getString("durationMinute");
                                                String durationSenconds = j5.getString("durationSenconds");
                                                duration = Integer.parseInt(durationMinute) * 60 + Integer.parseInt(durationSenconds);
                                            } else {
                                                duration = Integer.parseInt(voteEntity.getDuration());
                                            }

                                            bundle.putString("title", voteEntity.getVote_name());
                                            bundle.putInt("time", duration);
                                            bundle.putSerializable("voteballot", voteEntity);

                                            Helper.switchActivity(MainActivitySec.this, StartVoteBallotActivity.class, bundle);

                                            initDisable();

                                        } else if ("close".equals(action)) {
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimeIntentService")) {
                                                Intent intent = new Intent(MainActivitySec.this, TimeIntentService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                            Config.vote_statu = 0;
                                            activitysManager.finishActivityclass(StartVoteBallotActivity.class);
                                            if (activitysManager.judgeActivity(CheckResultActivity.class)) {
                                                activitysManager.finishActivityclass(CheckResultActivity.class);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("title", voteEntity.getVote_name());
                                            bundle.putString("id", voteEntity.getId());
                                            bundle.putSerializable("voteballot", voteEntity);
                                            bundle.putInt("type", 1);

                                            Helper.switchActivity(MainActivitySec.this, CheckResultActivity.class, bundle);
                                            clearDisable();
                                        }

                                    } else if (MsgType.MSG_BOARD.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject j5 = new JSONObject(content);
                                        String action = j5.getString("action");
                                        if ("start".equals(action)) {
                                            setTop();
                                            if (j5.has("dataInfo")) {
                                                JSONObject j7 = j5.getJSONObject("dataInfo");

                                                Bundle bundle = new Bundle();
                                                bundle.putString("dataInfo", j7.toString());
                                                Helper.switchActivity(MainActivitySec.this, PublicPaletteActivity.class, bundle);
                                            } else {
                                                if (Config.isBroadStart == 0) {
                                                    Helper.switchActivity(MainActivitySec.this, PublicPaletteActivity.class);
                                                }
                                            }
                                        }

                                    } else if (MsgType.MSG_RESPONSE.equals(mqEntity.getMsgType())) {
                                        String to = mqEntity.getTopic();
                                        String to_Ip;
                                        if (to.contains("nodes")) {
                                            to_Ip = to.split("/")[2];
                                        } else {
                                            to_Ip = "";
                                        }
                                        String from = mqEntity.getContent().split(";")[0];

                                        JSONObject j6 = new JSONObject(from);
                                        String res_type = j6.getString("type");
                                        if (Config.CLIENT_IP.equals(to_Ip)) {
                                            TipsDialogFragment.fragmentM.stopTimeRun(); //停止倒计时
                                            if ("shareScreen_agree".equals(res_type)) { //同屏共享同意
                                                if (Config.isRequestScreenMain == 0) {
                                                    ShowSuccs("同屏共享已同意！");
                                                }

                                            } else if ("shareScreen_refuse".equals(res_type)) { //同屏共享被拒绝
                                                if (Config.isRequestScreenMain == 0) {
                                                    ShowError("同屏共享被拒绝！");
                                                }
                                            } else if ("speaker_agree".equals(res_type)) { //发言申请已同意
                                                ShowSuccs("申请发言已同意！");
                                            } else if ("speaker_refuse".equals(res_type)) { //发言申请被拒绝
                                                ShowError("申请发言被拒绝！");
                                            } else if ("leave_agree".equals(res_type)) { //离会申请已同意
                                                Config.sign_statu = 0;
                                                ShowSuccs("申请离开已同意！");
                                                doLeave();
                                            } else if ("leave_refuse".equals(res_type)) { //离会申请被拒绝
                                                ShowError("申请离开被拒绝！");
                                            } else if ("videoPlay_agree".equals(res_type)) { //播放视频被同意
                                                ToastUtil.showSingletonShort("申请播放视频已同意！");
                                            } else if ("videoPlay_refuse".equals(res_type)) { //播放视频拒绝
                                                ToastUtil.showSingletonShort("申请播放视频被拒绝！");
                                            }
                                        }


                                    } else if (MsgType.MSG_SHARE.equals(mqEntity.getMsgType())) {

                                        String content = mqEntity.getContent();
                                        Log.e("infoo", content);
                                        JSONObject j5 = new JSONObject(content);
                                        String action = j5.getString("action");

                                        if ("START".equals(action)) {
                                            activitysManager.finishActivityclass(VideoExternalVideo2Activity.class);


                                            String shareMode = j5.getString("shareMode");

                                            userLabel = j5.getString("userLabel");
                                            Config.publishLabel = userLabel;
                                            String display_name = Config.clientInfo.getString("display_name");
                                            if (Config.CLIENT_IP.equals(mqEntity.getClientId())) { //判断是否为同一终端发布
                                                return;
                                            }
                                            setTop();


                                            String videoName;

                                            int width = j5.getInt("width");
                                            int height = j5.getInt("height");
                                            videoName = j5.getString("videoName");

                                            tv_enter.setVisibility(View.GONE);
                                            tv_enter.setText(userLabel);

                                            liveUrl = "rtmp://" + Config.LOCAL_HOST + "/live/" + videoName;


                                            shareFlag = 1;
                                            Config.isPushScreen = 1; //开启同屏后,所有进入者需要转发开启屏幕共享消息
                                            if (Config.meetingInfo.getString("shareOpen").equals("02")) {
                                                initDisable();

                                                Bundle b = new Bundle();
                                                b.putString("playUrl", liveUrl);
                                                b.putInt("flag", shareFlag);
                                                b.putString("userLabel", userLabel);
                                                Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, b);

                                            } else {

                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    if (!Settings.canDrawOverlays(MainActivitySec.this)) {
                                                        ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                                                        startActivityForResult(intent, 1004);
                                                    } else {

                                                        initDisable();
                                                        Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                        intent.putExtra("playUrl", liveUrl);
                                                        intent.putExtra("flag", shareFlag);
                                                        intent.putExtra("userLabel", userLabel);
                                                        startService(intent);
                                                    }
                                                } else {
                                                    //悬浮窗
                                                    initDisable();
                                                    Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                    intent.putExtra("playUrl", liveUrl);
                                                    intent.putExtra("flag", shareFlag);
                                                    intent.putExtra("userLabel", userLabel);
                                                    startService(intent);
                                                }
                                            }


                                        } else if ("FORCESTOP".equals(action)) {
                                            Config.isPushScreen = 0; //关闭同屏
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                            tv_enter.setVisibility(View.GONE);
                                            clearDisable();
                                            try {
                                                Intent service = new Intent(MainActivitySec.this, RecordService2.class);
                                                MainActivitySec.this.stopService(service);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            clearDisable();
                                            Config.isPushScreen = 0;
                                            tv_enter.setVisibility(View.GONE);
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                        }


                                    } else if (MsgType.MSG_INFO.equals(mqEntity.getMsgType())) {
                                        if (dev_type.equals("02")) {
                                            setTop();
                                            String content = mqEntity.getContent();

                                            JSONObject j5 = new JSONObject(content);
                                            if (j5.has("action")) {
                                                String action = j5.getString("action");
                                                Bundle bundle = new Bundle();
                                                if ("show".equals(action)) {
                                                    bundle.putString("text", j5.getString("text"));
                                                    bundle.putString("action", action);
                                                    Helper.switchActivity(MainActivitySec.this, SuspendActivity.class, bundle);
                                                } else if ("card".equals(action)) {

                                                    Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class);
                                                }
                                            }
                                        }

                                    } else if (MsgType.MSG_VIDEO_SHARE.equals(mqEntity.getMsgType())) {
                                        System.out.println("*****-Config.receiveVideo----" + Config.receiveVideo);
                                        if (dev_type.equals("02")) {
                                            if ((!isleader.equals("01")) && (!Config.receiveVideo)) {
                                                return;
                                            }

                                        }

                                        String content = mqEntity.getContent();
                                        JSONObject j5 = new JSONObject(content);
                                        String action = j5.getString("action");
                                        if ("START".equals(action)) {
                                            setTop();
                                            activitysManager.finishActivityclass(VideoExternalVideo2Activity.class);//关闭播放窗口


                                            String videoName = "";
                                            try {
                                                videoName = j5.getString("videoName");

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Config.videoName = videoName;
                                            int width = j5.getInt("width");
                                            int height = j5.getInt("height");
                                            userLabel = j5.getString("userLabel");
                                            Config.userLabel = userLabel;
                                            String display_name = Config.clientInfo.getString("display_name");

                                            liveUrl = "rtmp://" + Config.LOCAL_HOST + "/live/" + videoName;
                                            shareFlag = 2;
                                            String shareOpen = Config.meetingInfo.getString("shareOpen");
                                            if (TextUtils.isEmpty(Config.PID)) {


                                                tv_enter.setVisibility(View.GONE);
                                                tv_enter.setText(userLabel);

                                                if (dev_type.equals("01")) {
                                                    Config.PID = j5.getString("pid");
                                                    System.out.println("**6**" + Config.PID);
                                                } else {
                                                    Config.PID = "";
                                                }

                                                if (shareOpen.equals("02")) {
                                                    Bundle b = new Bundle();
                                                    b.putString("playUrl", liveUrl);
                                                    b.putInt("flag", shareFlag);
                                                    b.putString("userLabel", userLabel);
                                                    Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, b);
                                                } else {
                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                        if (!Settings.canDrawOverlays(MainActivitySec.this)) {
                                                            ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                                                            startActivityForResult(intent, 1004);
                                                        } else {

                                                            Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                            intent.putExtra("playUrl", liveUrl);
                                                            intent.putExtra("flag", shareFlag);
                                                            intent.putExtra("userLabel", userLabel);
                                                            startService(intent);
                                                        }
                                                    } else {
                                                        Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                        intent.putExtra("playUrl", liveUrl);
                                                        intent.putExtra("flag", shareFlag);
                                                        intent.putExtra("userLabel", userLabel);
                                                        startService(intent);
                                                    }
                                                }
                                            } else {

                                                Bundle b = new Bundle();
                                                b.putString("playUrl", liveUrl);
                                                b.putInt("flag", shareFlag);
                                                b.putString("userLabel", userLabel);
                                                Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, b);

                                            }
                                        } else { //action不是START
                                            tv_enter.setVisibility(View.GONE);

                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                            System.out.println("**7**" + Config.PID);
                                            if (!dev_type.equals("01")) {
                                                Config.PID = "";
                                            }
                                            System.out.println("**7**" + Config.PID);

                                        }


                                    } else if (MsgType.MSG_VIDEO.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject j5 = new JSONObject(content);
                                        String action = j5.getString("action");
                                        if ("start".equals(action)) {
                                            String videoType = j5.getString("type");
                                            if (dev_type.equals("01")) {
                                                JSONObject video_item = j5.getJSONObject("video_item");
                                                String file_path = video_item.getString("file_path");
                                                String file_name = video_item.getString("file_name");

                                                Bundle bundle = new Bundle();
                                                bundle.putString("playUrl", Config.WEB_URL + "/" + file_path);
                                                bundle.putString("userLabel", file_name);
                                                Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, bundle);
                                            } else if (dev_type.equals("02")) {
                                                if (!videoType.equals("03")) {
                                                    JSONObject video_item = j5.getJSONObject("video_item");
                                                    String file_path = video_item.getString("file_path");
                                                    String file_name = video_item.getString("file_name");

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("playUrl", Config.WEB_URL + "/" + file_path);
                                                    bundle.putString("userLabel", file_name);
                                                    Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, bundle);

                                                }
                                            }

                                        }


                                    } else if (MsgType.MSG_VIDEO_THROW.equals(mqEntity.getMsgType())) {

                                        if (dev_type.equals("02")) {
                                            if ((!isleader.equals("01")) && (!Config.receiveVideo)) {
                                                return;
                                            }

                                        }

                                        String content = mqEntity.getContent();
                                        JSONObject j5 = new JSONObject(content);
                                        String action = j5.getString("action");
                                        Log.i("infoo", j5.toString());
                                        String original_action = null;
                                        if (j5.has("original_action")) {
                                            original_action = j5.getString("original_action");
                                        }

                                        if ("START".equals(action) && !"START_CONN".equals(original_action)) {
                                            setTop();

                                            String filePath = "";//文档路径
                                            String playType = "";
                                            try {
                                                userLabel = j5.getString("userLabel");
                                                filePath = j5.getString("filePath");
                                                playType = j5.getString("playType");

                                            } catch (Exception e) {
                                                playType = "";
                                            }
                                            Config.videoName = "";
                                            userLabel = j5.getString("userLabel");
                                            Config.userLabel = userLabel;
                                            Config.userLabel = userLabel;
                                            Config.playType = playType;
                                            Config.filePath = filePath;

                                            liveUrl = "http://" + Config.WEB_HOST + "/" + filePath;

                                            shareFlag = 2;
                                            String shareOpen = Config.meetingInfo.getString("shareOpen");
                                            tv_enter.setVisibility(View.GONE);
                                            tv_enter.setText(userLabel);
                                            if (Config.isVideoThrow == 1) {
                                                return;
                                            }
                                            if (shareOpen.equals("02")) {
                                                initDisable();

                                                startShareVideo(liveUrl, userLabel);
                                            } else {
                                                //悬浮窗
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    if (!Settings.canDrawOverlays(MainActivitySec.this)) {
                                                        ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                                                        startActivityForResult(intent, 1004);
                                                    } else {

                                                        initDisable();


                                                        startFloatService();
                                                    }
                                                } else {
                                                    initDisable();
                                                    startFloatService();
                                                }
                                            }


                                        } else if ("STOP".equals(action) || "FORCESTOP".equals(action)) {
                                            tv_enter.setVisibility(View.GONE);
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }

                                            clearDisable();

                                            Config.isVideoThrow = 0;
                                        }
                                    } else if (MsgType.MSG_BROADCAST_VIDEO.equals(mqEntity.getMsgType())) {
                                        if (dev_type.equals("02")) {

                                            if ((!isleader.equals("01")) && (!Config.receiveExtVideo)) {
                                                return;
                                            }

                                        }
                                        if (!dev_type.equals("01")) {
                                            String content = mqEntity.getContent();
                                            String contents[] = content.split(";");
                                            if (contents[0].length() != 0) { //内容不为空
                                                String jsonString = contents[0];
                                                Gson gson = new Gson();
                                                ExternalViedeoBean.RowsBean entityItems = gson.fromJson(jsonString, ExternalViedeoBean.RowsBean.class);
                                                String target = contents[3];
                                                if (target.equals("all")) {
                                                    RxBus.getInstance().send(new EventEntity("stop_external","stop_external"));


                                                    Config.external = "all";
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("item", entityItems);
                                                    bundle.putInt("flag", 1);
                                                    Helper.switchActivity(MainActivitySec.this, VideoExternalVideo2Activity.class, bundle);
                                                }


                                            }

                                        }

                                    } else if (MsgType.MSG_THROW_SCREEN.equals(mqEntity.getMsgType())) {
                                        if (!dev_type.equals("01")) {
                                            String content = mqEntity.getContent();
                                            JSONObject jsonObject1 = new JSONObject(content);
                                            String action = jsonObject1.getString("action");

                                            if ("START".equals(action)) {
                                                setTop();
                                                Config.external = "1";
                                                initDisable();
                                            } else if ("STOP".equals(action)) {
                                                Config.external = "";
                                                clearDisable();
                                            }

                                        }

                                    } else if (MsgType.MSG_TERMINAL_CONFIG.equals(mqEntity.getMsgType())) { //扫描终端配置
                                        String content = mqEntity.getContent();
                                        String contents[] = content.split(";");
                                        JSONObject jsonObject1 = new JSONObject(contents[0]);

                                        String action = jsonObject1.getString("action");
                                        String type1 = jsonObject1.getString("type");
                                        //广播查找终端
                                        if (type1.equals("scan")) {
                                            if (action.equals("start")) { //扫描所有终端
                                                WDXSendMessage.sendReply(getApplicationContext());
                                            }
                                        } else if (type1.equals("bind")) { //绑定终端
                                            if (action.equals("start")) {
                                            }
                                        } else if (type1.equals("unbind")) { //解除绑定终端
                                            if (action.equals("start")) {
                                                String mac = jsonObject1.getString("mac");
                                                if (mac.equals(LogUtils.getMacAddress(MainActivitySec.this.getApplicationContext()))) {
                                                    Bundle bundle = new Bundle();
                                                    Config.CLIENT_IP = null;
                                                    bundle.putBoolean("openrecyclerview", true);
                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class, bundle);
                                                    MainActivitySec.this.finish();
                                                }

                                            }
                                        }
                                    } else if (MsgType.MSG_RECORD.equals(mqEntity.getMsgType())) { //录音信息
                                        if (dev_type.equals("01")) {
                                            String content = mqEntity.getContent();
                                            String contents[] = content.split(";");
                                            JSONObject jsonObject1 = new JSONObject(contents[0]);
                                            String action = jsonObject1.getString("action");
                                            if (action.equals("reply")) { //录音终端回复,判定同步录音是否正常;
                                                isNormal = true;
                                            } else if (action.equals("quite")) { //录音终端退出
                                                Toast.makeText(MainActivitySec.this, "录音终端退出，已停止录制", Toast.LENGTH_SHORT).show();
                                                dismissDialog();
                                                updateVoice("开始录音");
                                            }

                                        }
                                    }else if (MsgType.MSG_NETWORK_ASSESS.equals(mqEntity.getMsgType())) { //网络评估
                                        String content = mqEntity.getContent();
                                        String contents[] = content.split(";");
                                        JSONObject jsonObject1 = new JSONObject(contents[0]);
                                        String action = jsonObject1.getString("action");
                                        String assessType = jsonObject1.getString("type");
                                        if(assessType.equals("scan")){
                                            if(action.equals("start")){
                                                netAccessReply();
                                            }
                                        }else if(assessType.equals("assess")){
                                            if(action.equals("start")){ //评估结果
                                               double reach_rate=jsonObject1.getDouble("reach_rate");
                                                Bundle bundle=new Bundle();
                                                bundle.putFloat("reach_rate", (float) (reach_rate));
                                                Helper.switchActivity(MainActivitySec.this,DownloadActivity.class,bundle);
                                            }
                                        }


                                    }
                                }

                            }
                        }
                    }
                });
        mCompositeDisposable.add(disposable);
    }

}

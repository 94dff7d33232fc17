package svs.meeting.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.promeg.pinyinhelper.Pinyin;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.ContactAdapter;
import svs.meeting.app.MyApplication;
import svs.meeting.app.R;
import svs.meeting.app.SplashActivity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.Friend;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.fragments.ContactFragment;
import svs.meeting.fragments.MsgFragment;
import svs.meeting.listener.onUserSelectListener;
import svs.meeting.service.LocalService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.shapediagram.MyMeetingMap;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.StringUtils;
import svs.meeting.util.SystemHelper;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.widgets.TipsDialogFragment;

public class ServiceActivity extends BaseActivity implements onUserSelectListener {

    private CompositeDisposable mCompositeDisposable;
    private DBDao dao;
    private Fragment[] fragments; // 主界面显示的View
    private Toolbar mToolbar;
    private int theme; // 主题选择:0 红色主题，1 蓝色主题
    private String curentChatTid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
        setContentView(R.layout.layout_main_service);
        init();
    }

    private void init() {
        dao = new DBDaoImpl(this);
        initRxbus();
        Intent intent = new Intent(ServiceActivity.this, LocalService.class);
        bindService(intent, Config.connection, BIND_AUTO_CREATE);
        initActionBar();
        initViews();
    }

    private String getNowTime(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date());
        return date;
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("服务端");
        try {
            String flatTheme = "";
            if (Config.meetingInfo.has("flatTheme")){
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        findViewById(R.id.fenbutu).setOnClickListener((v) -> {
            Helper.switchActivity(ServiceActivity.this, MyMeetingMap.class);
        });
         Button btn_logoff = findViewById(R.id.btn_logoff);//注销
         btn_logoff.setOnClickListener((v)->
         showTipsView("确定注销吗？",2));
         if (Config.BINDEDMAC) {
             btn_logoff.setVisibility(View.GONE);
         }

        fragments = new Fragment[2];
        fragments[0] = ContactFragment.getInstance();
        fragments[1] = MsgFragment.getInstance(getDefault());
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.frame_contact, fragments[0]);
        mFragmentTransaction.replace(R.id.frame_msg, fragments[1]);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            showTipsView("确定退出系统？",1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTipsView(String tipsText, int type){
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(tipsText);
        dialogFragment.show(getSupportFragmentManager(),"showTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }
            @Override
            public void onClickOk() {
                if (type==1){
                    dialogFragment.dismissAllowingStateLoss();
                    MyApplication.getInstance().exit();
                }else{
                    logoff();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        showTipsView("确定退出系统？",1);
    }

    /**
     * 点击CONTACT
     *
     * @param who
     * @param position
     */
    @Override
    public void onUserSelect(Friend who, int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        curentChatTid = who.getSeat_no();
        // 显示与who对话的界面
        MsgFragment innerFragment = MsgFragment.getInstance(who);
        ft.replace(R.id.frame_msg, innerFragment);
        ft.commitAllowingStateLoss();
        ContactAdapter friendsListAdapter = ContactFragment.getFriendsListAdapter();
        List<Friend> datas = friendsListAdapter.getDatas();
        for (int i = 0; i < datas.size(); i++) {
            Friend friend = datas.get(i);
            if (i == position) {
                friend.setNum(0);
                friend.setSelect(true);
            } else {
                friend.setSelect(false);
            }
            datas.set(i, friend);
        }
        friendsListAdapter.bindDatas(datas);
        friendsListAdapter.notifyDataSetChanged();
    }

    private void initRxbus(){
        mCompositeDisposable = new CompositeDisposable();
        Disposable mdDisposable = RxBus.getInstance().toObservable() .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        try {
                            if (o instanceof EventEntity){
                                EventEntity eventEntity = (EventEntity) o;
                                String event = eventEntity.type;
                                String value = eventEntity.value;
                                if (event.equals("MQTT_MSG")) {
                                        EventEntity.MQEntity mqEntity = eventEntity.getMqEntity();
                                        if (MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                            // 接收到另一个人的消息
                                            // 获取服务端主体名称
                                            Config.clientInfo.getString("display_name");
                                            String ip = "",uname="",seat_no="",time="";
                                            String strContent = mqEntity.getContent();
                                            JSONObject jsonObject = new JSONObject(strContent);
                                            uname = jsonObject.getString("uname");
                                            seat_no = jsonObject.getString("seat_no");
                                            time = jsonObject.getString("time");
                                            ip = jsonObject.getString("ip");

                                            if (Config.CLIENT_IP.equals(ip)) {
                                                return;
                                            }
                                            SystemHelper.setTopApp(ServiceActivity.this);
                                            defaultMediaPlayer();
                                            String contentStr = jsonObject.getString("content");
                                            String strContent2 = new JSONObject(contentStr).getString("strContent");
                                            MsgEntity msgEntity = new MsgEntity();
                                            msgEntity.setPid(seat_no);
                                            msgEntity.setMsg_time(getNowTime());
                                            msgEntity.setMsg_type(MsgType.MSG_SERVICE);
                                            msgEntity.setMsg(strContent2);
                                            msgEntity.setTopic(mqEntity.getTopic());
                                            msgEntity.setFrom_name(uname);
                                            msgEntity.setFrom_seat(seat_no);
                                            msgEntity.setMeeting_id(Config.meetingInfo.getString("id"));
                                            msgEntity.setSid(time);
                                            msgEntity.setOid("");
                                            msgEntity.setType(2);
                                            dao.addMsgInfo(msgEntity);

                                            // 更新列表
                                            ContactAdapter friendsListAdapter = ContactFragment.getFriendsListAdapter();
                                            if (!seat_no.equals(curentChatTid)) {
                                                boolean isInList = false;
                                                List<Friend> datas = friendsListAdapter.getDatas();
                                                for (int i = 0; i < datas.size(); i++) {
                                                    Friend friend = datas.get(i);

                                                    if (datas.get(i).getSeat_no().equals(seat_no)) {
                                                        friend.setNum(friend.getNum() + 1);
                                                        datas.set(i, friend);
                                                        isInList = true;
                                                        break;
                                                    }
                                                }
                                                if (!isInList) {
                                                    Friend friend = new Friend();
                                                    friend.setPinyin(Pinyin.toPinyin(uname.charAt(0)));
                                                    friend.setUname(uname);
                                                    friend.setNum(1);
                                                    friend.setId(seat_no);
                                                    friend.setSeat_no(seat_no);
                                                    friend.setIp_addr(ip);
                                                    friend.setDisplay_name(uname);
                                                    datas.add(friend);
                                                }
                                                // 将来自SEAT_NO的消息放在最顶端
                                                for (int i = 0; i < datas.size(); i++) {
                                                    if (datas.get(i).getSeat_no().equals(seat_no)) {
                                                        datas.add(0, datas.get(i));
                                                        datas.remove(i + 1);
                                                        break;
                                                    }
                                                }
                                                friendsListAdapter.bindDatas(datas);
                                            } else {
                                                // 来订阅界面去更新内容
                                                MsgFragment.changeEntity(msgEntity);
                                            }
                                            friendsListAdapter.notifyDataSetChanged();
                                        } else if (MsgType.MSG_SETTING_CHANGE.equals(mqEntity.getMsgType())) {
                                            // 控制客户端
                                            String content = mqEntity.getContent();
                                            JSONObject jsonObject = new JSONObject(content);
                                            String action = jsonObject.getString("action");
                                            if (action.equals("end")) {
                                                Helper.switchActivity(ServiceActivity.this, EndActivity.class);
                                            } else if (!action.equals("clearClientData")) {
                                                try {
                                                    if (jsonObject.has("version")){
                                                        return;
                                                    }
                                                    Toast.makeText(getApplicationContext(), "更新配置...", Toast.LENGTH_SHORT).show();
                                                    activitysManager.clearAll();
                                                    Config.CLIENT_IP = "";
                                                    unbindService(Config.connection);
                                                    Helper.switchActivity(ServiceActivity.this, SplashActivity.class);
                                                    ServiceActivity.this.finish();
                                                } catch (Exception e) {
                                                    LogUtils.e("onDestroy: "+e);
                                                    Toast.makeText(getApplicationContext(), "更新配置出错,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }else if (MsgType.MSG_TERMINAL_CONFIG.equals(mqEntity.getMsgType())) {
                                            // 终端配置: 扫描/绑定/解绑
                                            String content = mqEntity.getContent();
                                            String[] strings = content.split(";");
                                            JSONObject jsonObject1 = new JSONObject(strings[0]);
                                            String action = jsonObject1.getString("action");
                                            String type = jsonObject1.getString("type");
                                            if(type.equals("scan")){
                                                if (action.equals("start")) {
                                                    WDXSendMessage.sendReply(getApplicationContext());
                                                }
                                            }else if(type.equals("bind")){
                                                // 绑定请求在此不处理
                                            }else if(type.equals("unbind")){
                                                if (action.equals("start")) {
                                                    // 退出应用
                                                    String mac = jsonObject1.getString("mac");
                                                    if(mac.equals(LogUtils.getMacAddress(getApplicationContext()))){
                                                        Bundle bundle = new Bundle();
                                                        Config.CLIENT_IP = null;
                                                        bundle.putBoolean("openrecyclerview", true);
                                                        Helper.switchActivity(ServiceActivity.this, SplashActivity.class,bundle);
                                                        ServiceActivity.this.finish();
                                                    }
                                                }
                                            }
                                        }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        mCompositeDisposable.add(mdDisposable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCompositeDisposable != null && mCompositeDisposable.size() > 0) {
            mCompositeDisposable.clear();
        }
    }

    private void logoff(){
        Map parameters = Config.getParameters();
        parameters.put("ip",Config.CLIENT_IP);
        parameters.put("meeting_id",Config.meetingId + "");
        parameters.put("mac",LogUtils.getMacAddress(getApplicationContext()));
        RequestManager.getInstance().mServiceStore.logOff(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject = new JSONObject(result);
                            String success = jsonObject.getString("success");
                            if (success.equals("true")) {
                                MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
                                String string = Config.CLIENT_IP;
                                try {
                                    mqttManager.unsubscribeWhat(Config.CLIENT_IP);
                                    Config.CLIENT_IP = null;
                                    mqttManager.subscribe();
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }
                                // 解绑
                                mqttManager.sendUnbindIp(string);
                                Helper.switchActivity(ServiceActivity.this, SplashActivity.class);
                                ServiceActivity.this.finish();
                            } else {
                                ToastUtil.showSingletonLong("注销失败" + jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(String e) {
                        LogUtils.e("onError   "+e);
                        ToastUtil.showSingletonLong("异常!"+e);
                    }
                }));
    }

    // 系统消息音
    public void defaultMediaPlayer() throws Exception {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(ServiceActivity.this, soundUri);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * 初始化主题
     */
    private void initTheme() {
        try {
            if (Config.meetingInfo == null){
                theme = 1;
            }else{
                String flatTheme = "";
                if (Config.meetingInfo.has("flatTheme")){
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                }
                if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                    theme = 0;
                } else {
                    theme = 1;
                }
            }
            if (theme == 0) {
                setTheme(R.style.redTheme);
            } else {
                setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Friend getDefault() {
        return null;
    }

}

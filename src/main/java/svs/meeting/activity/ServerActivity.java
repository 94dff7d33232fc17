/*
 * Runs a meeting seat's service-call screen. The user sends either a preset request picked from a
 * radio group or free text typed in a popup, and sees the exchange as a list. Each send is
 * published over MQTT through MqttManagerV3, stored through DBDao and appended to the adapter.
 * Replies arrive as RxBus events; service replies from other seats are stored and appended the
 * same way, with a notification sound. The seat, meeting and user name read from Config in
 * initDate tag every stored message, and the static Config.inServerActivity flag is true between
 * onCreate and onDestroy.
 */
package svs.meeting.activity;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.CallServiceAdapter;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RxBus;
import svs.meeting.util.StringUtils;
import svs.meeting.util.SystemHelper;
import svs.meeting.widgets.CustomPopWindow;

public class ServerActivity extends BaseActivity implements View.OnClickListener {


    CallServiceAdapter adapter;
    Button btnCall;
    TextView tvZdy;
    TextView tvNull;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Copied from Config.CLIENT_IP when the activity is constructed. It is both the topic stored
     * on every message and a key of the history query in getListInfo.
     */
    private String topic = Config.CLIENT_IP;
    /**
     * The adapter is given this same list instance, so getListInfo refills it in place.
     */
    List<MsgEntity> msgList = new ArrayList<>();
    private DBDao dao;
    private String from_seat, meeting_id, uname;
    ListView mListView;

    /**
     * This device's own seat number, compared with each incoming message so that this seat's own
     * messages are skipped.
     */
    private String seat_no;
    RadioGroup rgCall;
    RadioButton rbBks;
    RadioButton rbMkf;
    RadioButton rbBi;
    RadioButton rbCs;
    RadioButton rbBz;
    RadioButton rbGzry;

    /**
     * Text of the checked preset button; when it is null or empty, the call button sends nothing.
     */
    private String pendingContent;
    private CustomPopWindow popWindow;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_service);
        // initDate must run first because it creates dao, which is used below. The RxBus handler
        // compares against seat_no, which initActionBar sets; events are observed on the main
        // thread, so none is handled until onCreate returns.
        initDate();
        initActionBar();
        Config.inServerActivity = true;
        // Needs dao, from_seat and meeting_id, which are all set in initDate.
        dao.clearUnreadServer(from_seat, meeting_id);
    }

    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        try {
            // A missing flatTheme key gives an empty string and keeps the default toolbar colour;
            // any theme value containing "red" switches the toolbar to tomato.
            String flatTheme = (Config.meetingInfo.has("flatTheme")) ? Config.meetingInfo.getString("flatTheme") : "";

            if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
            seat_no = Config.clientInfo.getString("tid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mToolbar.setTitle("呼叫服务");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    protected void initDate() {
        dao = new DBDaoImpl(this);

        // If a key is missing, the keys read after it are skipped and their fields stay null, but
        // messages are still built with them.
        try {
            from_seat = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
            uname = Config.clientInfo.getString("display_name");
        } catch (Exception e) {

            e.printStackTrace();
        }


        rgCall = findViewById(R.id.rg_call);
        tvZdy = findViewById(R.id.tv_zdy);
        tvNull = findViewById(R.id.tv_null);
        btnCall = findViewById(R.id.btn_call);
        mListView = findViewById(R.id.listview);
        scrollView = findViewById(R.id.scrollView);


        rbBks = findViewById(R.id.rb_bks);
        rbMkf = findViewById(R.id.rb_mkf);
        rbBi = findViewById(R.id.rb_bi);
        rbCs = findViewById(R.id.rb_cs);
        rbBz = findViewById(R.id.rb_bz);
        rbGzry = findViewById(R.id.rb_gzry);

        btnCall.setOnClickListener(this);
        tvZdy.setOnClickListener(this);

        // Order matters: initDatas needs mListView found above, and initRxbus subscribes last so
        // replies are added to an adapter that already exists.
        initViews();
        initDatas();
        initRxbus();
    }

    private void initViews() {
        // The button checked last gives the text to send; a send clears it in saveDataToLoc.
        rgCall.setOnCheckedChangeListener((group, checkedId) -> {
            // Each button maps to one preset code of getServiceContent; for example, rb_bi maps to
            // 3, the pen request.
            switch (checkedId) {
                case R.id.rb_bi:
                    pendingContent = getServiceContent(3);
                    break;
                case R.id.rb_bks:
                    pendingContent = getServiceContent(1);
                    break;
                case R.id.rb_bz:
                    pendingContent = getServiceContent(5);
                    break;
                case R.id.rb_cs:
                    pendingContent = getServiceContent(4);
                    break;
                case R.id.rb_gzry:
                    pendingContent = getServiceContent(6);
                    break;
                case R.id.rb_mkf:
                    pendingContent = getServiceContent(2);
                    break;
            }
        });
    }

    private void initDatas() {
        adapter = new CallServiceAdapter(msgList, this);
        mListView.setAdapter(adapter);
        getListInfo();
    }


    private void getListInfo() {
        msgList.clear();
        List<MsgEntity> list = new ArrayList<>();
        try {
            // A failing query is swallowed and leaves list as the empty list created above, so the
            // screen shows no history.
            list = dao.findMsgById(topic, from_seat, MsgType.MSG_SERVICE, meeting_id);
        } catch (Exception e) {

        }
        if (list != null && list.size() > 0) {
            msgList.addAll(list);
            // Whatever order findMsgById returns is flipped before display.
            Collections.reverse(msgList);//数据颠倒
            adapter.setList(msgList);
        }
        // Runs even when nothing was loaded, so a seat with no history sees the empty-state text.
        setVisiblity();
    }

    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        // Receives every RxBus event; observing on the main thread lets the handler touch the
        // adapter and views directly.
        Disposable disposable = RxBus.getInstance()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) throws Exception {
                        // An exception thrown here, such as for a payload missing one of the JSON
                        // keys, is caught, so the subscription stays and later replies are
                        // delivered.
                        try {
                            if (obj instanceof EventEntity) {
                                EventEntity entity = (EventEntity) obj;
                                String type = entity.type;
                                String value = entity.value;
                                if (type.equals("MQTT_MSG")) {
                                    EventEntity.MQEntity mqEntity = entity.getMqEntity();
                                    // Only service messages are handled; other MQTT message types
                                    // and other event types fall through untouched.
                                    if (MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                        Config.clientInfo.getString("display_name");
                                        String content = mqEntity.getContent();
                                        // The content is a JSON object with uname, seat_no, time,
                                        // ip and a nested JSON string under content; a missing key
                                        // drops the event.
                                        JSONObject jcontent = new JSONObject(content);
                                        String sendName = jcontent.getString("uname");
                                        String tid = jcontent.getString("seat_no");
                                        // Messages that carry this device's own seat number are
                                        // ignored, so only other seats' messages are shown.
                                        if (ServerActivity.this.seat_no.equals(tid)) {
                                            return;
                                        }
                                        String seat_no = jcontent.getString("seat_no");
                                        String time = jcontent.getString("time");
                                        String ip = jcontent.getString("ip");
                                        String strContent = jcontent.getString("content");

                                        JSONObject msgContent = new JSONObject(strContent);
                                        String strMsg = msgContent.getString("strContent");
                                        // Outgoing calls carry type "call", as built in sendMsg;
                                        // only "reply" is acted on here, and any other type is
                                        // ignored.
                                        String type1 = msgContent.getString("type");

                                        switch (type1) {
                                            case "reply":
                                                SystemHelper.setTopApp(ServerActivity.this);
                                                defaultMediaPlayer();
                                                // Stored as type 2 with the sender's time as sid;
                                                // sent calls use type 1 and a local getSid stamp.
                                                // pid, from_seat and topic keep this device's
                                                // values, so the reply matches the same topic, seat,
                                                // type and meeting that getListInfo queries by.
                                                MsgEntity msgEntity = new MsgEntity();
                                                msgEntity.setPid(from_seat);
                                                msgEntity.setMsg_time(getNowTime());
                                                msgEntity.setMsg_type(MsgType.MSG_SERVICE);
                                                msgEntity.setMsg(strMsg);
                                                msgEntity.setTopic(topic);
                                                msgEntity.setFrom_name(sendName);
                                                msgEntity.setFrom_seat(from_seat);
                                                msgEntity.setMeeting_id(meeting_id);
                                                msgEntity.setSid(time);
                                                msgEntity.setOid("");
                                                msgEntity.setType(2);
                                                msgEntity.setIsRead("1");
                                                dao.addMsgInfo(msgEntity);
                                                adapter.addMsg(msgEntity);

                                                if (serviceHidden) {
                                                    num++;
                                                }
                                                setVisiblity();
                                                break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Kept so that onDestroy can dispose of the subscription.
        mCompositeDisposable.add(disposable);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_call:
                // The call button sends only while a preset is checked; after each send,
                // pendingContent stays empty until another button is chosen.
                if (!TextUtils.isEmpty(pendingContent)) {
                    sendMsg(pendingContent);
                }
                break;
            case R.id.tv_zdy:
                showPopWarn();
                break;
        }

    }

    private void showPopWarn() {
        // handleLogic wires the popup buttons before the popup is built; their handlers read
        // popWindow only when clicked, and by then the assignment below has run.
        View view = LayoutInflater.from(this).inflate(R.layout.pop_call, null);
        handleLogic(view);
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(view)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .set2SoftInputMode(true)
                .closeAct(true)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, -130);
    }

    private void handleLogic(View view) {
        EditText etMsg = view.findViewById(R.id.et_msg);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvOk = view.findViewById(R.id.tv_ok);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dissmiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes on OK even when the text is empty. Only non-empty text is sent,
                // without trimming, so text of spaces alone is still sent.
                popWindow.dissmiss();
                String s = etMsg.getText().toString();
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                String time = getNowtime();
                sendMsg(s);
            }
        });
    }


    /**
     * A 14-digit local timestamp, from year to seconds with no separators, used as the sid of sent
     * messages.
     */
    private String getSid() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = simpleDateFormat.format(new java.util.Date());
        return time;
    }

    /**
     * Time shown and stored as msg_time for both sent and received messages.
     */
    private String getNowTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = simpleDateFormat.format(new java.util.Date());
        return time;
    }

    /**
     * Local time in ISO style, with a literal T between the date and the time.
     */
    private String getNowtime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String time = simpleDateFormat.format(new java.util.Date());
        return time;
    }

    /**
     * Publishes first, then records locally. saveDataToLoc runs after the try, so a JSONException
     * while reading clientInfo skips the send, but the message is still stored and shown.
     */
    private void sendMsg(String s) {
        MqttManagerV3 manager = MqttManagerV3.getInstance();
        JSONObject strContent = new JSONObject();
        try {
            String seatNo = Config.clientInfo.getString("tid");
            String sendName = Config.clientInfo.getString("display_name");
            strContent.put("strContent", s);
            strContent.put("type", "call");
            // Joins six fields with the separator backslash, tilde, caret: sender name, seat,
            // MsgType.MSG_SERVICE, the JSON holding the text and type "call", epoch milliseconds,
            // and Config.CLIENT_IP. For name Li and seat 12, the payload begins Li\~^12\~^.
            String strMsg = sendName + "\\~^" + seatNo + "\\~^" + MsgType.MSG_SERVICE + "\\~^" + strContent.toString() + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            LogUtils.e("strMsg", "strMsg===" + strMsg);
            manager.send(strMsg, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveDataToLoc(s);
    }

    /**
     * Records a sent call as type 1, marked read, with getSid as its sid, and then resets the
     * preset choice.
     */
    private void saveDataToLoc(String s) {
        MsgEntity entity = new MsgEntity();
        entity.setPid(from_seat);
        entity.setMsg_time(getNowTime());
        entity.setMsg_type(MsgType.MSG_SERVICE);
        entity.setMsg(s);
        entity.setTopic(topic);
        entity.setFrom_name(uname);
        entity.setFrom_seat(from_seat);
        entity.setMeeting_id(meeting_id);
        entity.setSid(getSid());
        entity.setOid("");
        entity.setType(1);
        entity.setIsRead("1");
        dao.addMsgInfo(entity);
        adapter.addMsg(entity);
        // clearCheck calls the check listener with no button checked, which matches no case.
        rgCall.clearCheck();
        // Cleared by hand because the listener leaves pendingContent unchanged on clearCheck;
        // without this, a second press of the call button would send the same preset again.
        pendingContent = "";

        setVisiblity();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow enabled in initActionBar acts as the back key.
        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stays true until the list first holds an item. setVisiblity then hides the empty-state text
     * and sets this false, after which setVisiblity returns at once, so the text is not shown
     * again on this screen.
     */
    private boolean visibility = true;


    private void setVisiblity() {
        if (!visibility) {
            return;
        }
        // The count comes from the adapter rather than msgList, so items added through
        // adapter.addMsg are counted.
        if (adapter.getCount() > 0) {
            tvNull.setVisibility(View.GONE);
            visibility = false;
        } else {
            tvNull.setVisibility(View.VISIBLE);
            visibility = true;
        }
    }


    private boolean serviceHidden;
    private int num = 0;
    ScrollView scrollView;


    @Override
    protected void onDestroy() {
        // Disposing the RxBus subscription stops events from reaching this destroyed activity's
        // views and dao.
        mCompositeDisposable.clear();
        // Reset so that the flag is true only while this screen exists.
        Config.inServerActivity = false;
        super.onDestroy();
    }

    /**
     * Plays the device's default notification sound once; getRingtone returns null when no sound
     * is available, and then nothing plays.
     */
    public void defaultMediaPlayer() throws Exception {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, notification);
        if (r != null) {
            r.play();
        }

    }

    /**
     * Maps preset codes 1 to 6 to request texts: plain water, a microphone, a pen, tea, blank
     * paper, and calling staff. Any other code gives null, which onClick treats as nothing to
     * send.
     */
    private String getServiceContent(int current) {
        String msg = null;
        switch (current) {
            case 1:
                msg = "请给我一杯白开水";
                break;
            case 2:
                msg = "请给我一个麦克风";
                break;
            case 3:
                msg = "请给我一支笔";
                break;
            case 4:
                msg = "请给我一杯茶水";
                break;
            case 5:
                msg = "请给我一些白纸";
                break;
            case 6:
                msg = "请帮我呼叫工作人员";
                break;


        }
        return msg;
    }
}

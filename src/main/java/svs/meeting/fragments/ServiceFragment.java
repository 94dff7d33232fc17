/*
 * Lets a meeting participant request service, either by picking a preset request with a radio
 * button and pressing call, or by typing free text in a popup. Each request is published through
 * MqttManagerV3 as one delimited string, then saved to the local database and appended to the
 * list. Replies arrive over RxBus as MQTT events; those of the service type that are marked reply
 * and not sent under this user's display name are saved and listed too. While the fragment is
 * hidden, replies are counted and the count is reported to the host activity. The selected preset
 * text is held in serviceContent between the radio choice and the call press.
 */
package svs.meeting.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import svs.meeting.util.StatusBarHelper;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

public class ServiceFragment extends Fragment implements View.OnClickListener {
    RadioGroup rgCall;
    TextView tvZdy;
    Button btnCall;
    ListView mListView;
    TextView tvNull;
    ScrollView scrollView;

    RadioButton rbBks;
    RadioButton rbMkf;
    RadioButton rbBi;
    RadioButton rbCs;
    RadioButton rbBz;
    RadioButton rbGzry;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Read from Config.CLIENT_IP when the fragment is constructed and used as the topic key for
     * saving and querying messages, so later changes to Config.CLIENT_IP do not reach it.
     */
    private String topic = Config.CLIENT_IP;
    private DBDao dao;
    private String from_seat;
    private String meeting_id;
    private String uname;
    CallServiceAdapter adapter;
    List<MsgEntity> msgList = new ArrayList<>();
    private CustomPopWindow popWindow;
    private String serviceContent;//缓存服务内容
    /**
     * Mirrors the last onHiddenChanged value; replies are counted only while it is true.
     */
    private boolean serviceHidden;
    onServerNumChangeLister numChangeLister;
    /**
     * Replies received while hidden; reset to 0 each time the fragment is shown.
     */
    private int num = 0;
    /**
     * Implemented by the host activity to show the unread reply count; it receives 0 whenever the
     * fragment becomes visible.
     */
    public interface onServerNumChangeLister {
        void onServerNumChange(int num);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarHelper.translucent(getActivity(), Color.TRANSPARENT);
        StatusBarHelper.setStatusBarLightMode(getActivity());
        return inflater.inflate(R.layout.fragment_service, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDate(view);
    }

    /**
     * Reads this device's tid, then the meeting id, then the display name; if one getString
     * throws, the catch leaves it and the later ones null. Order matters after the view lookups:
     * initDatas needs dao and these ids to load history, and initRxbus must follow initDatas
     * because its handler calls adapter.addMsg.
     */
    protected void initDate(View view) {
        dao = new DBDaoImpl(getContext());
        //得到设备自己的ID
        try {
            from_seat = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
            uname = Config.clientInfo.getString("display_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        rgCall = view.findViewById(R.id.rg_call);
        tvZdy = view.findViewById(R.id.tv_zdy);
        tvNull = view.findViewById(R.id.tv_null);
        btnCall = view.findViewById(R.id.btn_call);
        mListView = view.findViewById(R.id.listview);
        scrollView = view.findViewById(R.id.scrollView);

        rbBks = view.findViewById(R.id.rb_bks);
        rbMkf = view.findViewById(R.id.rb_mkf);
        rbBi = view.findViewById(R.id.rb_bi);
        rbCs = view.findViewById(R.id.rb_cs);
        rbBz = view.findViewById(R.id.rb_bz);
        rbGzry = view.findViewById(R.id.rb_gzry);

        btnCall.setOnClickListener(this);
        tvZdy.setOnClickListener(this);
        initViews();
        initDatas();
        initRxbus();


    }

    /**
     * Listens on the app-wide RxBus with delivery on the main thread, so the handler can write to
     * the adapter and views directly. The subscription is kept in mCompositeDisposable and cleared
     * in onDestroy.
     */
    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        Disposable mDisposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof EventEntity) {
                            EventEntity eventEntity = (EventEntity) o;
                            String type = eventEntity.type;
                            String value = eventEntity.value;
                            switch (type) {
                                case "MQTT_MSG":
                                    EventEntity.MQEntity mqEntity = eventEntity.getMqEntity();
                                    //判断消息类型
                                    if (MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                        // Only service-type messages get here. Their content is
                                        // JSON with uname, seat_no, time, ip and content, where
                                        // content is itself a JSON string holding strContent and
                                        // type. Messages whose uname equals this user's display
                                        // name are dropped, so messages sent under this user's
                                        // name are not listed.
                                        try {
                                            String own_name = Config.clientInfo.getString("display_name");
                                            String content = mqEntity.getContent();
                                            JSONObject contentObj = new JSONObject(content);
                                            String from_name = contentObj.getString("uname");
                                            if (own_name.equals(from_name)) {
                                                return;
                                            }
                                            // seat_no and ip are read only to check they exist; a
                                            // missing key throws and the catch drops the whole
                                            // message.
                                            contentObj.getString("seat_no");
                                            String time = contentObj.getString("time");
                                            contentObj.getString("ip");
                                            String ctt = contentObj.getString("content");
                                            JSONObject ctt_obj = new JSONObject(ctt);
                                            String msg = ctt_obj.getString("strContent");
                                            String type1 = ctt_obj.getString("type");//只收reply消息
                                            if (type1.equals("reply")) {
                                                MsgEntity entity = new MsgEntity();
                                                // The reply is filed under this device's tid as pid
                                                // and from_seat, with the sender's time as sid, so
                                                // it carries the same topic, tid, type and meeting
                                                // id that getListInfo queries by; type 2 marks a
                                                // received reply, against 1 for a sent request.
                                                entity.setPid(from_seat);
                                                entity.setMsg_time(getNowTime());//得到一个时间串 yyyy-mm-dd hh:mm:ss
                                                entity.setMsg_type(MsgType.MSG_SERVICE);//消息类型
                                                entity.setMsg(msg);
                                                entity.setTopic(topic);
                                                entity.setFrom_name(from_name);
                                                entity.setFrom_seat(from_seat);
                                                entity.setMeeting_id(meeting_id);
                                                entity.setSid(time);
                                                entity.setOid("");//无 todo oid
                                                entity.setType(2);
                                                dao.addMsgInfo(entity);

                                                adapter.addMsg(entity);

                                                //数量变化
                                                if (serviceHidden) {
                                                    // num only grows while hidden, and the listener is
                                                    // told on every reply, so while visible it keeps
                                                    // receiving 0.
                                                    num++;
                                                }
                                                if (numChangeLister != null) {
                                                    numChangeLister.onServerNumChange(num);
                                                }
                                                setVisiblity();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                });
        mCompositeDisposable.add(mDisposable);
    }

    private void initViews() {
        rgCall.setOnCheckedChangeListener((group, checkedId) -> {

            // The preset last checked fills serviceContent. The clearCheck in saveDataToLoc fires
            // this listener with -1, which changes nothing.
            if (checkedId != View.NO_ID){
                // Each preset button maps to a code for getServiceContent: bks 1, mkf 2, bi 3, cs
                // 4, bz 5, gzry 6; for example, checking rb_mkf stores the microphone request
                // text.
                switch (checkedId) {
                    case R.id.rb_bi:
                        serviceContent = getServiceContent(3);
                        break;
                    case R.id.rb_bks:
                        serviceContent = getServiceContent(1);
                        break;
                    case R.id.rb_bz:
                        serviceContent = getServiceContent(5);
                        break;
                    case R.id.rb_cs:
                        serviceContent = getServiceContent(4);
                        break;
                    case R.id.rb_gzry:
                        serviceContent = getServiceContent(6);
                        break;
                    case R.id.rb_mkf:
                        serviceContent = getServiceContent(2);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initDatas() {
        adapter = new CallServiceAdapter(msgList, getContext());
        mListView.setAdapter(adapter);
        //得到listView 的数据
        getListInfo();


    }

    /**
     * Reloads history from the database by topic, this device's tid, the service type and the
     * meeting id. A failed query is ignored and leaves the list empty. The rows are reversed
     * before display, so they show in the opposite order to the one the DAO returns.
     */
    private void getListInfo() {
        msgList.clear();
        List<MsgEntity> list = new ArrayList<MsgEntity>();
        try {
            list = dao.findMsgById(topic, from_seat, MsgType.MSG_SERVICE, meeting_id);
        } catch (Exception e) {
        }
        if (list != null && list.size() > 0) {
            msgList.addAll(list);
            Collections.reverse(msgList);
            adapter.setList(msgList);
        }
        setVisiblity();
    }

    /**
     * Toggles the empty-list text only while visibility is true. The first time the adapter has
     * rows, the text is hidden and the flag goes false; every later call returns at once, so the
     * text is not shown again for this fragment instance.
     */
    private void setVisiblity() {
        if (!visibility) {
            return;
        }
        if (adapter.getCount() > 0) {
            tvNull.setVisibility(View.GONE);
            visibility = false;
        } else {
            tvNull.setVisibility(View.VISIBLE);
            visibility = true;
        }
    }

    private boolean visibility = true;

    /**
     * Opens the free-text popup centered on the window and shifted up by 130, with the background
     * dimmed. handleLogic wires the buttons before popWindow is assigned, which works because
     * those clicks can only come after the builder chain has returned.
     */
    private void showPopWarn() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_call, null);
        handleLogic(contentView);
        popWindow = new CustomPopWindow.PopupWindowBuilder(getContext())
                .setView(contentView)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .set2SoftInputMode(true)
                .closeAct(true)
                .create()
                .showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, -130);
    }

    private void handleLogic(View view) {
        EditText etMsg = view.findViewById(R.id.et_msg);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_ok = view.findViewById(R.id.tv_ok);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dissmiss();
            }
        });

        // The popup closes before the text is checked; empty input sends and saves nothing.
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dissmiss();
                String content = etMsg.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                getNowtime();
                sendMsg(content);
            }
        });
    }

    /**
     * Asks for confirmation with the given tips text; OK sends serviceType as the request content,
     * and cancel only closes.
     */
    private void showDialogView(String serviceType, String tips) {

        TipsDialogFragment dialog = TipsDialogFragment.getInstance(tips);
        dialog.show(getActivity().getSupportFragmentManager(), "tips");
        dialog.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                sendMsg(serviceType);
                dialog.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Publishes one string of six fields joined by the literal separator \~^: display name, tid,
     * service type, a JSON object with strContent and type "call", epoch milliseconds, and client
     * IP. If tid or display_name is missing, nothing is published, yet saveDataToLoc still runs,
     * so the request is listed locally either way.
     */
    private void sendMsg(String content) {
        MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
        String sendmsg = "";
        JSONObject cont = new JSONObject();
        try {
            String tid = Config.clientInfo.getString("tid");
            String from_name = Config.clientInfo.getString("display_name");
            cont.put("strContent", content);
            cont.put("type", "call");

            sendmsg = from_name + "\\~^" + tid + "\\~^" + MsgType.MSG_SERVICE + "\\~^" + cont.toString() + "\\~^" +
                    new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            LogUtils.e("strMsg", "strMsg===" + sendmsg);
            mqttManagerV3.send(sendmsg, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // sendmsg 之后请将其保存进 数据库
        saveDataToLoc(content);

    }

    /**
     * Stores the sent request as type 1 with a timestamp sid and appends it to the list. It then
     * clears the radio group and serviceContent, so pressing call again sends nothing until a
     * preset is chosen again.
     */
    private void saveDataToLoc(String content) {
        //保存当前
        MsgEntity entity = new MsgEntity();
        entity.setPid(from_seat);
        entity.setMsg_time(getNowTime());//得到一个时间串 yyyy-mm-dd hh:mm:ss
        entity.setMsg_type(MsgType.MSG_SERVICE);//消息类型
        entity.setMsg(content);
        entity.setTopic(topic);
        entity.setFrom_name(uname);
        entity.setFrom_seat(from_seat);
        entity.setMeeting_id(meeting_id);
        entity.setSid(getSid());
        entity.setOid("");//无 todo oid
        entity.setType(1);//本人发的消息为1
        dao.addMsgInfo(entity);
        adapter.addMsg(entity);
        rgCall.clearCheck();
        serviceContent = "";
        setVisiblity();
    }

    /**
     * Compact timestamp, year through second with no separators (14 digits), used as the sid of
     * sent requests.
     */
    private String getSid() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(new Date());
    }

    /**
     * Display time of each saved message, to the second.
     */
    private String getNowTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date());
    }

    private String getNowtime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return dateFormat.format(new Date());
    }


    /**
     * Ends the RxBus subscription so no reply handler runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCompositeDisposable.clear();

    }

    /**
     * The call button sends only when a preset has been picked; serviceContent is empty again
     * after each send.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_call:

                if (!TextUtils.isEmpty(serviceContent)){
                    sendMsg(serviceContent);
                }

                break;
            case R.id.tv_zdy:
                //弹出框输入内容
                showPopWarn();

                break;

        }

    }

    /**
     * The host activity must implement onServerNumChangeLister, otherwise the cast throws
     * ClassCastException while attaching.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
            numChangeLister = (onServerNumChangeLister )context;

    }

    /**
     * Showing the fragment clears the unread count and reports 0; hiding only sets serviceHidden,
     * so later replies are counted.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.serviceHidden = hidden;
        if (!hidden){
            num = 0;
            if (numChangeLister!=null){
                numChangeLister.onServerNumChange(num);
            }
        }
    }

    /**
     * Returns the preset request text for codes 1 to 6 and null for any other code, which the call
     * button treats as nothing to send.
     */
    private String getServiceContent(int type){
        String content = null;
        switch (type){
            case  1:
                content = "请给我一杯白开水";
                break;
            case  2:
                content = "请给我一个麦克风";
                break;
            case  3:
                content = "请给我一支笔";
                break;
            case  4:
                content = "请给我一杯茶水";
                break;
            case  5:
                content = "请给我一些白纸";
                break;
            case  6:
                content = "请帮我呼叫工作人员";
                break;
        }
        return content;
    }
}

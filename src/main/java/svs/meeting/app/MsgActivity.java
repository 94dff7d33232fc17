/*
 * Runs the in-meeting chat screen. It loads the meeting's other logged-in clients from a server
 * query into a contact list headed by a pinned broadcast entry, shows the stored conversation for
 * the selected contact, and stores outgoing messages locally before publishing them over MQTT.
 * Incoming chat messages arrive through an RxBus subscription. Each one is written to the local
 * database with a read or unread flag, bumps unread counters, and is appended to the visible chat
 * when it belongs to it. Selection state is shared through mFriend, tempPosition and topic: every
 * selection path sets these, clears unread rows in the database and then calls initViews, which
 * builds a fresh chat adapter and reloads messages after the next layout pass.
 */
package svs.meeting.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.promeg.pinyinhelper.Pinyin;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.adapter.ChatAdapter;
import svs.meeting.adapter.Contact2Adapter;
import svs.meeting.adapter.OnRecyclerViewListener;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.Friend;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.data.User;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.SharePreferenceUtil;
import svs.meeting.util.StringUtils;

public class MsgActivity extends BaseActivity {
    /**
     * Holds the RxBus subscription created in initRxbus; onDestroy clears it so events stop
     * reaching this activity once it is gone.
     */
    private CompositeDisposable mCompositeDisposable;
    private RecyclerView rvName;
    private RecyclerView rcView;
    private EditText editMsg;
    private TextView tvVoiceTips;
    private RelativeLayout layoutRecord;
    private ImageView ivRecord;
    private ChatAdapter mChatAdapter;
    private LinearLayout ll_chat;
    private Contact2Adapter contact2Adapter;
    /**
     * The same list object is handed to contact2Adapter, so changing it and calling
     * notifyDataSetChanged updates the screen. After a successful load, index 0 is the broadcast
     * entry and the rest are the other clients.
     */
    private List<Friend> mFriendList = new ArrayList<>();
    /**
     * This client's tid. It is used as the pid of every stored message and to drop echoes of this
     * client's own messages.
     */
    private String seat_no;
    private String meeting_id;
    /**
     * Set to "all" while the broadcast entry is selected, otherwise to the selected contact's
     * ip_addr. It is also the MQTT target and the "type" field of outgoing payloads.
     */
    private String topic = "all";
    List<MsgEntity> msgList = new ArrayList<MsgEntity>();
    /**
     * Seat number of the selected contact, or "" for the broadcast entry. It is stored on outgoing
     * messages and keys the private history lookup.
     */
    private String from_seat;
    private String uname;
    private Button btnChatSend;
    /**
     * Currently selected contact. query sets it to null while contacts reload, and the
     * incoming-message handler checks for that.
     */
    Friend mFriend;
    private Toolbar mToolbar;
    /**
     * Adapter position of the selection; both click paths ignore a click on the position that is
     * already selected.
     */
    private int tempPosition = 0;
    protected LinearLayoutManager layoutManager;
    private DBDao dao;
    /**
     * Stays true until the first sort. That sort loads last-message times from the database, and
     * getBundleFriend applies the intent's contact only while this is true.
     */
    private boolean isFirst = true;
    private SharePreferenceUtil preferenceUtil;
    private TextView tv_right_title;
    /**
     * When true, the counts of the open conversation are left as they were incremented when a
     * message for it arrives; when false they are reset to zero. Nothing shown ever sets it.
     */
    private boolean msgHidden;//是否看过了最新消息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_msg);
        // Needs setContentView to have run first, because it looks up the toolbar in that layout.
        initActionBar();
        // Set to false while this screen exists; onDestroy sets it back to true.
        Config.inMainActivity = false;
        // initDate binds the views, creates dao and starts the contact query through getBundle;
        // preferenceUtil is only needed by the lines below.
        initDate();
        preferenceUtil = SharePreferenceUtil.getInstance(this);

        tv_right_title = findViewById(R.id.tv_right_title);
        tv_right_title.setText("投诉");
        long time = System.currentTimeMillis();

        // Shows the right-hand toolbar action only when the time stored in preferences is less
        // than 86,400,000 ms (24 hours) old. For example, a stored time 3 hours old keeps it
        // visible, and one 25 hours old hides it.
        if (time - preferenceUtil.getTime() < 86400000) {
            tv_right_title.setVisibility(View.VISIBLE);
        } else {
            tv_right_title.setVisibility(View.GONE);
        }
        // Opens a fixed page in whichever app handles ACTION_VIEW for that URI.
        tv_right_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.meeting-host.example/message");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

    }

    /**
     * Sets the toolbar title and tints it tomato when meetingInfo's flatTheme contains "red". A
     * missing key counts as empty, and a JSONException is only logged, so the action bar is still
     * installed.
     */
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("即时交流");
        String flatTheme;
        try {
            if (Config.meetingInfo.has("flatTheme"))
                flatTheme = Config.meetingInfo.getString("flatTheme");
            else
                flatTheme = "";
            if (StringUtils.isNotEmpty(flatTheme)) {
                if (flatTheme.contains("red")) {
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registers the toolbar as the action bar; the home-as-up arrow then reaches
        // onOptionsItemSelected, which calls onBackPressed.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * 初始化数据
     */
    protected void initDate() {
        // A failure here is only logged. Fields read before the failing call keep their values,
        // and the later ones stay null.
        try {
            seat_no = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
            uname = Config.clientInfo.getString("display_name");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ll_chat = findViewById(R.id.ll_chat);
        rvName = findViewById(R.id.rv_name);
        rcView = findViewById(R.id.rc_view);
        ivRecord = findViewById(R.id.iv_record);
        tvVoiceTips = findViewById(R.id.tv_voice_tips);
        layoutRecord = findViewById(R.id.layout_record);
        editMsg = findViewById(R.id.edit_msg);
        btnChatSend = findViewById(R.id.btn_chat_send);

        btnChatSend.setOnClickListener((view) -> {
            sendMessage();
        });
        dao = new DBDaoImpl(this);
        // Must run after dao is created, because the contact click handler and the initViews chain
        // use it.
        getBundle();
    }

    /**
     * Shows the typed text in the chat at once, then stores and publishes it through
     * saveDataToLoc. Whitespace-only input is ignored, but the text is kept exactly as typed. The
     * shown entity and the stored one are built separately, each with its own timestamp.
     */
    private void sendMessage() {
        String s = editMsg.getText().toString();
        if (TextUtils.isEmpty(s.trim()))
            return;
        //通过MQTT发送消息
        MsgEntity msgEntity = new MsgEntity();
        msgEntity.setMsg(s);
        msgEntity.setType(1);
        msgEntity.setFrom_seat(from_seat);
        msgEntity.setMsg_time(new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss").format(new Date()));
        // mChatAdapter and layoutManager are created by initSwipeLayout, so sending relies on a
        // contact selection having gone through initViews.
        mChatAdapter.addMessage(msgEntity);
        saveDataToLoc(s);
        editMsg.setText("");
        scrollToBottom();
    }

    /**
     * Wires the contact list to mFriendList, starts the asynchronous contact load with query(0),
     * and subscribes to RxBus events.
     */
    protected void getBundle() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvName.setLayoutManager(manager);
        contact2Adapter = new Contact2Adapter(this, R.layout.item_contact, mFriendList);
        rvName.setAdapter(contact2Adapter);
        contact2Adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Clicking the entry that is already selected does nothing. Otherwise every entry
                // is deselected, the new position is recorded, and topic is derived from ip_addr:
                // an empty ip, as on the broadcast entry, gives "all", and any other ip becomes
                // the topic itself.
                if (position != tempPosition) {
                    for (int i = 0; i < mFriendList.size(); i++) {
                        mFriendList.get(i).setSelect(false);
                    }
                    tempPosition = position;
                    mFriend = contact2Adapter.getItem(tempPosition);
                    topic = TextUtils.isEmpty(mFriend.getIp_addr()) ? "all" : mFriend.getIp_addr();
                    // initViews clears the same unread rows again after this call.
                    dao.clearUnread(seat_no, topic, meeting_id, mFriend.getSeat_no());
                    initViews();
                }
            }
        });
        query(0);
        initRxbus();
    }


    /**
     * Marks the selected entry, zeroes its unread count, re-sorts the list, sets from_seat and
     * clears unread rows. It then builds a new chat adapter and re-wires the input field.
     */
    private void initViews() {
        if (mFriend == null) return;
        // The broadcast entry has an empty ip_addr, so this branch selects index 0. Other contacts
        // are found with equals against mFriend.
        if (TextUtils.isEmpty(mFriend.getIp_addr()) && mFriend.getIp_addr().equals("")) {
            mFriendList.get(0).setSelect(true);
            mFriendList.get(0).setNum(0);
        } else {
            for (int i = 0; i < mFriendList.size(); i++) {
                Friend tempFriend = mFriendList.get(i);
                if (tempFriend.equals(mFriend)) {
                    tempFriend.setSelect(true);
                    tempFriend.setNum(0);//显示数字归零
                }
            }
        }
        sort();
        // The broadcast entry never gets a seat_no, so from_seat becomes "" for it.
        from_seat = mFriend.getSeat_no();
        if (TextUtils.isEmpty(from_seat))
            from_seat = "";
        /**
         * 将当前的消息记录已读
         */
        dao.clearUnread(seat_no, topic, meeting_id, mFriend.getSeat_no());
        // A new ChatAdapter is created on each selection, so the previous conversation is replaced
        // rather than merged.
        initSwipeLayout();
        initBottomView();
    }

    /**
     * Creates the layout manager and adapter for the chat history; scrollToBottom and
     * queryMessages depend on both.
     */
    private void initSwipeLayout() {
        layoutManager = new LinearLayoutManager(this);
        rcView.setLayoutManager(layoutManager);
        mChatAdapter = new ChatAdapter(this);
        rcView.setAdapter(mChatAdapter);
        // Defers the database load until the next global layout of ll_chat. The listener removes
        // itself first, so it fires once per initSwipeLayout call.
        ll_chat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ll_chat.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                queryMessages(null);
            }
        });

        mChatAdapter.setOnRecyclerViewListener(new OnRecyclerViewListener() {
            @Override
            public void onItemClick(int position) {
                // Only while the broadcast conversation is shown does tapping a message switch to
                // its sender's private chat.
                if (!"所有人".equals(mFriend.getUname())) return;
                MsgEntity mChatMessage = mChatAdapter.getItem(position);
                setFriendSelected(mChatMessage);
            }

            @Override
            public boolean onItemLongClick(int position) {
                // Consumes long clicks without any other action.
                return true;
            }

        });
    }

    private void initBottomView() {
        // Any press or release on the input scrolls to the last message. Returning false leaves
        // normal EditText touch handling, such as focus and cursor placement, in place.
        editMsg.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                    || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                scrollToBottom();
            }
            return false;
        });
        editMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME send action hides the keyboard and sends. Other actions return false, so
                // their default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(v.getContext().INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);   //强制隐藏键盘
                    }
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        editMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                scrollToBottom();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The send button is visible while any text is present, even whitespace;
                // sendMessage itself ignores whitespace-only text.
                if (!TextUtils.isEmpty(charSequence)) {
                    btnChatSend.setVisibility(View.VISIBLE);
                } else {
                    btnChatSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }


    /**
     * 初始化消息记录
     */
    public void queryMessages(String msgFilter) {
        // Refills msgList and adds it to the current adapter. Broadcast history is looked up by
        // pid and topic "all", and private history by own seat, own IP and from_seat. With 12
        // stored messages it scrolls to position 11 with zero offset.
        msgList.clear();
        if (topic.equals("all")) {
            List<MsgEntity> list = dao.findMsgByPId(seat_no, topic, MsgType.MSG_CHAT, meeting_id);
            LogUtils.e("listsize", "size==" + list.size());
            if (list != null && list.size() > 0) {
                msgList.addAll(list);
                mChatAdapter.addMessages(msgList);
                layoutManager.scrollToPositionWithOffset(list.size() - 1, 0);
            }

        } else {
            // Private history is keyed by this client's IP and the contact's seat, matching how
            // saveDataToLoc stores outgoing private messages.
            List<MsgEntity> list = dao.findMsgByDId(seat_no, Config.CLIENT_IP, from_seat, MsgType.MSG_CHAT, meeting_id);
            if (list != null && list.size() > 0) {
                msgList.addAll(list);
                mChatAdapter.addMessages(msgList);
                layoutManager.scrollToPositionWithOffset(list.size() - 1, 0);
            }

        }
    }

    /**
     * Aligns the last adapter item with the top of the viewport; for 5 items that is position 4.
     */
    private void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(mChatAdapter.getItemCount() - 1, 0);
    }


    /**
     * Resets the selection before the asynchronous load. Until the result arrives, mFriend is
     * null, so incoming messages are stored but not shown. A _type of 0 makes the loader apply the
     * intent's contact afterwards.
     */
    private void query(final int _type) {

        tempPosition = 0;
        mFriend = null;
        mFriendList.clear();
        getSignInfo(_type);
    }

    private void getSignInfo(int _type) {
        try {
            // Selects the logins of this meeting whose login_type is not '02'; the meeting id is
            // appended to the query text as is.
            String ql = "select * from logins where login_type<>'02' and meeting_id=" + Config.meetingInfo.getString("id");
            Map<String, String> para = Config.getParameters();
            para.put("type", "hql");
            para.put("ql", ql);
            // The request runs on the io scheduler, and the callback runs on the main thread,
            // where the list and adapters may be changed.
            RequestManager.getInstance().mServiceStore
                    .do_query(para)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    // ResultObserver 是我们创建的子类
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("getSignInfo onSuccess", result);
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject res;
                                try {
                                    res = new JSONObject(result);
                                    // Only a response with success true changes anything;
                                    // otherwise the list stays as query left it.
                                    if (res.getBoolean("success")) {
                                        // Clears again so the rows replace the list contents
                                        // instead of being appended to them.
                                        mFriendList.clear();

                                        JSONArray rows = new JSONArray(res.getString("rows"));
                                        for (int i = 0; i < rows.length(); i++) {
                                            JSONObject r = rows.getJSONObject(i);
                                            Friend friend = new Friend();
                                            // 过滤本机ip
                                            String ip_addr = r.getString("ip_addr");
                                            // Leaves this device's own login out of the contacts
                                            // by comparing its ip_addr with Config.CLIENT_IP.
                                            if (Config.CLIENT_IP.equals(ip_addr))
                                                continue;
                                            friend.setId(r.getString("id"));
                                            friend.setIp_addr(ip_addr);

                                            friend.setLogin_type(r.getString("login_type"));
                                            friend.setMeeting_id(r.getString("meeting_id"));
                                            friend.setSeat_no(r.getString("seat_no"));
                                            friend.setUname(r.getString("uname"));
                                            friend.setSelect(false);

                                            User friendUserinfo = new User();
                                            friendUserinfo.setUsername(r.getString("uname"));
                                            friend.setFriendUser(friendUserinfo);

                                            // The index letter is the first letter of the pinyin
                                            // of uname's first character, upper-cased.
                                            String pinYin = Pinyin.toPinyin(r.getString("uname").charAt(0)).substring(0, 1).toUpperCase();
                                            friend.setPinyin(pinYin);
                                            mFriendList.add(friend);
                                        }

                                        // The broadcast entry has an empty ip_addr and no seat_no;
                                        // it is inserted at index 0 ahead of all contacts.
                                        Friend friend = new Friend();
                                        friend.setUname("所有人");
                                        User mAllUser = new User();
                                        mAllUser.setUsername("所有人");
                                        friend.setFriendUser(mAllUser);
                                        friend.setPinyin(Pinyin.toPinyin("所有人".charAt(0)).substring(0, 1).toUpperCase());
                                        friend.setSelect(false);
                                        friend.setIp_addr("");
                                        mFriendList.add(0, friend);
                                        contact2Adapter.setNewData(mFriendList);
                                        // query reset mFriend to null, so this defaults the
                                        // selection to position 0, the broadcast entry, with topic
                                        // "all".
                                        if (mFriend == null) {
                                            mFriend = contact2Adapter.getItem(tempPosition);
                                            topic = TextUtils.isEmpty(mFriend.getIp_addr()) ? "all" : mFriend.getIp_addr();
                                        }
                                        // getBundleFriend may replace that default with the
                                        // intent's contact and always ends in initViews.
                                        if (_type == 0)
                                            getBundleFriend();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Errors are only logged; the list stays empty and mFriend stays null.
                        @Override
                        public void onError(String errorMessage) {
                            LogUtils.e("doQuery onError", errorMessage);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the outgoing message with the selected contact's seat in from_seat. Topic is "all"
     * for broadcast, or this client's own IP for a private message, which is what the private
     * history lookup expects. The read flag is "1" and the type is 1. It updates the contact's
     * last time, then publishes the message.
     */
    private void saveDataToLoc(String msg) {
        String msg_time = getNowTime();
        MsgEntity msgEntity = new MsgEntity();
        msgEntity.setPid(seat_no);
        msgEntity.setMsg_time(msg_time);

        msgEntity.setMsg_type(MsgType.MSG_CHAT);
        msgEntity.setMsg(msg);
        msgEntity.setTopic(topic.equals("all") ? "all" : Config.CLIENT_IP);
        msgEntity.setFrom_name(uname);
        msgEntity.setFrom_seat(from_seat);
        msgEntity.setMeeting_id(meeting_id);
        msgEntity.setSid(getSid());
        msgEntity.setOid("");
        msgEntity.setType(1);
        msgEntity.setIsRead("1");
        dao.addMsgInfo(msgEntity);
        // Only the selected entry's time changes here; no re-sort happens until the next sort
        // call.
        mFriend.setLastTime(msg_time);
        LogUtils.e("123123123------------2", msgEntity.toString());
        sendInfo(msgEntity);

    }


    /**
     * A 14-digit timestamp with one-second resolution, so two messages sent within the same second
     * get the same sid.
     */
    private String getSid() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(new Date());
    }

    private String getNowTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }

    /**
     * Current time plus 10,000 ms, used by updateLastTime for the broadcast entry.
     */
    private String getTimeTenSecondsAhead() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date(System.currentTimeMillis() + 10000l));
    }

    /**
     * 用MQTT发送消息
     */
    private void sendInfo(MsgEntity msg) {
        // Builds the payload as uname, seat_no, MSG_CHAT, a JSON object with type and strContent,
        // a fresh sid and the client IP, joined with the literal separator backslash-tilde-caret.
        // It publishes to "" for broadcast, or to the contact's ip otherwise. The sid is generated
        // again here, so it can differ from the stored one if a second boundary passes.
        MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
        JSONObject content = new JSONObject();
        try {
            content.put("type", topic);
            content.put("strContent", msg.getMsg());
            String s = uname + "\\~^" + seat_no + "\\~^" + MsgType.MSG_CHAT + "\\~^" + content.toString() + "\\~^" + getSid() + "\\~^" + Config.CLIENT_IP;
            mqttManager.send(s, topic.equals("all") ? "" : topic);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Events are handled on the main thread. "refresh_contact" reloads the contacts, and
     * "MQTT_MSG" events of type MSG_CHAT are parsed, stored and possibly shown.
     */
    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        Disposable disposable = RxBus.getInstance()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event1) throws Exception {
                        if (event1 instanceof EventEntity) {
                            EventEntity event = (EventEntity) event1;
                            EventEntity.MQEntity eventEntity;
                            String type = event.type;
                            String value = event.value;

                            if (type.equals("refresh_contact")) {
                                query(0);
                            } else if (type.equals("MQTT_MSG")) {
                                eventEntity = event.getMqEntity();
                                if (MsgType.MSG_CHAT.equals(eventEntity.getMsgType())) {
                                    String uname = Config.clientInfo.getString("display_name");
                                    String content = eventEntity.getContent();
                                    // This local topic shadows the field; below it is the MQTT
                                    // topic the message arrived on, compared with "svs/all", not
                                    // the selected contact.
                                    String topic = eventEntity.getTopic();
                                    /*
                                     * 发送信息格式
                                     * | display_name | seat_no | msgType | content | ts | Config.CLIENT_IP
                                     */
                                    JSONObject msg = new JSONObject(content);
                                    String from_name = msg.getString("uname");
                                    String from_seat = msg.getString("seat_no");
                                    // Messages from this client's own seat are dropped before
                                    // anything is stored.
                                    if (seat_no.equals(from_seat)) {
                                        return;
                                    }

                                    String sid = msg.getString("time");
                                    String ip = msg.getString("ip");
                                    String content2 = msg.getString("content");
                                    JSONObject cont = new JSONObject(content2);
                                    String strContent = cont.getString("strContent");
                                    String type1 = cont.getString("type");

                                    MsgEntity msgEntity = new MsgEntity();
                                    msgEntity.setPid(seat_no);
                                    msgEntity.setMsg_time(getNowTime());
                                    msgEntity.setMsg_type(MsgType.MSG_CHAT);
                                    // Carriage returns become newlines before display and storage.
                                    msgEntity.setMsg(strContent.replaceAll("\r", "\n"));
                                    msgEntity.setTopic(type1);
                                    msgEntity.setFrom_name(from_name);
                                    msgEntity.setFrom_seat(from_seat);
                                    // Marks the message read only when its conversation is open.
                                    // For example, a private message from seat 12 arriving while
                                    // the broadcast entry is selected is stored with "0".
                                    if (mFriend != null && type1.equals("all") && mFriend.getUname().equals("所有人")) {
                                        /**
                                         * 当前是全体消息，并且所有页面正处于全体消息页面，未读为0
                                         */
                                        msgEntity.setIsRead("1");
                                    } else if (!type1.equals("all") && (mFriend != null && from_seat.equals(mFriend.getSeat_no()))) {
                                        /**
                                         * 当前为私聊消息，并且页面处于该私聊位，未读消息为0
                                         */
                                        msgEntity.setIsRead("1");
                                    } else {
                                        msgEntity.setIsRead("0");
                                    }
                                    msgEntity.setMeeting_id(meeting_id);
                                    msgEntity.setSid(sid);
                                    msgEntity.setOid("");
                                    // Type 2 marks incoming messages; outgoing ones use 1.
                                    msgEntity.setType(2);
                                    dao.addMsgInfo(msgEntity);
                                    if (mFriend == null) {
                                        // the contacts are loading again (refresh_contact); the chat reads it from the database then
                                        return;
                                    }
                                    // The unread count of the broadcast entry or of the sender's
                                    // entry is raised before the code checks whether the message
                                    // is on screen; the branches below may reset it.
                                    if (type1.equals("all")) {
                                        Friend mAllFriend = mFriendList.get(0);
                                        mAllFriend.setNum(mAllFriend.getNum() + 1);
                                    } else {
                                        for (int i = 1; i < mFriendList.size(); i++) {
                                            if (mFriendList.get(i).getSeat_no().equals(from_seat)) {
                                                Friend mFriend1 = mFriendList.get(i);
                                                mFriend1.setNum(mFriend1.getNum() + 1);
                                            }
                                        }
                                    }

                                    // The message goes into the open chat either when it arrived
                                    // on "svs/all" while the broadcast entry is selected, or when
                                    // the sender's ip equals the selected contact's ip on another
                                    // topic.
                                    if (topic.equals("svs/all") && TextUtils.isEmpty(mFriend.getIp_addr())) {
                                        //刷新消息
                                        mChatAdapter.addMessage(msgEntity);
                                        // With msgHidden set, these calls write back the same
                                        // values, leaving the raised counts in place.
                                        if (msgHidden) {
                                            mFriend.setNum(mFriend.getNum());
                                            Friend mAllFriend = mFriendList.get(0);
                                            mAllFriend.setNum(mAllFriend.getNum());
                                        } else {
                                            // mFriend is the same object as index 0 here, because
                                            // its ip_addr is empty.
                                            mFriend.setNum(0);
                                            Friend mAllFriend = mFriendList.get(0);
                                            mAllFriend.setNum(0);
                                        }
                                    } else if (ip.equals(mFriend.getIp_addr()) && !topic.equals("svs/all")) {
                                        mChatAdapter.addMessage(msgEntity);
                                        if (msgHidden) {
                                            mFriend.setNum(mFriend.getNum());
                                            for (int i = 1; i < mFriendList.size(); i++) {
                                                if (mFriendList.get(i).getSeat_no().equals(from_seat)) {
                                                    Friend mFriend1 = mFriendList.get(i);
                                                    mFriend1.setNum(mFriend1.getNum());
                                                }
                                            }
                                        } else {
                                            mFriend.setNum(0);
                                            for (int i = 1; i < mFriendList.size(); i++) {
                                                if (mFriendList.get(i).getSeat_no().equals(from_seat)) {
                                                    Friend mFriend1 = mFriendList.get(i);
                                                    mFriend1.setNum(0);
                                                }
                                            }
                                        }
                                    }
                                    //找到需要更新的那个contact  放到第一个
                                    for (int i = 0; i < mFriendList.size(); i++) {
                                        // Moves the sender to index 1. For example, with the
                                        // sender at 4, adding at 1 shifts it to 5, and remove(5)
                                        // deletes the old copy. The broadcast entry has a null
                                        // seat_no and is never moved.
                                        if (mFriendList.get(i).getSeat_no() != null && mFriendList.get(i).getSeat_no().equals(from_seat)) {
                                            mFriendList.add(1, mFriendList.get(i));
                                            mFriendList.remove(i + 1);
                                        }
                                    }
                                    // updateLastTime re-sorts by time, so the move above only
                                    // survives where times are equal.
                                    updateLastTime(msgEntity);
                                    scrollToBottom();
                                }
                            }
                        }
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * The toolbar's home arrow acts as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 选定当前联系人
     */
    public void setFriendSelected(MsgEntity item) {
        int position = 0;
        for (int i = 0; i < mFriendList.size(); i++) {
            if (item.getFrom_seat().equals(mFriendList.get(i).getSeat_no())) {
                position = i;
                break;
            }
        }
        if (position != tempPosition) {
            for (int i = 0; i < mFriendList.size(); i++) {
                Friend mfriend = mFriendList.get(i);
                mfriend.setSelect(false);

            }
            tempPosition = position;
            mFriend = contact2Adapter.getItem(position);
            topic = TextUtils.isEmpty(mFriend.getIp_addr()) ? "all" : mFriend.getIp_addr();
            /*
             * 将当前的消息记录已读
             */
            dao.clearUnread(seat_no, topic, meeting_id, mFriend.getSeat_no());
            initViews();
        }
    }

    /**
     * Stops RxBus delivery and restores Config.inMainActivity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCompositeDisposable.clear();
        Config.inMainActivity = true;
    }

    /**
     * Applies the contact passed in the intent's "friend" extra only while isFirst holds. A topic
     * of "all" stops at index 0; otherwise the first contact with an equal ip_addr is chosen,
     * falling back to 0. initViews runs in every case.
     */
    private void getBundleFriend() {
        Serializable frend = getIntent().getSerializableExtra("friend");
        if (frend != null) {
            if (isFirst) {
                Friend _friend = (Friend) frend;
                int position = 0;
                for (int i = 0; i < mFriendList.size(); i++) {
                    Friend mfriend = mFriendList.get(i);
                    mfriend.setSelect(false);
                    if ("all".equals(_friend.getTopic())) {
                        break;
                    }
                    // The broadcast entry's ip_addr is "", so a passed contact with an empty ip
                    // selects index 0.
                    if (mFriendList.get(i).getIp_addr().equals(_friend.getIp_addr())) {
                        position = i;
                        break;
                    }
                }
                tempPosition = position;
                mFriend = contact2Adapter.getItem(position);
                topic = TextUtils.isEmpty(mFriend.getIp_addr()) ? "all" : mFriend.getIp_addr();
                /*
                 * 将当前的消息记录已读
                 */
                dao.clearUnread(seat_no, topic, meeting_id, mFriend.getSeat_no());

            }

        }
        initViews();
    }

    /**
     * On the first call it detaches index 0, loads each contact's last time from dao, sorts, and
     * puts the detached entry back at the front. Later calls sort the whole list, keeping the
     * broadcast entry first by giving it Long.MAX_VALUE.
     */
    public void sort() {
        Friend allFriend = null;
        if (isFirst) {
            if (mFriendList.size() > 0) {
                allFriend = mFriendList.get(0);
                mFriendList.remove(0);
            }
            for (int i = 0; i < mFriendList.size(); i++) {
                Friend friend = mFriendList.get(i);
                String lastTime;
                if ("所有人".equals(friend.getUname())) {
                    lastTime = dao.getLastfrom(seat_no, "all", null, meeting_id);
                } else {
                    lastTime = dao.getLastfrom(seat_no, "meeting." + seat_no, friend.getSeat_no(), meeting_id);
                }
                friend.setLastTime(lastTime);
                Log.i("info", "friend=" + friend.getUname() + " lasttime" + lastTime);
            }
        }
        mFriendList.sort(new Comparator<Friend>() {
            @Override
            public int compare(Friend friend, Friend t1) {
                // Newer times sort first. Taking 10:00:00 and 09:00:00 on the same day, date0 >
                // date1 returns -1, so the 10:00 contact comes first. A missing time maps to 0 and
                // goes last.
                long date0 = "所有人".equals(friend.getUname()) ? Long.MAX_VALUE : getDate(friend.getLastTime());
                long date1 = "所有人".equals(t1.getUname()) ? Long.MAX_VALUE : getDate(t1.getLastTime());
                if (date0 < date1) {
                    return 1;
                } else if (date0 > date1) {
                    return -1;
                }
                return 0;
            }
        });
        if (isFirst) {
            mFriendList.add(0, allFriend);
        }
        // Cleared after the first sort, so later reloads neither reapply the intent's contact nor
        // reread last times from the database.
        isFirst = false;
        contact2Adapter.notifyDataSetChanged();
    }

    /**
     * Returns 0 for an empty string or for text that fails to parse as "yyyy-MM-dd HH:mm:ss", so
     * such contacts sort after all dated ones.
     */
    private long getDate(String createTime) {
        long time = 0l;
        if (StringUtils.isEmpty(createTime)) {
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date readDate = sdf.parse(createTime);
            time = readDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * The broadcast entry's time is set ten seconds into the future. For a private message, every
     * entry with the sender's seat takes the message time. The list is then re-sorted.
     */
    private void updateLastTime(MsgEntity entity) {
        Friend allFriend = mFriendList.get(0);
        allFriend.setLastTime(getTimeTenSecondsAhead());
        if (!"all".equals(entity.getTopic())) {
            for (int i = 1; i < mFriendList.size(); i++) {
                Friend friend = mFriendList.get(i);
                if (friend.getSeat_no().equals(entity.getFrom_seat())) {
                    friend.setLastTime(entity.getMsg_time());
                }
            }
        }
        sort();

    }
}

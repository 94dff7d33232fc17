package svs.meeting.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.ChatAdapter;
import svs.meeting.adapter.Contact2Adapter;
import svs.meeting.adapter.OnRecyclerViewListener;
import svs.meeting.app.MainActivity;
import svs.meeting.app.R;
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
import svs.meeting.util.StatusBarHelper;

public class Msg2Fragment extends Fragment {

    private RecyclerView rcView;
    private RecyclerView rvName;
    private ImageView ivRecord;
    private LinearLayout ll_chat;
    private TextView tvVoiceTips;
    private RelativeLayout layoutRecord;
    private EditText editMsg;
    private Button btnChatSend;
    private List<Friend> mFriendList = new ArrayList<>();
    private Contact2Adapter contact2Adapter;
    private String topic = "all";
    Friend mFriend;
    protected LinearLayoutManager layoutManager;
    private ChatAdapter mChatAdapter;
    private DBDao dao;
    private String uname;
    private String seat_no;
    private String from_seat;
    private String meeting_id;
    private CompositeDisposable mCompositeDisposable;
    List<MsgEntity> msgList = new ArrayList<>();
    private int tempPosition = 0;
    onNumChangeLister numChangeLister;
    public interface onNumChangeLister{
        void onNumChange(int allnum);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        numChangeLister = ((onNumChangeLister) context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        StatusBarHelper.translucent(getActivity(), Color.WHITE);
        StatusBarHelper.setStatusBarLightMode(getActivity());
        return inflater.inflate(R.layout.fragment_msg, null);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDate(view);
    }

    /**
     * @Title: getBundle
     * @Description: 数据绑定
     */
    protected void getBundle() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvName.setLayoutManager(layoutManager);
        contact2Adapter = new Contact2Adapter(getActivity(), R.layout.item_contact, mFriendList);
        rvName.setAdapter(contact2Adapter);
        contact2Adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (position != tempPosition) {
                    for (int i = 0; i < mFriendList.size(); i++) {
                        mFriendList.get(i).setSelect(false);
                    }
                    tempPosition = position;
                    mFriend = contact2Adapter.getItem(tempPosition);
                    topic = TextUtils.isEmpty(mFriend.getIp_addr()) ? "all" : mFriend.getIp_addr();
                    initViews();
                }
            }
        });
        query(0);
        initRxbus();
    }

    protected void initDate(View view) {
        try {
            seat_no = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        dao = new DBDaoImpl(getActivity());
        rvName = view.findViewById(R.id.rv_name);
        rcView = view.findViewById(R.id.rc_view);
        ivRecord = view.findViewById(R.id.iv_record);
        ll_chat = view.findViewById(R.id.ll_chat);
        tvVoiceTips = view.findViewById(R.id.tv_voice_tips);
        layoutRecord = view.findViewById(R.id.layout_record);
        editMsg = view.findViewById(R.id.edit_msg);
        btnChatSend = view.findViewById(R.id.btn_chat_send);
        btnChatSend.setOnClickListener(v -> {
            sendMessage();
        });
        getBundle();
    }

    private void query(int flag) {
        tempPosition = 0;
        mFriend = null;
        mFriendList.clear();
        getSignInfo(flag);
    }

    private void getSignInfo(int flag) {
        String qlString = null;
        try {
            qlString = "select * from logins where login_type<>'02' and meeting_id=" + Config.meetingInfo.getString("id");
            Map map = Config.getParameters();
            map.put("type", "hql");
            map.put("ql", qlString);
            RequestManager.getInstance().mServiceStore.do_query(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String response) {
                            LogUtils.e("getSignInfo onSuccess", response);
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        mFriendList.clear();
                                        JSONArray jsonArray = new JSONArray(jsonObject.getString("rows"));
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject objects = jsonArray.getJSONObject(i);
                                            Friend friend = new Friend();
                                            String ip_addr = objects.getString("ip_addr");
                                            if (!Config.CLIENT_IP.equals(ip_addr)) {
                                                friend.setId(objects.getString("id"));
                                                friend.setIp_addr(ip_addr);
                                                friend.setLogin_type(objects.getString("login_type"));
                                                friend.setMeeting_id(objects.getString("meeting_id"));
                                                friend.setSeat_no(objects.getString("seat_no"));
                                                friend.setUname(objects.getString("uname"));
                                                friend.setSelect(false);

                                                User user = new User();
                                                user.setUsername(objects.getString("uname"));
                                                friend.setFriendUser(user);
                                                //汉字转换成拼音
                                                String pinyin = Pinyin.toPinyin(objects.getString("uname").charAt(0));
                                                pinyin = pinyin.substring(0, 1).toUpperCase();
                                                friend.setPinyin(pinyin);
                                                mFriendList.add(friend);
                                            }
                                        }
                                        Friend friend = new Friend();
                                        User user = new User();
                                        friend.setUname("所有人");
                                        user.setUsername("所有人");
                                        friend.setFriendUser(user);
                                        String pinyin = Pinyin.toPinyin("所有人".charAt(0));
                                        pinyin = pinyin.substring(0, 1).toUpperCase();
                                        friend.setPinyin(pinyin);
                                        friend.setSelect(false);
                                        friend.setIp_addr("");
                                        mFriendList.add(0, friend);
                                        contact2Adapter.setNewData(mFriendList);
                                        if (mFriend == null) {
                                            mFriend = contact2Adapter.getItem(tempPosition);
                                            topic = TextUtils.isEmpty(mFriend.getIp_addr()) ? "all" : mFriend.getIp_addr();
                                        }
                                        if (flag == 0)
                                            initViews();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String e) {
                            LogUtils.e("doQuery onError", e);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: initViews
     * @Description: 初始化控件
     */
    private void initViews() {
        if (mFriend == null) return;
        if (TextUtils.isEmpty(mFriend.getIp_addr()) && mFriend.getIp_addr().equals("")) {
            mFriendList.get(0).setSelect(true);
            mFriendList.get(0).setNum(0);
        } else {
            for (int i = 0; i < mFriendList.size(); i++) {
                Friend friend = mFriendList.get(i);
                if (friend.equals(mFriend)) {
                    friend.setSelect(true);
                    friend.setNum(0);
                }
            }
        }
        numChangeLister.onNumChange(getAllNum());
        contact2Adapter.notifyDataSetChanged();
        dao = new DBDaoImpl(getActivity());
        try {
            from_seat = mFriend.getSeat_no();
            if (TextUtils.isEmpty(from_seat)) {
                from_seat = "";
            }
            meeting_id = Config.meetingInfo.getString("id");
            uname = Config.clientInfo.getString("display_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initSwipeLayout();
        initBottomView();
    }

    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        Disposable subscribe = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        if (event instanceof EventEntity) {
                            EventEntity eventEntity = (EventEntity) event;
                            String action = eventEntity.type;
                            String value = eventEntity.value;
                            if (action.equals("refresh_contact")) {
                                query(0);
                            } else if (action.equals("MQTT_MSG")) {
                                EventEntity.MQEntity mQEntity = eventEntity.getMqEntity();
                                if (MsgType.MSG_CHAT.equals(mQEntity.getMsgType())) {
                                    try {
                                        Config.clientInfo.getString("display_name");
                                        String content = mQEntity.getContent();
                                        String topic = mQEntity.getTopic();
                                        JSONObject msgObj = new JSONObject(content);
                                        String from_name = msgObj.getString("uname");
                                        String from_seat = msgObj.getString("seat_no");
                                        if (seat_no.equals(from_seat)) return;
                                        String time = msgObj.getString("time");
                                        String ip = msgObj.getString("ip");
                                        String msg = msgObj.getString("content");
                                        JSONObject o = new JSONObject(msg);
                                        String strContent = o.getString("strContent");
                                        String type = o.getString("type");
                                        MsgEntity msgEntity = new MsgEntity();
                                        msgEntity.setPid(seat_no);
                                        msgEntity.setMsg_time(getNowTime());
                                        msgEntity.setMsg_type(MsgType.MSG_CHAT);
                                        msgEntity.setMsg(strContent.replaceAll("\r", "\n"));
                                        msgEntity.setTopic(type);
                                        msgEntity.setFrom_name(from_name);
                                        msgEntity.setFrom_seat(from_seat);
                                        msgEntity.setMeeting_id(meeting_id);
                                        msgEntity.setSid(time);
                                        msgEntity.setOid("");
                                        msgEntity.setType(2);
                                        dao.addMsgInfo(msgEntity);
                                        // Shown from the store once the contacts are read.
                                        if (mFriend == null) return;
                                        if (type.equals("all")) {
                                            mFriendList.get(0).setNum(mFriendList.get(0).getNum() + 1);
                                        } else {
                                            for (int i = 1; i < mFriendList.size(); i++) {
                                                if (mFriendList.get(i).getSeat_no().equals(from_seat)) {
                                                    mFriendList.get(i).setNum(mFriendList.get(i).getNum() + 1);
                                                }
                                            }
                                        }
                                        if (topic.equals("svs/all") && TextUtils.isEmpty(mFriend.getIp_addr())) {
                                            mChatAdapter.addMessage(msgEntity);
                                            //如果fragementhide了 就不更改他的number值
                                            if (msgHidden) {
                                                int num = mFriend.getNum();

                                                mFriend.setNum(num);
                                                int n = mFriendList.get(0).getNum();
                                                mFriendList.get(0).setNum(n);
                                            } else {
                                                mFriend.setNum(0);
                                                mFriendList.get(0).setNum(0);
                                            }

                                        } else if (ip.equals(mFriend.getIp_addr()) && !topic.equals("svs/all")) {
                                            mChatAdapter.addMessage(msgEntity);
                                            if (msgHidden) {
                                                int num = mFriend.getNum();
                                                mFriend.setNum(num);
                                                for (int i = 1; i < mFriendList.size(); i++) {
                                                    if (mFriendList.get(i).getSeat_no().equals(from_seat)) {
                                                        int n = mFriendList.get(i).getNum();
                                                        mFriendList.get(i).setNum(n);
                                                    }
                                                }
                                            } else {
                                                mFriend.setNum(0);
                                                for (int i = 1; i < mFriendList.size(); i++) {
                                                    if (mFriendList.get(i).getSeat_no().equals(from_seat)) {
                                                        mFriendList.get(i).setNum(0);
                                                    }
                                                }
                                            }

                                        }
                                        // move the sender to the top of the contact list, right after "all"
                                        for (int i = 0; i < mFriendList.size(); i++) {
                                            if (mFriendList.get(i).getSeat_no() != null && mFriendList.get(i).getSeat_no()
                                                    .equals(from_seat)) {
                                                mFriendList.add(1, mFriendList.get(i));
                                                mFriendList.remove(i + 1);
                                            }
                                        }
                                        contact2Adapter.notifyDataSetChanged();
                                        numChangeLister.onNumChange(getAllNum());
                                        scrollToBottom();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
        mCompositeDisposable.add(subscribe);
    }

    private void initSwipeLayout() {
        layoutManager = new LinearLayoutManager(getContext());
        rcView.setLayoutManager(layoutManager);
        mChatAdapter = new ChatAdapter(getContext());
        rcView.setAdapter(mChatAdapter);

        ll_chat.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ll_chat.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        queryMessages(null);
                    }
                });
        mChatAdapter.setOnRecyclerViewListener(new OnRecyclerViewListener() {

            @Override
            public void onItemClick(int position) {
            }

            @Override
            public boolean onItemLongClick(int position) {
                return true;
            }

        });
    }

    private void initBottomView() {
        editMsg.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_UP) {
                scrollToBottom();
            }
            return false;
        });
        editMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        editMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                scrollToBottom();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!TextUtils.isEmpty(s)) {
                    btnChatSend.setVisibility(View.VISIBLE);
                } else {
                    btnChatSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(mChatAdapter.getItemCount() - 1, 0);
    }

    public void queryMessages(String msg) {
        msgList.clear();
        if (topic.equals("all")) {
            List<MsgEntity> list =
                    dao.findMsgByPId(seat_no, topic, MsgType.MSG_CHAT, meeting_id);
            LogUtils.e("listsize", "size==" + list.size());
            if (list != null && list.size() > 0) {
                msgList.addAll(list);
                mChatAdapter.addMessages(msgList);
                layoutManager.scrollToPositionWithOffset(list.size() - 1, 0);
            }
        } else {
            List<MsgEntity> list = dao.findMsgByDId(seat_no, Config.CLIENT_IP, from_seat, MsgType.MSG_CHAT, meeting_id);
            if (list != null && list.size() > 0) {
                msgList.addAll(list);
                mChatAdapter.addMessages(msgList);
                layoutManager.scrollToPositionWithOffset(list.size() - 1, 0);
            }
        }
    }

    private void sendMessage() {
        String content = editMsg.getText().toString();
        if (TextUtils.isEmpty(content.trim())) {
            return;
        }
        MsgEntity msgEntity = new MsgEntity();
        msgEntity.setMsg(content);
        msgEntity.setType(1);
        msgEntity.setMsg_time(new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss").format(new Date()));
        mChatAdapter.addMessage(msgEntity);
        saveDataToLoc(content);
        editMsg.setText("");
        scrollToBottom();

    }

    private void saveDataToLoc(String content) {

        MsgEntity msgEntity = new MsgEntity();
        msgEntity.setPid(seat_no);
        msgEntity.setMsg_time(getNowTime());
        msgEntity.setMsg_type(MsgType.MSG_CHAT);
        msgEntity.setMsg(content);
        if (!topic.equals("all")) {
            msgEntity.setTopic(Config.CLIENT_IP);
        } else {
            msgEntity.setTopic("all");
        }
        msgEntity.setFrom_name(uname);
        msgEntity.setFrom_seat(from_seat);
        msgEntity.setMeeting_id(meeting_id);
        msgEntity.setSid(getSid());
        msgEntity.setOid("");
        msgEntity.setType(1);
        dao.addMsgInfo(msgEntity);
        LogUtils.e("123123123------------2", msgEntity.toString());
        sendInfo(msgEntity);
    }

    private void sendInfo(MsgEntity msgEntity) {
        MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", topic);
            jsonObject.put("strContent", msgEntity.getMsg());
            mqttManagerV3.send(uname + "\\~^" + seat_no + "\\~^" +
                    MsgType.MSG_CHAT + "\\~^" + jsonObject.toString() + "\\~^" + getSid() + "\\~^" + Config.CLIENT_IP, topic.equals("all") ? "" : topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getSid() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return simpleDateFormat.format(new Date());

    }

    private String getNowTime() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date());
    }

    private void showEditState(boolean isEmo) {
        editMsg.setVisibility(View.VISIBLE);
        editMsg.requestFocus();
        if (isEmo) {
            hideSoftInputView();
        } else {
            showSoftInputView();
        }

    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInputView() {
        InputMethodManager manager = ((InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE));

        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 显示软键盘
     */
    public void showSoftInputView() {
        if (getActivity().getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                ((InputMethodManager) getActivity()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .showSoftInput(editMsg, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCompositeDisposable != null)
            mCompositeDisposable.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = ((MainActivity) getActivity()).msg2Fragment.getArguments();
        if (bundle != null) {
            mFriend = (Friend) bundle.getSerializable("friend");
            topic = TextUtils.isEmpty(mFriend.getIp_addr()) ? "all" : mFriend.getIp_addr();
            for (int i = 0; i < mFriendList.size(); i++) {
                mFriendList.get(i).setSelect(false);
            }
            initViews();
        }
    }

    //实现hide 和show的更新
    private boolean msgHidden;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        msgHidden = hidden;
        if (!hidden) {
            initViews();
        }
    }

    private int getAllNum() {
        int num = 0;
        for (int i = 0; i < mFriendList.size(); i++) {
            num += mFriendList.get(i).getNum();
        }
        return num;
    }
}

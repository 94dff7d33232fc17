/*
 * Shows a vote's sign-in screen with a countdown, the signed and total seat counts, and a grid of
 * seats that have not signed yet, and it drives the start and end of a sign-in round. Setup reads
 * the vote from the intent, the vote row from the server into the shared static jsonObject, and
 * display settings from Config. A button click clears earlier sign-ins, then chains getSignInfo,
 * doQuery, updateSignInfo(int), getAllSignList and getBigScreenList, which mark the vote started,
 * start VoteSignTimerService and send start messages over MQTT. Sign-ins from other seats arrive
 * as RxBus events and shrink mList, while the timer service reports remaining seconds through
 * onUpdate. When the time reaches zero, or every listed seat has signed with auto_complete on,
 * updateSignInfo() marks the vote ended and sendSignInfoEnd broadcasts that and opens the result
 * screen.
 */
package svs.meeting.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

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

import svs.meeting.adapter.SignInAdapter;
import svs.meeting.adapter.SignInAdapter2;
import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.data.User;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.VoteSignTimerService;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Implements the timer service's update callback so the countdown is drawn here, and handles the
 * sign button's click itself.
 */
public class VoteSignInShowActivity extends BaseActivity implements VoteSignTimerService.onUpdateListener,View.OnClickListener{

    /**
     * Meeting colour as a hex string without the leading '#', read from meetingInfo; the literal
     * text "null" is treated as absent when tinting the tips text.
     */
    private String color;
    /**
     * Grid adapter backed by mList; whether it is still null when doQuery finishes decides between
     * binding the grid for the first time and starting a sign-in round.
     */
    private SignInAdapter2 adapter2;
    private SignInAdapter adapter;
    private Toolbar mToolbar;
    private DBDao dao;
    private TextView mTextTime;
    private TextView mTextSign;
    private ImageView mImgBg;
    private TextView mTextAllCount;
    private TextView mTextSignCount;
    private RelativeLayout mRlNum;
    private TextView mTextQd;
    private ListView mListview;
    private RecyclerView mRvData;
    private TextView mTvTips;
    /**
     * Vote id from the intent extras, appended to every vote_logins and votes query built here.
     */
    private String voteId;
    /**
     * Seats signed so far: reset from the vote_logins row count in getSignInfo and incremented on
     * each sign event or successful self sign-in.
     */
    int signCount = 0;
    int allCount = 0 ;
    private boolean isdestory = false;
    private String sql;
    private CompositeDisposable mCompositeDisposable;
    private ScrollView mScrollView;
    /**
     * Vote passed in the intent; only its atts JSON is read here, for scope_type and scope_ids.
     */
    private VoteBallotEntity voteEntity;
    /**
     * The vote row's sign_status as read by getMeetingInfo.
     */
    private String sign_status;
    private TextView tvTitle2;
    /**
     * These settings are kept as the strings "true" or "false" and compared with equals; the
     * "false" defaults stand when Config.signSetting or the vote's atts lack the key.
     */
    private String show_signed = "false";
    private String auto_complete = "false";
    private String allow_sign_again = "false";
    /**
     * 0 selects the red style and 1 the blue style in initTheme.
     */
    private int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView inflates the layout, or the inflated views
        // keep the default style.
        initTheme();
        setContentView(R.layout.activity_signin_show);
        dao = new DBDaoImpl(this);
        // The caller must supply the voteId and voteballot extras; voteballot's atts decide the
        // seat scope of every later query.
        Bundle mbundle = getIntent().getExtras();
        voteId = mbundle.getString("voteId","");
        voteEntity = (VoteBallotEntity)mbundle.getSerializable("voteballot");
        init();
    }

    private void init() {
        initActionBar();
        // initViews has to run first, because it reads show_signed from Config.signSetting, and
        // the branch below depends on that value.
        initViews();
        // With show_signed "true" the counts and grid are shown and filled at once; otherwise they
        // stay hidden and nothing is queried until the button is clicked.
        if(show_signed.equals("true")){
            mRlNum.setVisibility(View.VISIBLE);
            mRvData.setVisibility(View.VISIBLE);
            mTvTips.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(color) && !"null".equals(color)){
                mTvTips.setTextColor(Color.parseColor("#" + color));
            }
            // On this first pass adapter2 is still null, so doQuery only binds the grid and does
            // not start signing.
            initDatas();
        }else{
            mRlNum.setVisibility(View.GONE);
            mRvData.setVisibility(View.GONE);
            mTvTips.setVisibility(View.GONE);
            // 列表不显示时也先建好适配器,首次点击即启动签到
            adapter2 = new SignInAdapter2(getApplicationContext(), R.layout.item_name, mList);
        }

    }

    /**
     * Seats not yet signed in; adapter2 holds this same list, so removals here appear after
     * notifyDataSetChanged. It is created at construction, before onCreate calls init.
     */
    private List<User> mList = new ArrayList<>();
    /**
     * Seat numbers that already have a vote_logins row for this vote; doQuery uses it to leave
     * signed seats out of mList.
     */
    private List<String> signList = new ArrayList<>();

    private void initDatas() {

        getSignInfo();
    }

    /**
     * Counts this vote's sign-ins and collects their seat numbers, then calls doQuery, but only
     * when the response parses and reports success.
     */
    private void getSignInfo() {
        String seat_No = "";
        try {
            // If atts cannot be parsed or lacks scope_type, the catch leaves seat_No empty and the
            // query covers every seat.
            JSONObject object = new JSONObject(voteEntity.getAtts());
            if(object.getString("scope_type").equals("02")){
                // scope_ids is inserted as-is into an IN list, so it has to be a comma-separated
                // list of seat numbers such as 3,7,12.
                seat_No = " and seat_no in ("+object.getString("scope_ids")+")";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String meetingId = Config.meetingInfo.getString("id");
            String sql = "select * from vote_logins  where login_type<>'02'"+" and vote_id="+voteId+seat_No;
            Map<String, String> parameters = Config.getParameters();
            parameters.put("type","hql");
            parameters.put("ql",sql);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            LogUtils.e("getSignInfo_ onSuccess", data);
                            if (!TextUtils.isEmpty(data)){
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(data);
                                    if(jsonObject.getBoolean("success")){
                                        JSONArray rows = new JSONArray(jsonObject.getString("rows"));
                                        // Each row is one sign-in, so the row count is the signed
                                        // total shown; for example, 4 rows show 4.
                                        signCount = rows.length();
                                        mTextSignCount.setText(""+signCount);
                                        // Cleared before refilling so that a repeat call after
                                        // clearSignInfo keeps no seats from the previous round.
                                        signList.clear();
                                        for (int i = 0; i < signCount; i++) {
                                            JSONObject info = rows.getJSONObject(i);
                                            signList.add(info.getString("seat_no"));
                                            LogUtils.e("seat_no",info.getString("seat_no"));
                                        }
                                        // Chained here rather than run in parallel because doQuery
                                        // filters on the signList just filled.
                                        doQuery();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doQuery onError", error);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every enabled device of dev_type 01 or 02 in the meeting in tid order, and rebuilds
     * mList from those not found in signList.
     */
    private void doQuery() {
        try {
            String seat_No = "";
            try {
                JSONObject object = new JSONObject(voteEntity.getAtts());
                if(object.getString("scope_type").equals("02")){
                    // Same scope filter as getSignInfo, but matched against the device tid column,
                    // so scope_ids values have to compare equal to both seat_no and tid.
                    seat_No = " and tid in ("+object.getString("scope_ids")+")";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String sql = "select * from meeting_devices " +
                    "where meeting_id="+ Config.meetingInfo.getString("id")+" " +
                    "and (dev_type='01' or dev_type='02') and enabled='01'"+seat_No+" order by tid asc";
            Map<String, String> parameters = Config.getParameters();
            parameters.put("type","hql");
            parameters.put("ql",sql);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            LogUtils.e("doQuery111 sql", sql);
                            LogUtils.e("doQuery111 onSuccess", data);
                            if (!TextUtils.isEmpty(data)){
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(data);
                                    if(jsonObject.getBoolean("success")){

                                        // Cleared before refilling; this is also the adapter's
                                        // backing list.
                                        mList.clear();
                                        JSONArray rows = new JSONArray(jsonObject.getString("rows"));

                                        // The total counts every device, signed or not: 10 devices
                                        // with 3 of their tids in signList show 10 here and leave
                                        // 7 in mList.
                                        mTextAllCount.setText(""+rows.length());
                                        for (int i = 0; i < rows.length(); i++) {
                                            JSONObject info = rows.getJSONObject(i);
                                            String mTid = info.getString("tid");
                                            //对未签到的占位
                                            if(!signList.contains(mTid)){
                                                User user = new User();
                                                user.setUsername(info.getString("display_name"));
                                                user.setTid(mTid);
                                                // Any non-empty terminal_type other than "02" is
                                                // stored as "01"; an empty one leaves the User's
                                                // terminal type unset.
                                                String terminal_type = info.getString("terminal_type");
                                                if (!TextUtils.isEmpty(terminal_type)) {
                                                    if (terminal_type.equals("02")) {
                                                        user.setTerminal_type(terminal_type);
                                                    } else {
                                                        user.setTerminal_type("01");

                                                    }
                                                }
                                                mList.add(user);
                                            }
                                        }

                                        // adapter2 is null only on the first load with show_signed
                                        // "true"; that pass binds a 7-column grid and starts
                                        // nothing.
                                        if (null == adapter2) {
                                            //创建一个布局管理器
                                            GridLayoutManager layoutManager = new GridLayoutManager(VoteSignInShowActivity.this, 7);
                                            //设置对应的布局管理器
                                            mRvData.setLayoutManager(layoutManager);
                                            //Adaper和数据绑定
                                            adapter2 = new SignInAdapter2(getApplicationContext(), R.layout.item_name, mList);
                                            mRvData.setAdapter(adapter2);
                                        } else {
                                            // Later passes are reached from the button through
                                            // clearSignInfo, so arriving here means a new round
                                            // begins.
                                            adapter2.setNewData(mList);
                                            adapter2.notifyDataSetChanged();
                                            //将签到状态置为进行中,并为本机签到
                                            updateSignInfo(2);
                                            // doSign2 is sent without waiting for
                                            // updateSignInfo(2) to answer, so the two requests run
                                            // independently.
                                            doSign2();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doQuery onError", error);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds views, loads display settings and the logo, starts loading the vote row, and
     * subscribes to RxBus events; the subscription lasts until onDestroy clears it.
     */
    private void initViews() {
        mTextTime = findViewById(R.id.tv_time);
        mImgBg = findViewById(R.id.img_bg);
        mTextSign = findViewById(R.id.tv_sign);
        mTextSign.setOnClickListener(this);
        mRlNum = findViewById(R.id.rl_num);
        mTvTips = findViewById(R.id.tv_tips);
        mTextSignCount = findViewById(R.id.tv_qd_count);
        mTextSignCount.setTextColor(getResources().getColor(R.color.actionbar_color));
        mTextAllCount = findViewById(R.id.tv_all_count);
        mTextAllCount.setTextColor(getResources().getColor(R.color.actionbar_color));
        mListview = findViewById(R.id.listview);
        mRvData = findViewById(R.id.rv_data);
        mTextQd = findViewById(R.id.tv_qd);
        tvTitle2 = findViewById(R.id.tv_title2);
        findViewById(R.id.ll_jd).setVisibility(View.VISIBLE);
        tvTitle2.setVisibility(View.VISIBLE);

        mRvData.setHasFixedSize(true);
        mRvData.setNestedScrollingEnabled(false);
        try {
            // All reads share one try: a missing logo key throws before the settings are read,
            // leaving show_signed and auto_complete at "false", and a missing color key skips the
            // logo load.
            String bg_url =  Config.WEB_URL+"/"+  Config.meetingInfo.getString("logo");
            if(Config.signSetting.has("show_signed")){
                show_signed = Config.signSetting.getString("show_signed");
            }
            if(Config.signSetting.has("auto_complete")){
                auto_complete = Config.signSetting.getString("auto_complete");
            }
            color = Config.meetingInfo.getString("color");
            Glide.with(this).load(bg_url).into(mImgBg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs asynchronously; the static jsonObject it fills is needed later by sendSignInfo,
        // startTime and sendSignInfoEnd.
        getMeetingInfo();

        mCompositeDisposable = new CompositeDisposable();
        Disposable mDisposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        try {
                            if (o instanceof EventEntity) {
                                EventEntity mEventEntity = (EventEntity) o;
                                String type = mEventEntity.type;
                                String value = mEventEntity.value;
                                // A "vote_sign_show" event with the value "close" lets other parts
                                // of the app close this screen.
                                if (type.equals("vote_sign_show")) {
                                    if (value.equals("close")) {
                                        finish();
                                    }
                                } else if (type.equals("MQTT_MSG")) {
                                    EventEntity.MQEntity mqEntity = mEventEntity.getMqEntity();
                                    String msgType = mqEntity.getMsgType();
                                    if(MsgType.MSG_VOTE_LOGIN.equals(msgType)){
                                        String content = mqEntity.getContent();
                                        // The content is split on ';': the first field is JSON
                                        // carrying the action and the third is the seat number.
                                        // Too few fields throw, and the outer catch swallows the
                                        // error.
                                        String[] data = content.split(";");
                                        String info = data[0];
                                        JSONObject jsonObject = new JSONObject(info);
                                        String action = jsonObject.getString("action");
                                        if("sign".equals(action)){//签到
                                            // An empty mList means no seat is shown as unsigned,
                                            // so the event is ignored and signCount stays as it
                                            // is.
                                            if(mList.size()>0){
                                                String seat_no = data[2];
                                                User user = new User(seat_no);
                                                // List.remove relies on User.equals against a User
                                                // built from the seat number alone; signCount is
                                                // incremented even if nothing was removed.
                                                mList.remove(user);
                                                signCount++;
                                                mTextSignCount.setText(""+signCount);
                                                adapter2.notifyDataSetChanged();
                                                // With auto_complete on, the last listed seat
                                                // signing ends the round early, through the same
                                                // steps onUpdate takes at zero.
                                                if(auto_complete.equals("true")){
                                                    if(mList.size()==0){
                                                        mTextQd.setText("签到结束!...");
                                                        Config.durationMinute_sign = 0;
                                                        Config.durationSenconds_sign = 0;
                                                        mTextQd.setText("签到结束!...");
                                                        mTextTime.setText("00:00");
                                                        Config.timeVoteId = "";
                                                        // The timer service is stopped only if it is
                                                        // running, while Config.timeVoteId is cleared either
                                                        // way.
                                                        boolean bool = ServiceUtils.isServiceWork(VoteSignInShowActivity.this, "svs.meeting.service.VoteSignTimerService");
                                                        if(bool){
                                                            Intent intent = new Intent(VoteSignInShowActivity.this,VoteSignTimerService.class);
                                                            stopService(intent);
                                                            Config.timeVoteId = "";
                                                        }
                                                        updateSignInfo();
                                                    }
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
        mCompositeDisposable.add(mDisposable);
        // Registered through a static method on the service class, so the service's ticks reach
        // this screen through onUpdate.
        VoteSignTimerService.setOnUpdateListener(this);
    }

    /**
     * Sets the toolbar title and, when flatTheme contains "red", a tomato background, matching the
     * style initTheme picks.
     */
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("投票签到");
        try {
            //按主题设置标题栏颜色
            String flatTheme = "";
            if (Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);

        // Home-as-up is enabled so that onOptionsItemSelected can route it through onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 将ActionBar的Home/UP按钮的动作与 Back 按钮动作绑定到相同的事件：
        if (item.getItemId() == android.R.id.home) {
            // Going through onBackPressed makes the up button show the running-timer confirmation
            // too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the disposables stops RxBus events from reaching this destroyed screen's views.
        mCompositeDisposable.clear();
    }

    @Override
    public void onUpdate(final int time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //挂载倒计时
                if (time == 0) {
                    // Zero ends the round: the shared durations and timer vote id are reset, the
                    // service is stopped, and updateSignInfo() marks the vote ended.
                    Config.durationMinute_sign = 0;
                    Config.durationSenconds_sign = 0;
                    mTextQd.setText("签到结束!...");
                    mTextTime.setText("00:00");
                    Config.timeVoteId = "";
                    boolean bool = ServiceUtils.isServiceWork(VoteSignInShowActivity.this, "svs.meeting.service.VoteSignTimerService");
                    if(bool){
                        Intent intent = new Intent(VoteSignInShowActivity.this,VoteSignTimerService.class);
                        stopService(intent);
                        Config.timeVoteId = "";
                    }
                    updateSignInfo();
                    return;
                }
                // Minutes wrap at 60, so hours are dropped: 125 gives 2 and 5, shown as 02:05, and
                // 3700 gives 1 and 40, shown as 01:40.
                Config.durationMinute_sign = (time / 60) % 60;
                Config.durationSenconds_sign = time % 60;
                String duration = Config.durationMinute_sign + ":" + Config.durationSenconds_sign;
                // Parsing the "m:s" text with mm:ss and formatting it again pads each part to two
                // digits; if parsing fails, date stays the current time, and its minutes and
                // seconds are shown.
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
                Date date = new Date();
                try {
                    date = dateFormat.parse(duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTextTime.setText(dateFormat.format(date));
            }
        });
    }

    /**
     * Writes the end status '02' for this vote through endSign; only a success response goes on to
     * broadcast the end and leave for the result screen.
     */
    private void updateSignInfo() {
        String sql = "update votes set sign_status='02' ";
        sql += " where id="+voteId;
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type","hql");
        parameters.put("ql",sql);
        RequestManager.getInstance().mServiceStore.endSign(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("updateSignInfo onSuccess", data);
                        if (!TextUtils.isEmpty(data)){
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(data);
                                if(jsonObject.getBoolean("success")){
                                    sendSignInfoEnd();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    /**
     * Sends an MQTT message of type MSG_VOTE_LOGIN with action "end", then opens
     * VoteBallotDetailActivity for this vote and finishes.
     */
    public void sendSignInfoEnd(){
        try {
            MqttManagerV3 mqu = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action","end");
            String msgBody = jsonObject.toString();
            String from = Config.clientInfo.getString("tid");
            // The message is six fields joined by a literal backslash-tilde-caret separator:
            // sender name, sender tid, message type, JSON body, send time in milliseconds and
            // client IP.
            mqu.send(Config.clientInfo.getString("display_name")
                            + "\\~^" + from + "\\~^"
                            + MsgType.MSG_VOTE_LOGIN + "\\~^" + msgBody
                            + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP
                    , "");
            Bundle bundle = new Bundle();
            //跳转到查看结果
            VoteBallotEntity entity = new Gson().fromJson(VoteSignInShowActivity.jsonObject.toString(), VoteBallotEntity.class);
            bundle.putString("title", entity.getVote_name());
            bundle.putSerializable("voteballot",entity);
            Helper.switchActivity(this, VoteBallotDetailActivity.class, bundle);
            // Finishing after starting the detail screen keeps this screen off the back stack.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sign) {
            // The restart label is set by getMeetingInfo for status '02'; restarting then needs
            // allow_sign_again "true" in the vote's atts, while any other label clears and starts
            // directly.
            if(mTextSign.getText().toString().equals("重新签到")){
                if(allow_sign_again.equals("true")){
                    clearSignInfo();
                }else{
                    ToastUtil.showSingletonShort("该投票不允许多次签到");
                }
            }else{
                clearSignInfo();
            }
        }
    }
    /**
     * The vote row loaded by getMeetingInfo, held in a static field: sendSignInfo writes
     * sign_status '01' into it, and startTime and sendSignInfoEnd convert it to a
     * VoteBallotEntity.
     */
    public static JSONObject jsonObject;
    /**
     * Loads the vote row, keeps it in the static jsonObject, reads allow_sign_again from its atts,
     * and sets the button from sign_status.
     */
    private void getMeetingInfo() {
        String sql = "select * from votes " +
                "where id="+voteId;
        Map<String, String> parameters = Config.getParameters();
        parameters.put("ql",sql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("getMeetingInfo onSuccess", data);
                        if (!TextUtils.isEmpty(data)){
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(data);
                                if(jsonObject.getBoolean("success")){
                                    JSONArray rows = jsonObject.getJSONArray("rows");
                                    if(rows != null){
                                        // Only the first row is used; an empty rows array throws,
                                        // and the catch leaves the screen unchanged.
                                        VoteSignInShowActivity.jsonObject  = rows.getJSONObject(0);
                                        sign_status = VoteSignInShowActivity.jsonObject.getString("sign_status");
                                        String atts = VoteSignInShowActivity.jsonObject.getString("atts");
                                        JSONObject object = new JSONObject(atts);
                                        if(object.has("allow_sign_again")){
                                            allow_sign_again = object.getString("allow_sign_again");
                                        }
                                        tvTitle2.setText("投票名称:  "+ VoteSignInShowActivity.jsonObject.getString("vote_name"));
                                        // A JSON null comes back from getString as the text
                                        // "null", so that value and an empty one both mean signing
                                        // was never started.
                                        if(sign_status.equals("null") || TextUtils.isEmpty(sign_status)){
                                            mTextSign.setText("启动签到");
                                        }else{
                                            if(sign_status.equals("02")){
                                                mTextSign.setText("重新签到");
                                             }else if(sign_status.equals("01")){
                                                // Status '01' means a round is under way, so
                                                // startTime resumes it and starts the timer service
                                                // only if it is not already running.
                                                startTime();
                                            }
                                        }

                                        // A running timer overrides the label chosen above and
                                        // disables the button, so it cannot be pressed mid-round.
                                        if(VoteSignTimerService.isRunning()){
                                            mTextSign.setText("签到中");
                                            mTextSign.setEnabled(false);
                                            mTextSign.setClickable(false);
                                        }else{
                                            mTextTime.setText("00:00");
                                        }

                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }


    /**
     * Deletes every sign-in of this vote through startSign and, on success, reloads through
     * getSignInfo; with adapter2 already set, that reload reaches doQuery's branch that starts the
     * round.
     */
    private void clearSignInfo() {
        String sql = "delete from vote_logins where vote_id="+voteId;
        Map<String, String> parameters = Config.getParameters();
        parameters.put("ql",sql);
        RequestManager.getInstance().mServiceStore.startSign(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("clearSignInfo onSuccess", data);
                        if (!TextUtils.isEmpty(data)){
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(data);
                                if(jsonObject.getBoolean("success")){
                                    getSignInfo();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    /**
     * Writes the start status '01' for this vote through startSign and, on a success response,
     * continues with getAllSignList.
     */
    private void updateSignInfo(int type) {
        sql = "update votes set sign_status='01' ";
        sql += " where id="+voteId;
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type","hql");
        parameters.put("ql",sql);
        RequestManager.getInstance().mServiceStore.startSign(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("updateSignInfo22 onSuccess", data);
                        if (!TextUtils.isEmpty(data)){
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(data);
                                if(jsonObject.getBoolean("success")){
                                    getAllSignList();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    /**
     * Finds the meeting's logged-in devices, with login_type other than '02' and limited to the
     * vote's scope, sends each a start message, and then notifies dev_type '04' devices through
     * getBigScreenList.
     */
    private void getAllSignList() {
        String seat_No = "";
        try {
            JSONObject object = new JSONObject(voteEntity.getAtts());
            if(object.getString("scope_type").equals("02")){
                seat_No = " and seat_no in ("+object.getString("scope_ids")+")";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> parameters = Config.getParameters();
            String meeting_id = Config.meetingInfo.getString("id");
            final String tid = Config.clientInfo.getString("tid");
            // Unlike getSignInfo, this reads the meeting-wide logins table by meeting_id, so it
            // reaches devices that have not yet signed into this vote.
            String ql = "select * from logins where login_type<>'02'"+" and meeting_id='"+meeting_id+"'"+seat_No;
            parameters.put("type", "hql");
            parameters.put("ql", ql);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String success = jsonObject.getString("success");
                                // success is read as a string, so a boolean true matches through
                                // its text "true".
                                if(success.equals("true")){
                                    //查询签到信息
                                    JSONArray rows = new JSONArray(jsonObject.getString("rows"));
                                    // This device is notified first and its timer started before
                                    // the loop; its own row is skipped below so that it is not
                                    // sent the message twice.
                                    String clientIP = Config.clientInfo.getString("ip_addr");
                                    sendSignInfo(clientIP);
                                    startTime();
                                    for (int i = 0; i < rows.length(); i++) {
                                        String seat_no = rows.getJSONObject(i).getString("seat_no");
                                        if(!tid.equals(seat_no)){
                                            String ipAddr = rows.getJSONObject(i).getString("ip_addr");
                                            sendSignInfo(ipAddr);
                                        }

                                    }
                                    getBigScreenList();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doQuery onError", error);
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void doSign() {
        try {
            Map<String, String> parameters = Config.getParameters();
            String ip_addr = Config.clientInfo.getString("ip_addr");
            final String seat_no = Config.clientInfo.getString("tid");
            String name_id = Config.clientInfo.getString("display_name");
            String meeting_id = Config.meetingInfo.getString("id");
            parameters.put("ip_addr", ip_addr);
            parameters.put("seat_no", seat_no);
            parameters.put("uname", name_id);
            parameters.put("meeting_id",meeting_id);
            RequestManager.getInstance().mServiceStore.do_login(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            LogUtils.e("doSign onSuccess", data);
                            if (!TextUtils.isEmpty(data)){
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(data);
                                    if(jsonObject.getBoolean("success")){
                                        //签到成功 更新未签到列表和签到人数
                                        User user = new User(seat_no);
                                        mList.remove(user);
                                        signCount++;
                                        mTextSignCount.setText(""+signCount);
                                        adapter2.notifyDataSetChanged();
                                        Config.sign_statu = 1;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doQuery onError", error);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Signs this device into the vote through do_vote_login; when scope_type is "02", that happens
     * only if its tid is among the comma-separated scope_ids.
     */
    private void doSign2() {
        try {
            JSONObject object = new JSONObject(voteEntity.getAtts());
            if(object.getString("scope_type").equals("02")){
                String ids = object.getString("scope_ids");
                // The split is on commas without trimming: with scope_ids "3,7,12", tid 7 signs
                // and tid 5 returns, while "3, 7" would not match 7.
                String[] split = ids.split(",");
                boolean isSign = false;
                for (int i = 0; i < split.length; i++) {
                    String s = split[i];
                    if(s.equals(Config.clientInfo.getString("tid"))){
                        isSign = true;
                    }
                }
                if(!isSign) return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> parameters = Config.getParameters();
            String ip_addr = Config.clientInfo.getString("ip_addr");
            final String seat_no = Config.clientInfo.getString("tid");
            String name_id = Config.clientInfo.getString("display_name");
            parameters.put("ip_addr", ip_addr);
            parameters.put("seat_no", seat_no);
            parameters.put("uname", name_id);
            parameters.put("vote_id",voteId);
            RequestManager.getInstance().mServiceStore.do_vote_login(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            // The local list and count are updated on every success callback,
                            // without reading the response body.
                            LogUtils.e("doSign onSuccess", data);
                            //签到成功 更新未签到列表和签到人数
                            User user = new User(seat_no);
                            mList.remove(user);
                            signCount++;
                            mTextSignCount.setText(""+signCount);
                            adapter2.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doQuery onError", error);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one IP a start message whose body carries the whole vote row with sign_status set to
     * '01'; the static jsonObject itself is changed, so later readers see '01' too.
     */
    public void sendSignInfo(String IP){
        try {
            MqttManagerV3 mqu = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action","start");
            VoteSignInShowActivity.jsonObject.put("sign_status","01");
            jsonObject.put("data",VoteSignInShowActivity.jsonObject);
            String msgBody = jsonObject.toString();
            String from = Config.clientInfo.getString("tid");
            mqu.send(Config.clientInfo.getString("display_name")
                            + "\\~^" + from + "\\~^"
                            + MsgType.MSG_VOTE_LOGIN + "\\~^" + msgBody
                            + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP
                    , IP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sign-in length read from the vote's atts sign_time and passed to the timer service.
     */
    private int time;
    /**
     * The service check and start run on a plain thread, while the button is disabled at once on
     * the UI thread; if the service already runs, it is left alone and its countdown continues.
     */
    private void startTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //判断投票定时器是否启动
                    boolean bool = ServiceUtils.isServiceWork(VoteSignInShowActivity.this, "svs.meeting.service.VoteSignTimerService");
                    if (!bool) {
                        //解析获取时间
                        String content = new Gson().fromJson(VoteSignInShowActivity.jsonObject.toString(), VoteBallotEntity.class).getAtts();
                        JSONObject vote = new JSONObject(content);
                        time = vote.getInt("sign_time");
                        Intent intent_service = new Intent(VoteSignInShowActivity.this, VoteSignTimerService.class);
                        intent_service.putExtra("time", time);
                        intent_service.putExtra("id", voteId);
                        // Config.timeVoteId records which vote the running timer belongs to; both
                        // end paths clear it.
                        Config.timeVoteId = voteId;
                        startService(intent_service);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        mTextSign.setText("签到中");
        mTextQd.setText("签到时间...");
        mTextSign.setEnabled(false);
        mTextSign.setClickable(false);
    }

    /**
     * Confirmation dialog: OK dismisses it and closes this screen, and cancel only dismisses it.
     * dismissAllowingStateLoss avoids a failure if the activity state was already saved.
     */
    private void showVoteSignView(String text) {
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(text);
        dialogFragment.show(getSupportFragmentManager(), "showVoteSign");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                VoteSignInShowActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        //判断定时器是否还在运行,运行则提示
        boolean bool = ServiceUtils.isServiceWork(VoteSignInShowActivity.this, "svs.meeting.service.VoteSignTimerService");
        // Leaving mid-round asks for confirmation; closing this screen does not stop the started
        // timer service.
        if (bool) {
            showVoteSignView("签到进行中,确认返回吗? \n 返回后可通过\"发起签到投票\"按钮再次进入");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends the start message to every enabled dev_type '04' device in the meeting, one
     * sendSignInfo call per row.
     */
    private void getBigScreenList() {
        try {
            Map<String, String> parameters = Config.getParameters();
            String ql = "select * from meeting_devices where " +
                    "meeting_id='"+Config.meetingInfo.getString("id")+"'"
                    +" and dev_type='04'"
                    +" and enabled='01'";

            parameters.put("type", "hql");
            parameters.put("ql",ql);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String success = jsonObject.getString("success");
                                if(success.equals("true")){
                                    //向大屏设备发送签到开始
                                    JSONArray rows = new JSONArray(jsonObject.getString("rows"));
                                    for (int i = 0; i < rows.length(); i++) {
                                        String ipAddr = rows.getJSONObject(i).getString("ip_addr");
                                        sendSignInfo(ipAddr);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doQuery onError", error);
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks red when meetingInfo's flatTheme contains "red" and blue otherwise, including when
     * meetingInfo is null; a JSONException leaves neither style applied.
     */
    private void initTheme() {
        try {
            if (Config.meetingInfo == null) {
                theme = 1;
            } else {
                String flatTheme = "";
                if (Config.meetingInfo.has("flatTheme")) {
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



}

/*
 * Runs the host's sign-in as a chain of server calls, each started from the previous call's
 * success callback. The button leads to clearSignInfo, then getSignInfo(true), then doQuery(true),
 * which fires updateSignInfo and doSign side by side; the start message and the countdown follow
 * only when updateSignInfo succeeds. mList (seats still to sign in, shown by adapter2), signList
 * (seat numbers already signed) and signCount are shared by these callbacks and by the RxBus
 * subscriber, all of them observed on the main thread. TimerService's ticks arrive in onUpdate,
 * and endSign closes everything at zero, or sooner when auto_complete sees mList empty. A failed
 * step only logs, so the chain stops where it failed.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.SignInAdapter2;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.data.User;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimerService;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * The host's monitor of the meeting's sign-in: who is still to sign in, the counts, and the
 * countdown (TimerService, Config.signSetting sign_time in seconds). Starting it clears the
 * meeting's logins, marks the meeting signing ('01'), signs the host in and sends MSG_LOGIN start;
 * MSG_LOGIN sign from the attendees updates the counts; at the end the meeting is marked '02' and
 * MSG_LOGIN end goes to everyone. The counterpart of VoteSignInShowActivity.
 */
public class SignInShowActivity extends BaseActivity implements TimerService.onUpdateListener, View.OnClickListener {

    /**
     * Title colour from meetingInfo, hex without '#'; an empty or "null" value leaves the tips
     * text in its layout colour.
     */
    private String color;
    private SignInAdapter2 adapter2;
    private Toolbar mToolbar;
    private TextView mTextTime;
    private TextView mTextSign;
    private ImageView mImgBg;
    private TextView mTextAllCount;
    private TextView mTextSignCount;
    private RelativeLayout mRlNum;
    private TextView mTextQd;
    private RecyclerView mRvData;
    private TextView mTvTips;
    /**
     * The meeting's id, read in initViews before getMeetingInfo runs; every query and update below
     * filters on it.
     */
    private String meetingId;
    /**
     * Set from the number of login rows the server returns, then raised by one for each seat that
     * leaves mList through a sign message or the host's own sign-in.
     */
    int signCount = 0;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Both settings are strings compared with "true", so any other value counts as off; a key
     * missing from signSetting keeps the default.
     */
    private String show_signed = "false";
    private String auto_complete = "false";
    /**
     * 0 means the red theme with a tomato toolbar, 1 the blue one; set by initTheme before the
     * layout is inflated.
     */
    private int theme;

    /**
     * Seats not yet signed in, in tid order. Entries are removed by passing a User built from just
     * a seat number, so which entry matches is decided by User's equality.
     */
    private List<User> mList = new ArrayList<>();
    /**
     * seat_no of every login already on the server, filled by getSignInfo and read by doQuery to
     * leave those seats out of mList.
     */
    private List<String> signList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views and toolbar take it.
        initTheme();
        setContentView(R.layout.activity_signin_show);
        init();
    }

    private void init() {
        initActionBar();
        initViews();
        // With show_signed off, the counts and list are never loaded on opening; getSignInfo then
        // runs only from the start button.
        if (show_signed.equals("true")) {
            mRlNum.setVisibility(View.VISIBLE);
            mRvData.setVisibility(View.VISIBLE);
            mTvTips.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(color) && !"null".equals(color)) {
                mTvTips.setTextColor(Color.parseColor("#" + color));
            }
            // false: counts and list are loaded, but nothing is started.
            getSignInfo(false);
        } else {
            mRlNum.setVisibility(View.GONE);
            mRvData.setVisibility(View.GONE);
            mTvTips.setVisibility(View.GONE);
        }
    }

    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("会议签到");
        if (theme == 0) {
            mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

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
        mRvData = findViewById(R.id.rv_data);
        mTextQd = findViewById(R.id.tv_qd);
        mRvData.setHasFixedSize(true);
        mRvData.setNestedScrollingEnabled(false);
        try {
            meetingId = Config.meetingInfo.getString("id");
            // If any of these reads throws, the rest of the block is skipped, including the colour
            // and the logo.
            if (Config.signSetting.has("show_signed")) {
                show_signed = Config.signSetting.getString("show_signed");
            }
            if (Config.signSetting.has("auto_complete")) {
                auto_complete = Config.signSetting.getString("auto_complete");
            }
            color = Config.meetingInfo.getString("color");
            Glide.with(this).load(Config.WEB_URL + "/" + Config.meetingInfo.getString("logo")).into(mImgBg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called only after meetingId is read, since its query filters on it.
        getMeetingInfo();

        mCompositeDisposable = new CompositeDisposable();
        Disposable mDisposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof EventEntity) {
                            EventEntity mEventEntity = (EventEntity) o;
                            // A sign_show event with the value "close" shuts this screen from
                            // elsewhere in the app.
                            if (mEventEntity.type.equals("sign_show")) {
                                if ("close".equals(mEventEntity.value)) {
                                    finish();
                                }
                            } else if (mEventEntity.type.equals("MQTT_MSG")) {
                                EventEntity.MQEntity mqEntity = mEventEntity.getMqEntity();
                                if (MsgType.MSG_LOGIN.equals(mqEntity.getMsgType())) {
                                    // The content is split on ';': part 0 is the JSON with the
                                    // action, and part 2 is taken as the seat number of the
                                    // attendee who signed.
                                    String[] data = mqEntity.getContent().split(";");
                                    String action = new JSONObject(data[0]).getString("action");
                                    //签到: 从未签到列表移除,签到人数加一
                                    if ("sign".equals(action) && mList.remove(new User(data[2]))) {
                                        signCount++;
                                        mTextSignCount.setText("" + signCount);
                                        adapter2.notifyDataSetChanged();
                                        // With auto_complete on, the last seat signing ends the
                                        // sign-in before the countdown runs out.
                                        if (auto_complete.equals("true") && mList.size() == 0) {
                                            endSign();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
        // Held so that onDestroy can drop the subscription.
        mCompositeDisposable.add(mDisposable);
        // Set through a static setter on TimerService, so this screen's onUpdate receives the
        // countdown ticks.
        TimerService.setOnUpdateListener(this);
    }

    /** The meeting's sign_status on the server decides the button: start, restart or running. */
    private void getMeetingInfo() {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", "select * from meeting where id='" + StringUtils.escapeHql(meetingId) + "'");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("getMeetingInfo onSuccess", data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("success")) {
                                // Only the first row is read; an empty rows array throws and is
                                // caught below, leaving the button text as it was.
                                String sign_status = jsonObject.getJSONArray("rows").getJSONObject(0).getString("sign_status");
                                // getString yields the text "null" for a JSON null, so an unset
                                // status and an empty one both mean the sign-in was never started.
                                if (sign_status.equals("null") || TextUtils.isEmpty(sign_status)) {
                                    mTextSign.setText("启动签到");
                                } else if (sign_status.equals("02")) {
                                    mTextSign.setText("重新签到");
                                } else if (sign_status.equals("01")) {
                                    // '01' means a sign-in is already running: startTime attaches
                                    // to it (or starts the timer) and disables the button.
                                    startTime();
                                }
                                // Shows 00:00 whenever TimerService reports no running countdown,
                                // so the clock has a value before any tick arrives.
                                if (!TimerService.isRunning()) {
                                    mTextTime.setText("00:00");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("getMeetingInfo onError", error);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sign) {
            // Only a restart is checked against Config.isAllowSignAgain; a first start always goes
            // ahead.
            if (mTextSign.getText().toString().equals("重新签到") && !Config.isAllowSignAgain) {
                ToastUtil.showSingletonShort("本次会议不允许多次签到");
                return;
            }
            // Every start, first or repeated, begins by deleting all of the meeting's logins, so
            // the count starts again from zero.
            clearSignInfo();
        }
    }

    private void clearSignInfo() {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", "delete from logins where meeting_id='" + StringUtils.escapeHql(meetingId) + "'");
        RequestManager.getInstance().mServiceStore.startSign(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("clearSignInfo onSuccess", data);
                        try {
                            if (new JSONObject(data).getBoolean("success")) {
                                // true: once the lists are reloaded, doQuery goes on to start the
                                // sign-in.
                                getSignInfo(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("clearSignInfo onError", error);
                    }
                }));
    }

    /** Who has signed in; then the seats still to sign in, and (start) the sign-in itself. */
    private void getSignInfo(final boolean start) {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        // Logins whose login_type is '02' are left out of both the count and signList.
        parameters.put("ql", "select * from logins where login_type<>'02' and meeting_id='" + StringUtils.escapeHql(meetingId) + "'");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("getSignInfo onSuccess", data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("success")) {
                                // The rows value is read as text and parsed back into an array.
                                JSONArray rows = new JSONArray(jsonObject.getString("rows"));
                                // Each counted row counts as one signed seat, so signCount starts
                                // from the server's number.
                                signCount = rows.length();
                                mTextSignCount.setText("" + signCount);
                                signList.clear();
                                for (int i = 0; i < rows.length(); i++) {
                                    signList.add(rows.getJSONObject(i).getString("seat_no"));
                                }
                                // doQuery runs only after signList is filled, because it leaves
                                // out the seats listed there.
                                doQuery(start);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("getSignInfo onError", error);
                    }
                }));
    }

    private void doQuery(final boolean start) {
        // Enabled devices of type '01' or '02', in tid order, are the seats expected to sign in;
        // their count is the total shown.
        final String sql = "select * from meeting_devices where meeting_id='" + StringUtils.escapeHql(meetingId)
                + "' and (dev_type='01' or dev_type='02') and enabled='01' order by tid asc";
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("doQuery onSuccess", data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("success")) {
                                // Rebuilt from scratch on each load, so after the logins are
                                // cleared every expected seat shows again.
                                mList.clear();
                                JSONArray rows = new JSONArray(jsonObject.getString("rows"));
                                mTextAllCount.setText("" + rows.length());
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject info = rows.getJSONObject(i);
                                    String mTid = info.getString("tid");
                                    //对未签到的占位
                                    if (!signList.contains(mTid)) {
                                        User user = new User();
                                        user.setUsername(info.getString("display_name"));
                                        user.setTid(mTid);
                                        // Any terminal_type other than '02' is stored as '01'.
                                        user.setTerminal_type("02".equals(info.getString("terminal_type")) ? "02" : "01");
                                        mList.add(user);
                                    }
                                }
                                // The seven-column grid and the adapter are built on the first
                                // load only; later loads hand the rebuilt list to the existing
                                // adapter.
                                if (null == adapter2) {
                                    mRvData.setLayoutManager(new GridLayoutManager(SignInShowActivity.this, 7));
                                    adapter2 = new SignInAdapter2(getApplicationContext(), R.layout.item_name, mList);
                                    mRvData.setAdapter(adapter2);
                                } else {
                                    adapter2.setNewData(mList);
                                }
                                // The start path runs only after both lists are loaded, so the
                                // host's own seat can still be found in the fresh mList when
                                // doSign succeeds.
                                if (start) {
                                    //将签到状态置为进行中,并为本机签到
                                    updateSignInfo();
                                    // Sent without waiting for updateSignInfo; the two requests
                                    // may finish in either order.
                                    doSign();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    private void updateSignInfo() {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", "update meeting set sign_status='01' where id='" + StringUtils.escapeHql(meetingId) + "'");
        RequestManager.getInstance().mServiceStore.startSign(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("updateSignInfo onSuccess", data);
                        try {
                            if (new JSONObject(data).getBoolean("success")) {
                                // Stored in Config so that other screens see the meeting as
                                // signing.
                                Config.meetingSignStatus = "01";
                                // sign_time is in seconds; if the key is missing, this throws and
                                // neither the start message nor the timer goes out.
                                int time = Config.signSetting.getInt("sign_time");
                                sendSignInfo("start", time);
                                startTime();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("updateSignInfo onError", error);
                    }
                }));
    }

    /** The host signs itself in (do_login). */
    private void doSign() {
        try {
            Map<String, String> parameters = Config.getParameters();
            // The host's seat number is its tid, the same value doQuery stores in each User.
            final String seat_no = Config.clientInfo.getString("tid");
            parameters.put("ip_addr", Config.clientInfo.getString("ip_addr"));
            parameters.put("seat_no", seat_no);
            parameters.put("uname", Config.clientInfo.getString("display_name"));
            parameters.put("meeting_id", meetingId);
            RequestManager.getInstance().mServiceStore.do_login(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            LogUtils.e("doSign onSuccess", data);
                            try {
                                if (new JSONObject(data).getBoolean("success")) {
                                    //签到成功 更新未签到列表和签到人数
                                    if (mList.remove(new User(seat_no))) {
                                        signCount++;
                                        mTextSignCount.setText("" + signCount);
                                        adapter2.notifyDataSetChanged();
                                    }
                                    // Marks this terminal as signed in.
                                    Config.sign_statu = 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doSign onError", error);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** MSG_LOGIN to everyone: "start" with the sign-in's time, or "end". */
    private void sendSignInfo(String action, int time) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", action);
        if (action.equals("start")) {
            // Seconds are split into minutes and seconds, with the minutes kept below 60 by % 60.
            // Example: 150 gives 2 and 30.
            jsonObject.put("durationMinute", (time / 60) % 60);
            jsonObject.put("durationSenconds", time % 60);
        }
        // Six fields joined by the literal text \~^ : sender name, tid, message type, the JSON,
        // the time in milliseconds and this terminal's IP.
        MqttManagerV3.getInstance().send(Config.clientInfo.getString("display_name")
                + "\\~^" + Config.clientInfo.getString("tid") + "\\~^"
                + MsgType.MSG_LOGIN + "\\~^" + jsonObject.toString()
                + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
    }

    private void startTime() {
        // A new countdown starts only when none is running, so reopening this screen during a
        // sign-in attaches to the running timer rather than restarting it.
        if (!ServiceUtils.isServiceWork(this, "svs.meeting.service.TimerService")) {
            try {
                Intent intent = new Intent(this, TimerService.class);
                intent.putExtra("time", Config.signSetting.getInt("sign_time"));
                intent.putExtra("id", meetingId);
                startService(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mTextSign.setText("签到中");
        mTextQd.setText("签到时间...");
        mTextSign.setEnabled(false);
    }

    @Override
    public void onUpdate(final int time) {
        // The UI changes are posted to the main thread, whichever thread the tick arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At zero the sign-in ends, and endSign sets the clock to 00:00 itself.
                if (time == 0) {
                    endSign();
                    return;
                }
                // Stored in Config so that other screens can show the time left. Example: 95 shows
                // 01:35.
                Config.durationMinute_sign = (time / 60) % 60;
                Config.durationSenconds_sign = time % 60;
                mTextTime.setText(String.format("%02d:%02d", Config.durationMinute_sign, Config.durationSenconds_sign));
            }
        });
    }

    /** Ends the sign-in: stops the countdown, marks the meeting '02' and sends MSG_LOGIN end. */
    private void endSign() {
        // The clock is cleared and the service stopped before the server is told, so the local
        // countdown stops even if the update fails.
        Config.durationMinute_sign = 0;
        Config.durationSenconds_sign = 0;
        mTextQd.setText("签到结束!...");
        mTextTime.setText("00:00");
        stopService(new Intent(this, TimerService.class));
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", "update meeting set sign_status='02' where id='" + StringUtils.escapeHql(meetingId) + "'");
        RequestManager.getInstance().mServiceStore.endSign(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("endSign onSuccess", data);
                        try {
                            if (new JSONObject(data).getBoolean("success")) {
                                // The end message and closing the screen both wait for the
                                // server's success; if it fails, the screen stays open with the
                                // timer already stopped.
                                Config.meetingSignStatus = "02";
                                sendSignInfo("end", 0);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("endSign onError", error);
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        //判断定时器是否还在运行,运行则提示
        if (ServiceUtils.isServiceWork(this, "svs.meeting.service.TimerService")) {
            // While the countdown runs, leaving needs a confirmation; finishing does not stop
            // TimerService, so the sign-in goes on, and reopening finds status '01' and attaches
            // to it again.
            final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance("签到进行中,确认返回吗? \n 返回后可通过\"签到\"按钮再次进入");
            dialogFragment.show(getSupportFragmentManager(), "showSignView");
            dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
                @Override
                public void onClickCancel() {
                    dialogFragment.dismissAllowingStateLoss();
                }

                @Override
                public void onClickOk() {
                    dialogFragment.dismissAllowingStateLoss();
                    SignInShowActivity.this.finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the RxBus subscription so this finished screen stops reacting to events.
        mCompositeDisposable.clear();
    }

    private void initTheme() {
        try {
            String flatTheme = "";
            if (Config.meetingInfo != null && Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            // flatTheme containing "red" selects the red theme (0); anything else, including a
            // missing key, selects the blue one (1).
            theme = StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red") ? 0 : 1;
            setTheme(theme == 0 ? R.style.redTheme : R.style.blueTheme);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

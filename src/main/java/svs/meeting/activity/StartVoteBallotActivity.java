/*
 * Shows one vote's options as radio buttons and sends the chosen option to the server as an
 * insert, while TimeIntentService counts down the time left. The bundle supplies the vote, its
 * title and the time; the options are parsed from the vote's content with Gson and sorted by
 * numeric index before any button is made. Each tick arrives in onUpdate, which refreshes the
 * clock and, at zero, clears Config.vote_statu, stops the service and then either closes the vote
 * or finishes. Config.vote_statu stays 1 from onCreate until the countdown reaches zero.
 */
package svs.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.data.VoteOptions;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;

/**
 * The ballot, opened on MSG_VOTE start: the vote's options (VoteOptions from its content, by index),
 * one to choose, and the countdown (TimeIntentService, "time" seconds). The ballot is a vote_result
 * row: vote_id, seat_no (the last part of this terminal's IP, as the host's checks read it), uname,
 * ip_addr and result (the chosen option's index). When the time is up the host's screen closes the
 * vote (votes.status '03', MSG_VOTE close to everyone) and an attendee's screen closes.
 */
public class StartVoteBallotActivity extends BaseActivity implements TimeIntentService.onUpdateListener {

    private Toolbar mToolbar;
    private TextView mTextTime;
    private RadioGroup mRgOptions;
    private Button mBtnSubmit;
    /**
     * The vote from the intent: its id goes into the ballot and the close update, and its content
     * holds the options.
     */
    private VoteBallotEntity entity;
    private int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
        setContentView(R.layout.activity_start_vote_ballot);
        Bundle bundle = getIntent().getExtras();
        // The bundle must carry "voteballot" and "time", the time being in seconds.
        entity = (VoteBallotEntity) bundle.getSerializable("voteballot");
        int time = bundle.getInt("time");
        // Marks a vote as open on this terminal until the countdown reaches zero.
        Config.vote_statu = 1;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("投票表决");
        if (theme == 0) {
            mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
        }
        setSupportActionBar(mToolbar);
        ((TextView) findViewById(R.id.tv_title)).setText(bundle.getString("title"));
        mTextTime = findViewById(R.id.tv_time);
        mRgOptions = findViewById(R.id.rg_options);
        mBtnSubmit = findViewById(R.id.btn_submit);

        List<VoteOptions> options = new Gson().fromJson(entity.getContent(), new TypeToken<List<VoteOptions>>() {
        }.getType());
        // Indexes are numeric strings, and a non-number throws here. Example: indexes "2", "1" and
        // "3" put the buttons in the order 1, 2, 3.
        Collections.sort(options, new Comparator<VoteOptions>() {
            @Override
            public int compare(VoteOptions o1, VoteOptions o2) {
                return Integer.parseInt(o1.getIndex()) - Integer.parseInt(o2.getIndex());
            }
        });
        for (VoteOptions option : options) {
            RadioButton button = new RadioButton(this);
            // The generated id lets the group report which button is checked, and the option rides
            // on the tag for submit.
            button.setId(View.generateViewId());
            button.setText(option.getOption_name());
            button.setTextSize(20);
            button.setTag(option);
            mRgOptions.addView(button);
        }
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = mRgOptions.getCheckedRadioButtonId();
                // -1 is RadioGroup's value when nothing is checked.
                if (checked == -1) {
                    ToastUtil.showSingletonShort("请选择投票选项");
                    return;
                }
                submit((VoteOptions) findViewById(checked).getTag());
            }
        });

        showTime(time);
        TimeIntentService.setOnUpdateListener(this);
        Intent intent = new Intent(this, TimeIntentService.class);
        intent.putExtra("time", time);
        startService(intent);
    }

    private void submit(VoteOptions option) {
        try {
            String ip = Config.CLIENT_IP;
            // seat_no is the text after the last dot of the IP. Example: a.b.c.23 gives "23".
            String seat_no = ip.substring(ip.lastIndexOf(".") + 1);
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // result stores the option's index, not its name.
            String ql = "insert into vote_result (vote_id, seat_no, uname, ip_addr, result, create_time) values ('"
                    + StringUtils.escapeHql(entity.getId()) + "','" + StringUtils.escapeHql(seat_no) + "','"
                    + StringUtils.escapeHql(Config.clientInfo.getString("display_name")) + "','" + StringUtils.escapeHql(ip) + "','"
                    + StringUtils.escapeHql(option.getIndex()) + "','" + now + "')";
            Map<String, String> parameters = Config.getParameters();
            parameters.put("type", "hql");
            parameters.put("ql", ql);
            // Disabled before the request goes out, so a second tap cannot send another row while
            // waiting; every failure path enables it again.
            mBtnSubmit.setEnabled(false);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            LogUtils.e("submit onSuccess", data);
                            try {
                                if (new JSONObject(data).getBoolean("success")) {
                                    ToastUtil.showSingletonShort("投票成功,请等待投票结束");
                                    // After success the options are locked and the button stays
                                    // disabled, so this screen sends only one ballot.
                                    for (int i = 0; i < mRgOptions.getChildCount(); i++) {
                                        mRgOptions.getChildAt(i).setEnabled(false);
                                    }
                                    // This return skips the failure message; a reply with success
                                    // false or one that cannot be parsed falls through to it.
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ToastUtil.showSingletonShort("投票失败,请重新提交");
                            mBtnSubmit.setEnabled(true);
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("submit onError", error);
                            ToastUtil.showSingletonShort("投票失败,请重新提交");
                            mBtnSubmit.setEnabled(true);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showTime(int t) {
        // Writes the same Config fields as the sign-in clock. Example: 125 seconds shows 02:05.
        Config.durationMinute_sign = (t / 60) % 60;
        Config.durationSenconds_sign = t % 60;
        mTextTime.setText(String.format("%02d:%02d", Config.durationMinute_sign, Config.durationSenconds_sign));
    }

    @Override
    public void onUpdate(final int t) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTime(t);
                // Positive ticks only update the clock; zero ends the ballot.
                if (t > 0) {
                    return;
                }
                Config.vote_statu = 0;
                stopService(new Intent(StartVoteBallotActivity.this, TimeIntentService.class));
                try {
                    // A terminal whose dev_type is "01" closes the vote for everyone and keeps
                    // this screen open; any other terminal just closes the screen.
                    if (Config.clientInfo.getString("dev_type").equals("01")) {
                        closeVote();
                    } else {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The host ends the vote: votes.status '03', then MSG_VOTE close with the vote to everyone. */
    private void closeVote() {
        Map<String, String> re = Config.getParameters();
        re.put("type", "hql");
        re.put("batch", "1");
        re.put("ql", "update votes set status='03' where id='" + StringUtils.escapeHql(entity.getId()) + "'");
        re.put("encoding", "utf-8");
        RequestManager.getInstance().mServiceStore.endVoteBallot(re)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver<String>(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("closeVote onSuccess", result);
                        try {
                            // If the server refuses the update, nothing is sent, so attendees get
                            // no close message.
                            if (!new JSONObject(result).getBoolean("success")) {
                                return;
                            }
                            // The status is set on the entity before it is serialised, so the
                            // close message carries '03' with the vote's data.
                            entity.setStatus("03");
                            JSONObject json = new JSONObject();
                            json.put("action", "close");
                            json.put("data", new JSONObject(new Gson().toJson(entity)));
                            // The same six-field \~^ format as the other MQTT messages, with
                            // MSG_VOTE as the type.
                            MqttManagerV3.getInstance().send(Config.clientInfo.getString("display_name") + "\\~^"
                                    + Config.clientInfo.getString("tid") + "\\~^" + MsgType.MSG_VOTE + "\\~^" + json.toString()
                                    + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        LogUtils.e("closeVote onError", message);
                    }
                }));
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

/*
 * Lists the current meeting's votes and lets the host start a vote or open its result. onResume
 * reloads the votes table into two parallel collections: the raw JSON rows and the entities the
 * adapter shows. Because both are filled in the same order, a tapped position indexes both.
 * Starting a vote runs as a chain of callbacks on the main thread: the status update, then for a
 * vote with its own sign-in a query of its signed seats, then one MQTT message per target, then a
 * reload. The sign-in and result screens receive the tapped entity as a Serializable extra.
 */
package svs.meeting.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.VoteBallot2Adapter;
import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;

/**
 * The host's list of the meeting's votes ("投票表决"). A vote with its own sign-in (atts alone_sign
 * "true") whose sign-in has not ended opens VoteSignInShowActivity; any other vote is started here:
 * votes.status '02' and MSG_VOTE start with the vote's row (to the vote's signed-in seats and this
 * one, or to everyone). A closed vote opens its result.
 */
public class VoteBallotActivity extends BaseActivity implements BaseQuickAdapter.OnItemChildClickListener {

    private Toolbar mToolbar;
    private RecyclerView mRvData;
    private VoteBallot2Adapter adapter;
    /**
     * Holds the same votes in the same order as rows; the adapter is handed this exact list, so a
     * click position reads the vote that is displayed.
     */
    private List<VoteBallotEntity> mList = new ArrayList<>();
    /**
     * The raw query result, kept so startVote can send the whole row, including columns the entity
     * does not carry.
     */
    private JSONArray rows = new JSONArray();
    /**
     * 0 selects the red style and 1 the blue one; it is set by initTheme before the layout is
     * inflated.
     */
    private int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a theme applied after inflation does not reach
        // views that already exist.
        initTheme();
        setContentView(R.layout.activity_vote_ballot);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("投票表决");
        // Only the red theme recolours the toolbar; the blue theme keeps the layout's own colour.
        if (theme == 0) {
            mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mRvData = findViewById(R.id.rv_data);
        mRvData.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VoteBallot2Adapter(R.layout.item_vote_ballot, mList);
        adapter.setOnItemChildClickListener(this);
        mRvData.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate refreshes the statuses when the sign-in or result
        // screen closes and this one returns.
        getVotes();
    }

    private void getVotes() {
        try {
            Map<String, String> parameters = Config.getParameters();
            parameters.put("type", "hql");
            // Ordering by pos fixes the list order, and with it the positions that mList and rows
            // share.
            parameters.put("ql", "select * from votes where meeting_id='" + StringUtils.escapeHql(Config.meetingInfo.getString("id")) + "' order by pos");
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            LogUtils.e("getVotes onSuccess", data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // On a false success flag, or on any JSON error, the previous list
                                // stays on screen unchanged.
                                if (jsonObject.getBoolean("success")) {
                                    rows = new JSONArray(jsonObject.getString("rows"));
                                    List<VoteBallotEntity> list = new ArrayList<>();
                                    for (int i = 0; i < rows.length(); i++) {
                                        list.add(toEntity(rows.getJSONObject(i)));
                                    }
                                    // Both fields are replaced in the same callback, so index i of
                                    // mList and of rows names the same vote.
                                    mList = list;
                                    adapter.setNewData(mList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("getVotes onError", error);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A votes row as the entity the screens pass on; a null column reads as "null". */
    private VoteBallotEntity toEntity(JSONObject row) throws JSONException {
        VoteBallotEntity entity = new VoteBallotEntity();
        entity.setId(row.getString("id"));
        entity.setMeeting_id(row.getString("meeting_id"));
        entity.setPos(row.getInt("pos"));
        entity.setVote_name(row.getString("vote_name"));
        entity.setVote_mode(row.getString("vote_mode"));
        entity.setStatus(row.getString("status"));
        entity.setSign_status(row.getString("sign_status"));
        entity.setDuration(row.getString("duration"));
        entity.setContent(row.getString("content"));
        entity.setAtts(row.getString("atts"));
        entity.setSign_rate_fact(row.getString("sign_rate_fact"));
        //通过率,默认51
        JSONObject atts = new JSONObject(row.getString("atts"));
        entity.setPass_rate(atts.has("pass_rate") ? atts.getString("pass_rate") : "51");
        return entity;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        // The position comes from the adapter, which was given mList, so it indexes mList and rows
        // alike.
        VoteBallotEntity item = mList.get(position);
        Bundle bundle = new Bundle();
        if (view.getId() == R.id.btn_start) {
            try {
                JSONObject atts = new JSONObject(item.getAtts());
                // Example: alone_sign "true" with sign_status "01" opens the sign-in screen, while
                // the same vote with sign_status "02" is started at once. A missing alone_sign key
                // throws, and the tap then does nothing.
                if (atts.getString("alone_sign").equals("true") && !"02".equals(item.getSign_status())) {
                    bundle.putString("voteId", item.getId());
                    bundle.putSerializable("voteballot", item);
                    Helper.switchActivity(this, VoteSignInShowActivity.class, bundle);
                } else {
                    // The raw row is sent rather than the entity, so receivers get every column
                    // that the select returned.
                    startVote(rows.getJSONObject(position), atts.getString("alone_sign").equals("true"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.btn_check) {
            bundle.putString("title", item.getVote_name());
            bundle.putString("id", item.getId());
            bundle.putSerializable("voteballot", item);
            bundle.putInt("type", 2);
            Helper.switchActivity(this, CheckResultActivity.class, bundle);
        }
    }

    /**
     * The status change runs first, and messages go out only after the server reports success, so
     * no message announces a vote the table still holds as not started.
     */
    private void startVote(final JSONObject vote, final boolean aloneSign) throws JSONException {
        final String voteId = vote.getString("id");
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", "update votes set status='02' where id='" + StringUtils.escapeHql(voteId) + "'");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("startVote onSuccess", data);
                        try {
                            if (new JSONObject(data).getBoolean("success")) {
                                // Changes the in-memory row so that the payload sent below already
                                // carries status '02'; this object lives inside rows until the
                                // reload replaces it.
                                vote.put("status", "02");
                                if (aloneSign) {
                                    sendVoteToSigned(vote);
                                } else {
                                    sendVote(vote, "");
                                }
                                // The reload starts while the queued sends of sendVoteToSigned are
                                // still pending; it only refreshes the list and does not wait for
                                // them.
                                getVotes();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("startVote onError", error);
                    }
                }));
    }

    /** A vote with its own sign-in goes to this seat and to the seats signed in to the vote. */
    private void sendVoteToSigned(final JSONObject vote) throws JSONException {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        // login_type<>'02' picks the same rows that the detail screen counts as signed in to this
        // vote.
        parameters.put("ql", "select * from vote_logins where login_type<>'02' and vote_id='" + StringUtils.escapeHql(vote.getString("id")) + "'");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("success")) {
                                // This seat always gets one message, even when no other seat has
                                // signed in to the vote.
                                sendVote(vote, Config.CLIENT_IP);
                                JSONArray signed = new JSONArray(jsonObject.getString("rows"));
                                for (int i = 0; i < signed.length(); i++) {
                                    String ipAddr = signed.getJSONObject(i).getString("ip_addr");
                                    // Skips this seat's own address so it does not receive the
                                    // vote twice; any other address repeated across rows is sent
                                    // once per row.
                                    if (!ipAddr.equals(Config.CLIENT_IP)) {
                                        sendVote(vote, ipAddr);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("sendVoteToSigned onError", error);
                    }
                }));
    }

    private void sendVote(JSONObject vote, String ip) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("action", "start");
        data.put("data", vote);
        // The text is six fields joined by the literal separator backslash, tilde, caret: display
        // name, tid, MSG_VOTE, the object {"action":"start","data":row}, the current time in
        // milliseconds and this seat's address. The ip parameter goes to send as a separate
        // argument and is not part of the text.
        MqttManagerV3.getInstance().send(Config.clientInfo.getString("display_name") + "\\~^"
                + Config.clientInfo.getString("tid") + "\\~^" + MsgType.MSG_VOTE + "\\~^" + data.toString()
                + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, ip);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initTheme() {
        try {
            String flatTheme = "";
            if (Config.meetingInfo != null && Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            // Example: a flatTheme of "flat-red" gives 0 and the red style; an absent key, an
            // empty value or "blue" gives 1.
            theme = StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red") ? 0 : 1;
            setTheme(theme == 0 ? R.style.redTheme : R.style.blueTheme);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows the sign-in result for the meeting or, when a vote entity is passed, for that vote. Two
 * queries run one after the other. The first loads the signed-in rows into the list and collects
 * their seat numbers. The second loads the meeting's enabled devices and keeps those whose tid is
 * not among those seat numbers as the unsigned grid. For a vote, the same scope condition
 * restricts seat_no in the first query and tid in the second, so both counts cover the same set of
 * seats.
 */
package svs.meeting.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.SignInAdapter2;
import svs.meeting.adapter.YSignInAdapter;
import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;
import svs.meeting.data.SignInfoEntity;
import svs.meeting.data.User;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;

/**
 * Who signed in (YSignInAdapter) and who did not (SignInAdapter2), for the meeting ("type" 1 or 2:
 * logins) or for one vote ("title" and "voteballot": vote_logins, within the vote's scope).
 */
public class VoteBallotDetailActivity extends BaseActivity {

    private Toolbar mToolbar;
    private TextView mTextSignCount;
    private TextView mTextUnsignCount;
    private YSignInAdapter signedAdapter;
    private SignInAdapter2 unsignedAdapter;
    /**
     * Null when no "voteballot" extra was passed; the title and both queries branch on that.
     */
    private VoteBallotEntity entity;
    /**
     * Read once in onCreate and used by both queries.
     */
    private String meetingId;
    private int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
        setContentView(R.layout.activity_vote_ballot_detail);
        Bundle bundle = getIntent().getExtras();
        // getExtras is dereferenced directly, so the screen must be opened with a bundle even in
        // the meeting case.
        entity = (VoteBallotEntity) bundle.getSerializable("voteballot");

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("签到结果");
        if (theme == 0) {
            mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mTextSignCount = findViewById(R.id.tv_qd_count);
        mTextUnsignCount = findViewById(R.id.tv_wqd_count);
        signedAdapter = new YSignInAdapter(new ArrayList<SignInfoEntity>(), this);
        ((ListView) findViewById(R.id.listview)).setAdapter(signedAdapter);
        RecyclerView rvData = findViewById(R.id.rv_data);
        // The unsigned seats are laid out seven to a row.
        rvData.setLayoutManager(new GridLayoutManager(this, 7));
        unsignedAdapter = new SignInAdapter2(getApplicationContext(), R.layout.item_name, new ArrayList<User>());
        rvData.setAdapter(unsignedAdapter);
        try {
            meetingId = Config.meetingInfo.getString("id");
            TextView tvTitle = findViewById(R.id.tv_title2);
            // The meeting case shows the meeting name; the vote case shows the "title" extra, not
            // the entity's own vote name.
            tvTitle.setText(entity == null ? Config.meetingInfo.getString("name") : "投票名称:  " + bundle.getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Started last, after meetingId and both adapters are set, because its callbacks use them.
        getSignInfo();
    }

    /** The vote's scope ("scope_type" "02": only the seats of "scope_ids") as a condition on column. */
    private String scope(String column) {
        // Empty means no restriction. That is the result for any scope_type other than "02", and
        // also whenever atts lacks a needed key or does not parse.
        String condition = "";
        try {
            JSONObject atts = new JSONObject(entity.getAtts());
            if (atts.getString("scope_type").equals("02")) {
                StringBuilder ids = new StringBuilder();
                // Example: scope_ids "3, 7" gives " and seat_no in ('3','7')"; each id is trimmed
                // and escaped before it is quoted.
                for (String id : atts.getString("scope_ids").split(",")) {
                    ids.append(ids.length() == 0 ? "'" : ",'").append(StringUtils.escapeHql(id.trim())).append("'");
                }
                condition = " and " + column + " in (" + ids + ")";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return condition;
    }

    private void getSignInfo() {
        String sql = entity == null
                ? "select * from logins where login_type<>'02' and meeting_id='" + StringUtils.escapeHql(meetingId) + "'"
                : "select * from vote_logins where login_type<>'02' and vote_id='" + StringUtils.escapeHql(entity.getId()) + "'" + scope("seat_no");
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        // The ordering is appended after the scope condition, so the whole where clause comes
        // before it.
        parameters.put("ql", sql + " order by seat_no");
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
                                String rows = jsonObject.getString("rows");
                                // Gson maps the rows to entities for the list, and the same string
                                // is parsed again below as a JSONArray to read the seat numbers.
                                List<SignInfoEntity> signed = new Gson().fromJson(rows, new TypeToken<List<SignInfoEntity>>() {
                                }.getType());
                                signedAdapter.setList(signed);
                                mTextSignCount.setText("" + signed.size());
                                List<String> signList = new ArrayList<>();
                                JSONArray array = new JSONArray(rows);
                                for (int i = 0; i < array.length(); i++) {
                                    // These seat_no values are later compared with device tid as
                                    // strings. A row without seat_no throws here, which skips the
                                    // unsigned query.
                                    signList.add(array.getJSONObject(i).getString("seat_no"));
                                }
                                // The unsigned query needs this seat list, so it starts only after
                                // the signed query succeeds; on failure the unsigned grid and its
                                // count keep their previous values.
                                getUnsigned(signList);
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

    private void getUnsigned(final List<String> signList) {
        String sql = "select * from meeting_devices where meeting_id='" + StringUtils.escapeHql(meetingId) + "'"
                + " and (dev_type='01' or dev_type='02') and enabled='01'"
                + (entity == null ? "" : scope("tid")) + " order by tid asc";
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("getUnsigned onSuccess", data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("success")) {
                                List<User> unsigned = new ArrayList<>();
                                JSONArray rows = new JSONArray(jsonObject.getString("rows"));
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject info = rows.getJSONObject(i);
                                    // Example: a signList of ['3'] with devices of tid '3' and '5'
                                    // leaves only device 5 in the unsigned grid.
                                    if (!signList.contains(info.getString("tid"))) {
                                        User user = new User(info.getString("tid"));
                                        user.setUsername(info.getString("display_name"));
                                        // Any terminal_type other than '02' is shown as '01'.
                                        user.setTerminal_type("02".equals(info.getString("terminal_type")) ? "02" : "01");
                                        unsigned.add(user);
                                    }
                                }
                                unsignedAdapter.setNewData(unsigned);
                                mTextUnsignCount.setText("" + unsigned.size());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("getUnsigned onError", error);
                    }
                }));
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
            theme = StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red") ? 0 : 1;
            setTheme(theme == 0 ? R.style.redTheme : R.style.blueTheme);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

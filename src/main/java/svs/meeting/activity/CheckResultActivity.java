package svs.meeting.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.VoteResultAdapter;
import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;
import svs.meeting.data.VoteOptions;
import svs.meeting.data.VoteResultBean;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;

/**
 * A vote's result: every option of the vote (by index) with the number of ballots (vote_result
 * rows) that chose it, an option nobody chose with 0, and 通过 or 未通过 by the vote's pass rate.
 */
public class CheckResultActivity extends BaseActivity {

    private Toolbar mToolbar;
    private VoteResultAdapter adapter;
    private VoteBallotEntity entity;
    private String voteId;
    private int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
        setContentView(R.layout.activity_check_result);
        Bundle bundle = getIntent().getExtras();
        voteId = bundle.getString("id");
        entity = (VoteBallotEntity) bundle.getSerializable("voteballot");

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("投票结果");
        if (theme == 0) {
            mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        ((TextView) findViewById(R.id.tv_title)).setText(bundle.getString("title"));
        RecyclerView rvData = findViewById(R.id.rv_data);
        rvData.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VoteResultAdapter(R.layout.item_vote_result, new ArrayList<VoteResultBean>());
        rvData.setAdapter(adapter);
        getResult();
    }

    private void getResult() {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", "select result, count(*) as total from vote_result where vote_id='" + StringUtils.escapeHql(voteId) + "' group by result");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.e("getResult onSuccess", data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("success")) {
                                Map<String, Integer> totals = new HashMap<>();
                                JSONArray rows = new JSONArray(jsonObject.getString("rows"));
                                for (int i = 0; i < rows.length(); i++) {
                                    totals.put(rows.getJSONObject(i).getString("result"), rows.getJSONObject(i).getInt("total"));
                                }
                                List<VoteOptions> options = new Gson().fromJson(entity.getContent(), new TypeToken<List<VoteOptions>>() {
                                }.getType());
                                Collections.sort(options, new Comparator<VoteOptions>() {
                                    @Override
                                    public int compare(VoteOptions o1, VoteOptions o2) {
                                        return Integer.parseInt(o1.getIndex()) - Integer.parseInt(o2.getIndex());
                                    }
                                });
                                List<VoteResultBean> results = new ArrayList<>();
                                int cast = 0;
                                for (VoteOptions option : options) {
                                    Integer total = totals.get(option.getIndex());
                                    int count = total == null ? 0 : total;
                                    results.add(new VoteResultBean(option.getOption_name(), count));
                                    cast += count;
                                }
                                adapter.setNewData(results);
                                boolean passed = cast > 0 && results.get(0).getTotal() * 100.0 / cast >= Double.parseDouble(entity.getPass_rate());
                                ((TextView) findViewById(R.id.tv_outcome)).setText(passed ? "通过" : "未通过");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("getResult onError", error);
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

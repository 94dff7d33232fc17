/*
 * Shows the current meeting's agenda as a numbered list. onCreate reads the client's dev_type and
 * isleader codes from Config.clientInfo and wires a button that opens FilesActivity. It also
 * attaches an anonymous adapter that reads every row directly from the jsonArray field when
 * binding. onResume queries the agendas for Config.meetingId on an IO thread. Back on the main
 * thread, it replaces jsonArray with the returned rows, puts the total speak_time in hours into
 * the toolbar title, and refreshes the list. The adapter reads the field itself, so reassigning
 * jsonArray before notifyDataSetChanged is what makes the new rows appear.
 */
package svs.meeting.shapediagram;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.app.FilesActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.MyWUtil;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;

public class MeetingAgendaActivity extends BaseActivity {

    private RecyclerView recyclerView;
    RecyclerView.Adapter recyclerViewAdapter;
    /**
     * Agenda rows currently shown. The array starts empty in onCreate and is swapped for a whole
     * new array in onResume, not edited in place.
     */
    private JSONArray jsonArray;
    private TextView agendaTime;
    private Toolbar mToolbar;
    private Button to_file_activity;
    /**
     * Role codes read from Config.clientInfo and compared against "01" and "02". If reading them
     * fails, any field not yet read stays null.
     */
    private String dev_type;
    private String isleader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_agenda);

        try {
            // getString throws when a key is missing. If dev_type is missing, isleader is never
            // read, because the catch skips the rest of the block.
            dev_type = Config.clientInfo.getString("dev_type");
            isleader = Config.clientInfo.getString("isleader");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        to_file_activity = findViewById(R.id.to_file_activity);
        to_file_activity.setOnClickListener(e->
                Helper.switchActivity(this, FilesActivity.class));

        // Must run after dev_type and isleader are assigned, because it compares both.
        setServierVisivble();
        recyclerView = findViewById(R.id.agenda_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Empty so that getItemCount returns 0 until the query in onResume answers.
        jsonArray = new JSONArray();
        recyclerViewAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_agenda, parent, false);
                return new MyAgendaHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                try {
                    // Joins the two times with "~", so begin_time "09:00" and end_time "09:30"
                    // show as "09:00~09:30".
                    String time = jsonArray.getJSONObject(position).getString("begin_time")
                            + "~" + jsonArray.getJSONObject(position).getString("end_time");
                    String name = jsonArray.getJSONObject(position).getString("name");
                    String speaker = jsonArray.getJSONObject(position).getString("speaker");
                    String speakTime = jsonArray.getJSONObject(position).getString("speak_time");

                    ((MyAgendaHolder) holder).setValue("" + (position + 1), time, name, speaker, speakTime);
                } catch (JSONException e) {
                    // If a row lacks any of the five keys, setValue is skipped and a recycled
                    // holder keeps the text it showed before.
                    e.printStackTrace();
                }
            }

            @Override
            public int getItemCount() {
                return jsonArray.length();
            }
        };
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The CASE yields 1 for a null sort_index and 0 otherwise, so unsorted rows go last; the
        // rest are ordered by sort_index, then create_time.
        String QL = "select * from agendas where meeting_id =" + Config.meetingId + " order by " +
                "case when sort_index is null then 1 else 0 end asc, sort_index asc, create_time asc";
        Map query = Config.getParameters();
        query.put("type", "hql");
        query.put("ql", QL);
        // The query runs on an IO thread and the callbacks run on the main thread, which onSuccess
        // needs because it touches the toolbar and the adapter.
        RequestManager.getInstance().mServiceStore.do_query(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject dataObject = new JSONObject(result);
                            jsonArray = dataObject.getJSONArray("rows");
                            // Sums speak_time over all rows in minutes; optLong gives 0 for a
                            // missing or non-numeric value, so such a row adds nothing.
                            long time = 0;
                            for (int index = 0; index < jsonArray.length(); index++) {
                                time += jsonArray.getJSONObject(index).optLong("speak_time");
                            }
                            // time / 60.0 turns minutes into hours before MyWUtil.retainDecimal is
                            // called with 1, e.g. 150 minutes gives 2.5. The toolbar is first
                            // installed here, on each successful response, not in onCreate.
                            initActionBar("会议议程安排  （预计需要时间" + MyWUtil.retainDecimal("" + time / 60.0, 1) + "小时)");
                            // Must follow the reassignment of jsonArray, since the adapter reads
                            // the field at bind time.
                            recyclerViewAdapter.notifyDataSetChanged();
                            System.out.println(dataObject);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Errors are only logged; the list keeps whatever rows it already had.
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id comes from the up arrow enabled in initActionBar, and pressing it closes
        // this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Titles the toolbar and tints it with R.color.tomato when meetingInfo's flatTheme contains
     * "red". It then installs the toolbar as the support action bar with an up arrow. Each refresh
     * calls this again and reapplies the same settings.
     */
    private void initActionBar(String title) {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(title);
        try {
            String flatTheme = "";
            // The has check leaves flatTheme empty when the key is absent, so the toolbar keeps
            // its default color.
            if (Config.meetingInfo.has("flatTheme"))
                flatTheme = Config.meetingInfo.getString("flatTheme");
            if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Picks one block of Config.func_config by role: dev_type "01" picks func_01 and "02" picks
     * func_02. isleader "01" is checked last, so it overrides both with func_05. The method
     * returns early when func_config is null or no block is picked, then copies the block's
     * btns01, btns02 and btns05 entries into a local array.
     */
    public void setServierVisivble() {

        JSONObject func_config = Config.func_config;

        if (func_config == null) return;

        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = null;

            if (dev_type.equals("01")) {
                jsonObject = func_config.getJSONObject("func_01");
            }
            if (dev_type.equals("02")) {
                jsonObject = func_config.getJSONObject("func_02");

            }
            if (isleader.equals("01")) {
                jsonObject = func_config.getJSONObject("func_05");
            }
            if (jsonObject == null) return;

            // All three keys must exist; a missing one throws, and the catch ends the method at
            // that point.
            JSONArray jsonArray01 = jsonObject.getJSONArray("btns01");
            JSONArray jsonArray02 = jsonObject.getJSONArray("btns02");
            JSONArray jsonArray05 = jsonObject.getJSONArray("btns05");

            for (int j = 0; jsonArray01 != null && j < jsonArray01.length(); j++) {
                jsonArray.put(jsonArray01.get(j));
            }

            for (int j = 0; jsonArray02 != null && j < jsonArray02.length(); j++) {
                jsonArray.put(jsonArray02.get(j));
            }

            for (int j = 0; jsonArray05 != null && j < jsonArray05.length(); j++) {
                JSONObject jsonObject1 = jsonArray05.getJSONObject(j);
                // Entries in btns05 labelled "结束会议" or "暂停会议" are kept only when dev_type is "01".
                if (!dev_type.equals("01") && (jsonObject1.getString("label").equals("结束会议") || jsonObject1.getString("label").equals("暂停会议")))
                    continue;
                jsonArray.put(jsonArray05.get(j));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

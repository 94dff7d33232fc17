/*
 * Shows the seating plan for Config.meetingId in a MeetingMapView. onResume fires two independent
 * queries on IO threads, each handled on the main thread. The first loads the meeting row, parses
 * its layout_info string as JSON and passes it to setData. The second loads the meeting's dots,
 * joined with device display names and terminal types, and passes them to setDataDots. Of the two
 * setters, only setDataDots requests a redraw.
 */
package svs.meeting.shapediagram;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;

public class MyMeetingMap extends BaseActivity {

    private Toolbar mToolbar;
    MeetingMapView myView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_map);

        // The toolbar is set up before the map view is looked up; its title is fixed, unlike the
        // agenda screen's.
        initActionBar();
        myView = findViewById(R.id.my_view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Selects the meeting by id; only the first returned row is used.
        String QL = "select * from meeting where id =" + Config.meetingId;
        Map query = Config.getParameters();
        query.put("type", "hql");
        query.put("ql", QL);
        RequestManager.getInstance().mServiceStore.do_query(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject dataObject = new JSONObject(result);
                            System.out.println(dataObject);
                            // layout_info is a JSON string inside the row, so it is parsed a
                            // second time. With no rows, getJSONObject(0) throws, the exception is
                            // printed and the view gets no layout.
                            myView.setData(new JSONObject(dataObject.getJSONArray("rows").getJSONObject(0).getString("layout_info")));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));

        // The left outer join keeps every dot of the meeting, even when no device in
        // meeting_devices has its devices_name. drawDots handles the string "null" for both
        // terminal_type and display_name.
        String QLQUERY = "select a.*,b.display_name,b.terminal_type from meeting_dots" + " a left outer join (select * from meeting_devices where " + "meeting_id=" + Config.meetingId + ") b on a.devices_name=b.name" + " where a.meeting_id=" + Config.meetingId ;
        Map queryMethod = Config.getParameters();
        queryMethod.put("type", "hql");
        queryMethod.put("ql", QLQUERY);
        RequestManager.getInstance().mServiceStore.do_query(queryMethod)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject dataObject = new JSONObject(result);
                            System.out.println("****************" + result);
                            // getString also turns a boolean true into "true", so a string or a
                            // boolean success flag both pass. Any other value leaves the dots
                            // unset.
                            if (dataObject.getString("success").equals("true"))
                                myView.setDataDots(dataObject.getJSONArray("rows"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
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
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Titles the toolbar and tints it with R.color.tomato when meetingInfo's flatTheme contains
     * "red". It then installs the toolbar as the action bar, whose up arrow is handled in
     * onOptionsItemSelected.
     */
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("与会分布图");
        try {
            String flatTheme = "";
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

}

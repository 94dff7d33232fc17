/*
 * Builds a horizontal row of feature tiles from the global Config and opens a matching activity
 * when a tile is tapped. When Config.func_config is absent a fixed default list is used; otherwise
 * initMenu assembles tiles from the function config section chosen by device type and leader flag.
 * Either way the list is then pruned by the boolean switches in Config.clientButtons, keyed by
 * tile label, before it is handed to the adapter. Tile labels drive everything: they select the
 * icon, the visibility switch and the target activity, so the same strings must match in all three
 * places.
 */
package svs.meeting.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.CalculatorActivity;
import svs.meeting.activity.FilesShowOfPerson;
import svs.meeting.activity.NotesActivity;
import svs.meeting.adapter.MyFragmentAdapter;
import svs.meeting.app.PrivacyActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.shapediagram.MeetingAgendaActivity;
import svs.meeting.shapediagram.MyMeetingMap;
import svs.meeting.util.Helper;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.widgets.StrokeTextView;

public class MyFragment extends Fragment {

    private StrokeTextView textView;
    private ImageView imgBg;
    private RecyclerView rcView;
    private String dev_type;
    private String isleader;
    /**
     * Tiles shown in the row; the click handler indexes it with the adapter position, so it must
     * stay in step with what the adapter displays.
     */
    private List<HomeBean> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarHelper.translucent(getActivity(), Color.WHITE);
        StatusBarHelper.setStatusBarLightMode(getActivity());
        return inflater.inflate(R.layout.fragment_my, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = view.findViewById(R.id.to_privacy);
        textView.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), PrivacyActivity.class);
            intent.putExtra("KEY_TITLE", "unAuto");
            startActivity(intent);
        });
        initDate(view);
    }


    protected void initDate(View view) {
        imgBg = view.findViewById(R.id.img_bg);
        rcView = view.findViewById(R.id.rc_view);
        try {
            // initMenu reads these two fields, so they must be set before it runs. If either key
            // is missing, the field is empty.
            dev_type = Config.clientInfo.optString("dev_type");
            isleader = Config.clientInfo.optString("isleader");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a function config, five default tiles are listed in fixed order; the whiteboard
        // tile is labelled by dev_type, so "01" gets the personal board label and any other value
        // gets the electronic board label.
        if (Config.func_config == null) {
            list.clear();
            list.add(new HomeBean("会议笔记", R.drawable.brush_fill));
            try {
                // Unlike the optString reads above, getString throws when dev_type is missing; the
                // catch then skips the whiteboard tile, leaving four tiles.
                if (Config.clientInfo.getString("dev_type").equals("01")) {
                    list.add(new HomeBean("个人白板", R.drawable.computer_fill));
                } else {
                    list.add(new HomeBean("电子白板", R.drawable.computer_fill));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            list.add(new HomeBean("计算器", R.drawable.jsq));
            list.add(new HomeBean("会议议程", R.drawable.meeting_agenda));
            list.add(new HomeBean("与会分布图", R.drawable.metting_map));
        } else {
            initMenu();
        }

        rcView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Each tile stays only if clientButtons maps its label to true. A label with no entry, or
        // a non-boolean value, makes getBoolean throw, and the catch keeps that tile.
        JSONObject object = Config.clientButtons;
        for (int i = 0; i < list.size(); i++) {
            try {
                if (!object.getBoolean(list.get(i).getName())) {
                    // Stepping i back after a removal re-checks the slot the next tile shifted
                    // into: with tiles [A, B, C] and A switched off, B moves to index 0 and is
                    // tested on the next pass instead of being skipped.
                    list.remove(i);
                    i -= 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MyFragmentAdapter adapter = new MyFragmentAdapter(R.layout.item_main, list, getActivity());
        rcView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Dispatch is by label, not position: both whiteboard labels open the same file
                // screen, and a label not listed here does nothing.
                String name = list.get(position).getName();
                switch (name) {
                    case "会议笔记":
                        Helper.switchActivity(getActivity(), NotesActivity.class);
                        break;
                    case "个人白板":
                    case "电子白板":
                        Helper.switchActivity(getActivity(), FilesShowOfPerson.class);
                        break;
                    case "计算器":
                        Helper.switchActivity(getActivity(), CalculatorActivity.class);
                        break;
                    case "会议议程":
                        Helper.switchActivity(getActivity(), MeetingAgendaActivity.class);
                        break;
                    case "与会分布图":
                        Helper.switchActivity(getActivity(), MyMeetingMap.class);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds list from Config.func_config. The section func_01 or func_02 is picked by dev_type,
     * and func_05 replaces either when isleader is "01". If a chosen section key is missing,
     * getJSONObject throws and the catch returns before list.clear, leaving list as it was.
     */
    public void initMenu() {
        JSONObject funcConfig = Config.func_config;
        JSONObject funcObj = null;
        JSONArray btns05 = null;
        JSONArray btns01 = null;
        JSONArray btns02 = null;
        JSONArray btnsArr = new JSONArray();
        try {
            //设备类型
            if (dev_type.equals("01")) {
                funcObj = funcConfig.getJSONObject("func_01");
            }
            if (dev_type.equals("02")) {
                funcObj = funcConfig.getJSONObject("func_02");
            }
            //是否是主讲人 ,优先显示主讲人的大屏
            if (isleader.equals("01")) {
                funcObj = funcConfig.getJSONObject("func_05");
            }
            // A dev_type other than "01" or "02" with no leader flag leaves funcObj unset; the
            // empty object yields no arrays, so the menu ends up empty.
            if (funcObj == null) funcObj = new JSONObject();

            // A missing array is null and is skipped.
            btns01 = funcObj.optJSONArray("btns01");
            btns02 = funcObj.optJSONArray("btns02");
            btns05 = funcObj.optJSONArray("btns05");

            // Arrays are appended in the order btns01, btns02, btns05, which becomes the
            // left-to-right tile order.
            for (int i = 0; btns01 != null && i < btns01.length(); i++) {
                btnsArr.put(btns01.get(i));
            }
            for (int i = 0; btns02 != null && i < btns02.length(); i++) {
                btnsArr.put(btns02.get(i));
            }
            for (int i = 0; btns05 != null && i < btns05.length(); i++) {
                JSONObject btnObj = btns05.getJSONObject(i);
                // For dev_type "01" the calculator is dropped from btns05 only; a calculator entry
                // in btns01 or btns02 is still kept.
                if (dev_type.equals("01") && btnObj.getString("label").equals("计算器")) {
                    continue;
                }
                btnsArr.put(btnObj);
            }
            list.clear();
            for (int i = 0; i < btnsArr.length(); i++) {
                JSONObject item = btnsArr.getJSONObject(i);
                if (item != null) {
                    // The index value is not used, but getInt throws when it is missing, as do the
                    // label and enabled reads; the catch then ends the whole loop, keeping the
                    // tiles added so far.
                    item.getInt("index");
                    String label = item.getString("label");
                    String enable = item.getString("enabled");
                    HomeBean homeBean = getHomeBeanByLabel(label);
                    // A tile is added when enabled is "01", the label has an icon (id 0 marks an
                    // unknown label) and the label is not already listed; for example, two enabled
                    // calculator entries yield one tile.
                    if (enable.equals("01") && (homeBean.getId() != 0) && !isContainsLabel(label)) {
                        list.add(homeBean);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isContainsLabel(String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a label to its tile icon; both whiteboard labels share one icon. Unknown labels get
     * icon id 0, which initMenu treats as not displayable.
     */
    public HomeBean getHomeBeanByLabel(String label) {
        switch (label) {
            case "会议笔记":
                return new HomeBean(label, R.drawable.brush_fill);
            case "个人白板":
                return new HomeBean(label, R.drawable.computer_fill);
            case "电子白板":
                return new HomeBean(label, R.drawable.computer_fill);
            case "计算器":
                return new HomeBean(label, R.drawable.jsq);
            case "会议议程":
                return new HomeBean(label, R.drawable.meeting_agenda);
            case "与会分布图":
                return new HomeBean(label, R.drawable.metting_map);
            default:
                return new HomeBean(label, 0);
        }
    }


}

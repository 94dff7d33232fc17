package svs.meeting.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.adapter.MineGridViewAdpter;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.service.FloatMenuService;
import svs.meeting.service.TimeIntentService;
import svs.meeting.util.Helper;
import svs.meeting.widgets.CustomPopWindow;

/**
 * Meeting screen that builds the bottom menu and the exit, stop and "mine" popups, and sends all
 * of their button clicks through onClick. Each popup field stays null until shown and is reset to
 * null when dismissed, so the next show rebuilds it from the current state.
 */
public class MainActivitySec extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener, PopupWindow.OnDismissListener, TimeIntentService.onUpdateListener {

    private String dev_type;
    private String isleader;
    private TextView tv_pp;
    private LinearLayout tv_stop;
    private CustomPopWindow minePopWindow;
    private String userLabel;
    private String liveUrl;
    private int shareFlag;
    private CustomPopWindow stopPopWindow;

    private MineGridViewAdpter mineAdapter;
    private List<HomeBean> mineMenu = new ArrayList<>();
    private CustomPopWindow exitPopWindow;
    private CustomPopWindow devicePopWindow;
    private LinearLayout tv_pause;
    /**
     * Devices with dev_type "01" get the longer list, which adds calculator and call service. Both
     * lists can still be trimmed by the function config and by MAC binding in showMine.
     */
    private String[] mine_01 = new String[]{"个人资料", "会议笔记", "计算器", "呼叫服务", "注销"};
    private String[] mine_02 = new String[]{"个人资料", "会议笔记", "注销"};

    /**
     * 0 selects the red icon set; any other value selects the blue one.
     */
    private int theme = 0;
    private List<HomeBean> bottomHomeBeans;
    /**
     * Adds a mute entry to the "mine" grid. audioEnable picks its label: true shows "静音", false
     * shows "已静音".
     */
    private boolean showJingYin = false;
    private boolean audioEnable = true;

    private void initBottomMenu() {
        JSONObject bottom_config = Config.func_config;
        bottomHomeBeans = new ArrayList<>();
        // Without a function config, fall back to the built-in menu for this device/role
        if (bottom_config == null) {
            String[] bottom = null;
            if ("01".equals(dev_type)) {
                bottom = bottom_01;
            } else {
                if ("01".equals(isleader)) {
                    bottom = bottom_isleader;
                } else {
                    bottom = bottom_02;
                }
            }

            // "同屏共享" and "结束会议" never go into the bottom bar, whatever the source array holds.
            for (int i = 0; i < bottom.length; i++) {
                if (!bottom[i].equals("同屏共享")&&!bottom[i].equals("结束会议")) {
                    if (theme == 0) {
                        bottomHomeBeans.add(getHomeBeanByLabelBottomRed(bottom[i]));
                    } else {
                        bottomHomeBeans.add(getHomeBeanByLabelBottomBlue(bottom[i]));
                    }
                }

            }
            // Pause and stop controls are made visible only on this fallback path. The config path
            // leaves their visibility as it is.
            if (dev_type.equals("01")) {
                tv_pause.setVisibility(View.VISIBLE);
                tv_stop.setVisibility(View.VISIBLE);
            }
        }else{
            initMenu();
        }

        // Runs after either branch, so the recorder and config query always follow the menu build.
        initRecorder();
        queryConfig();
    }

    /**
     * Labels that are not listed get iconId 0, meaning no drawable. The same holds for the blue
     * variant.
     */
    public HomeBean getHomeBeanByLabelCenterRed(String label) {
        int iconId = 0;
        switch (label) {
            case "同屏共享":
            case "屏幕共享":
            case "申请同屏":
                iconId = R.drawable.menu_pmgx_red;
                break;
            case "视频播放":
                iconId = R.drawable.menu_spbf_red;
                break;
            case "公共白板":
            case "电子白板":
                iconId = R.drawable.menu_dzbb_red;
                break;
            case "会议资料":
                iconId = R.drawable.menu_hyzl_red;
                break;
        }
        return new HomeBean(label, iconId);
    }

    public HomeBean getHomeBeanByLabelCenterBlue(String label) {
        int iconId = 0;
        switch (label) {
            case "同屏共享":
            case "屏幕共享":
            case "申请同屏":
                iconId = R.drawable.menu_pmgx_blue;
                break;
            case "视频播放":
                iconId = R.drawable.menu_spbf_blue;
                break;
            case "公共白板":
            case "电子白板":
                iconId = R.drawable.menu_dzbb_blue;
                break;
            case "会议资料":
                iconId = R.drawable.menu_hyzl_blue;
                break;
        }
        return new HomeBean(label, iconId);
    }


    /**
     * Unknown labels fall to the default "mine" icon, so every bottom entry gets a drawable.
     */
    public HomeBean getHomeBeanByLabelBottomBlue(String label) {
        int iconId = 0;
        switch (label) {
            case "签到":
                iconId = R.drawable.menu_bottom_qd_blue;
                break;
            case "申请发言":
            case "发言":
                iconId = R.drawable.menu_bottom_sqfy_blue;
                break;
            case "投票表决":
                iconId = R.drawable.menu_bottom_tp_blue;
                break;
            case "会议议程":
                iconId = R.drawable.menu_bottom_hyyc_blue;
                break;
            case "公共白板":
                iconId = R.drawable.menu_bottom_ggbb_blue;
                break;
            case "即时交流":
                iconId = R.drawable.menu_bottom_jsjl_blue;
                break;
            case "桌牌显示":
                iconId = R.drawable.menu_bottom_zpxs_blue;
                break;
            case "开始录音":
            case "结束录音":
                iconId = R.drawable.menu_bottom_ksly_bllue;
                break;
            case "外部视频":
                iconId = R.drawable.menu_bottom_wbsp_blue;
                break;
            case "人员布局":
            case "与会分布图":
                iconId = R.drawable.menu_bottom_rybj_blue;
                break;
            case "场景控制":
                iconId = R.drawable.menu_bottom_cjkz_blue;
                break;
            case "离开":
            case "申请离开":
                iconId = R.drawable.menu_bottom_sqlk_blue;
                break;
            case "计算器":
                iconId = R.drawable.menu_bottom_jsq_blue;
                break;
            case "呼叫服务":
                iconId = R.drawable.menu_bottom_hjfw_blue;
                break;
            case "喇叭":
                iconId = R.drawable.menu_bottom_mine_red;
                break;
            default:
                iconId = R.drawable.menu_bottom_mine_blue;
                break;
        }
        return new HomeBean(label, iconId);
    }

    public HomeBean getHomeBeanByLabelBottomRed(String label) {
        int iconId = 0;
        switch (label) {
            case "签到":
                iconId = R.drawable.menu_bottom_qd_red;
                break;
            case "申请发言":
            case "发言":
                iconId = R.drawable.menu_bottom_sqfy_red;
                break;
            case "投票表决":
                iconId = R.drawable.menu_bottom_tp_red;
                break;
            case "会议议程":
                iconId = R.drawable.menu_bottom_hyyc_red;
                break;
            case "公共白板":
                iconId = R.drawable.menu_bottom_ggbb_red;
                break;
            case "即时交流":
                iconId = R.drawable.menu_bottom_jsjl_red;
                break;
            case "桌牌显示":
                iconId = R.drawable.menu_bottom_zpxs_red;
                break;
            case "开始录音":
            case "结束录音":
                iconId = R.drawable.menu_bottom_ksly_red;
                break;
            case "外部视频":
                iconId = R.drawable.menu_bottom_wbsp_red;
                break;
            case "人员布局":
            case "与会分布图":
                iconId = R.drawable.menu_bottom_rybj_red;
                break;
            case "场景控制":
                iconId = R.drawable.menu_bottom_cjkz_red;
                break;
            case "离开":
            case "申请离开":
                iconId = R.drawable.menu_bottom_sqlk_red;
                break;
            case "计算器":
                iconId = R.drawable.menu_bottom_jsq_red;
                break;
            case "呼叫服务":
                iconId = R.drawable.menu_bottom_hjfw_red;
                break;
            case "喇叭":
            case "我的":
            default:
                iconId = R.drawable.menu_bottom_mine_red;
                break;
        }
        return new HomeBean(label, iconId);
    }

    /**
     * Unknown labels get iconId 0. "静音" and "已静音" share one icon and differ only in text.
     */
    public HomeBean getHomeBeanByLabelMine(String label) {
        int iconId = 0;
        switch (label) {
            case "个人资料":
                iconId = R.drawable.icon_grzl;
                break;
            case "会议笔记":
                iconId = R.drawable.icon_hybj;
                break;
            case "计算器":
                iconId = R.drawable.icon_jsq;
                break;
            case "呼叫服务":
                iconId = R.drawable.icon_hjfw;
                break;
            case "注销":
                iconId = R.drawable.icon_zx;
                break;
            case "静音":
            case "已静音":
                iconId = R.drawable.icon_jy;
                break;
        }
        return new HomeBean(label, iconId);
    }

    /**
     * Does nothing while an exit popup already exists, which prevents stacked dialogs. The window
     * is half the screen width by height/2.4, e.g. 1920x1080 gives 960x450.
     */
    public void showExitPop() {
        if (exitPopWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
            LinearLayout ll_returnDesk = contentView.findViewById(R.id.ll_returnDesk);
            ll_returnDesk.setOnClickListener(this);
            // The return-to-desktop entry appears only when the function config enables "返回桌面".
            if (!getEnableBottom("返回桌面")) {
                ll_returnDesk.setVisibility(View.GONE);
            }
            contentView.findViewById(R.id.ll_exit).setOnClickListener(this);
            contentView.findViewById(R.id.ll_return).setOnClickListener(this);
            Button button = contentView.findViewById(R.id.btn_close_exit);
            button.setOnClickListener(this);
            int width = getWidthSize(this);
            int height = getHeightize(this);
            exitPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                    .setView(contentView)
                    .closeAct(true)
                    .setClippingEnable(false)
                    .enableBackgroundDark(true)
                    .enableOutsideTouchableDissmiss(true)
                    .setOnDissmissListener(this)
                    .size(width / 2, (int) (height / 2.4))
                    .create()
                    .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Offers stop, switch to next meeting, and return. Its close and return buttons share ids with
     * the exit popup, so onClick handles both.
     */
    public void showStopPop() {
        if (stopPopWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_stop, null);
            Button button = contentView.findViewById(R.id.btn_close_exit);
            button.setOnClickListener(this);
            contentView.findViewById(R.id.ll_stop).setOnClickListener(this);
            contentView.findViewById(R.id.ll_change).setOnClickListener(this);
            LinearLayout ll_return = contentView.findViewById(R.id.ll_return);
            ll_return.setOnClickListener(this);
            int width = getWidthSize(this);
            int height = getHeightize(this);
            stopPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                    .setView(contentView)
                    .closeAct(true)
                    .setClippingEnable(false)
                    .enableBackgroundDark(true)
                    .enableOutsideTouchableDissmiss(true)
                    .setOnDissmissListener(this)
                    .size(width / 2, (int) (height / 2.4))
                    .create()
                    .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Rebuilt from scratch each time it is opened, so changes to the config, mute state or MAC
     * binding show up on the next open.
     */
    public void showMine() {
        if (minePopWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_mine, null);
            Button button = contentView.findViewById(R.id.btn_close_exit);
            button.setOnClickListener(this);
            int width = getWidthSize(this);
            int height = getHeightize(this);
            GridView grid_mine = contentView.findViewById(R.id.gv_mine);
            String[] mine = null;
            if ("01".equals(dev_type)) {
                mine = mine_01;
                grid_mine.setNumColumns(6);
            } else {
                mine = mine_02;
                grid_mine.setNumColumns(4);
            }
            // mineMenu is shared with the adapter and the item click handler. It is cleared so a
            // rebuild does not append duplicates.
            mineMenu.clear();
            for (int i = 0; mine != null && i < mine.length; i++) {
                String mineName = mine[i];

                // These entries are only shown when enabled in the function config
                if ((mineName.equals("会议笔记") || mineName.equals("计算器") || mineName.equals("呼叫服务"))) {
                    if (!getEnableBottom(mineName)) {
                        continue;
                    }
                }

                // Devices bound to a MAC address cannot log out
                if (Config.BINDEDMAC && "注销".equals(mineName)) {
                    continue;
                }

                HomeBean bean = getHomeBeanByLabelMine(mineName);
                mineMenu.add(bean);
            }
            if (showJingYin) {
                HomeBean bean = getHomeBeanByLabelMine("静音");
                if (!audioEnable) {
                    bean = getHomeBeanByLabelMine("已静音");
                }
                mineMenu.add(bean);
            }
            // Overrides the 6/4 column count set above: every entry ends up in a single row.
            grid_mine.setNumColumns(mineMenu.size());
            // Side margins shrink as the row grows, e.g. width 1920 gives 128px for 4 items, 96px
            // for 5 and about 174px for 3. Other counts keep the layout's own margins.
            if (mineMenu.size() == 4) {
                RelativeLayout.LayoutParams gl_mine = (RelativeLayout.LayoutParams) grid_mine.getLayoutParams();
                gl_mine.setMargins(width / 15, 0, width / 15, 0);
                grid_mine.setLayoutParams(gl_mine);
            }
            if (mineMenu.size() == 5) {
                RelativeLayout.LayoutParams gl_mine = (RelativeLayout.LayoutParams) grid_mine.getLayoutParams();
                gl_mine.setMargins(width / 20, 0, width / 20, 0);
                grid_mine.setLayoutParams(gl_mine);
            }
            if (mineMenu.size() == 3) {
                RelativeLayout.LayoutParams gl_mine = (RelativeLayout.LayoutParams) grid_mine.getLayoutParams();
                gl_mine.setMargins(width / 11, 0, width / 11, 0);
                grid_mine.setLayoutParams(gl_mine);
            }
            mineAdapter = new MineGridViewAdpter(this, mineMenu);
            grid_mine.setAdapter(mineAdapter);
            grid_mine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup is dismissed and nulled before the action runs, so an action that
                    // opens another dialog starts from a clean state. The item name is read from
                    // mineMenu, which still matches the shown grid.
                    minePopWindow.dissmiss();
                    minePopWindow = null;
                    String mineName = mineMenu.get(position).getName();
                    clickMineName(mineName, position);
                }
            });

            TextView tv_yinsixieyi = contentView.findViewById(R.id.tv_yinsixieyi);
            tv_yinsixieyi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_privacy = new Intent(MainActivitySec.this, PrivacyActivity.class);
                    intent_privacy.putExtra("KEY_TITLE", "unAuto");
                    startActivity(intent_privacy);
                }
            });

            minePopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                    .setView(contentView)
                    .closeAct(true)
                    .setClippingEnable(false)
                    .enableBackgroundDark(true)
                    .setOnDissmissListener(this)
                    .enableOutsideTouchableDissmiss(true)
                    .size(width / 2, (int) (height / 2.4))
                    .create()
                    .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * The device popup is built only when none exists. do_query supplies what it needs.
     */
    public void showDeviceControll() {
        if (devicePopWindow == null) {
            do_query();
        }
    }

    @Override
    public void onClick(View view) {
        // Several ids are shared between popups, so each case checks every popup it could belong
        // to before dismissing it.
        switch (view.getId()) {
            case R.id.ll_returnDesk:
                // The exit popup is closed before leaving, so it is not still open when the user
                // returns.
                if (exitPopWindow != null && exitPopWindow.isShowIng()) {
                    exitPopWindow.dissmiss();
                    exitPopWindow = null;
                }
                // Go to the home screen and leave a floating menu, which needs the overlay permission
                if (Build.VERSION.SDK_INT >= 23) {
                    // Without the overlay permission nothing happens after the popup closes. The
                    // user stays on this screen.
                    if (Settings.canDrawOverlays(this)) {
                        Intent intent = new Intent(this, FloatMenuService.class);
                        intent.putExtra("type", 1);
                        startService(intent);
                        Intent intent_ = new Intent(Intent.ACTION_MAIN);
                        intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent_);
                    }
                } else {
                    Intent intent = new Intent(this, FloatMenuService.class);
                    intent.putExtra("type", 1);
                    startService(intent);
                    Intent intent_ = new Intent(Intent.ACTION_MAIN);
                    intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent_);
                }

                break;
            case R.id.ll_exit:
                exit();
                break;
            case R.id.ll_return:
                // "Return" exists in both the stop and the exit dialog and simply closes whichever
                // is showing.
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                if (exitPopWindow != null && exitPopWindow.isShowIng()) {
                    exitPopWindow.dissmiss();
                    exitPopWindow = null;
                }
                break;
            // The shared close button dismisses any of the four popups and nulls it, so the next
            // open builds a fresh one.
            case R.id.btn_close_exit:
                if (exitPopWindow != null && exitPopWindow.isShowIng()) {
                    exitPopWindow.dissmiss();
                    exitPopWindow = null;
                }
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                if (minePopWindow != null && minePopWindow.isShowIng()) {
                    minePopWindow.dissmiss();
                    minePopWindow = null;
                }
                if (devicePopWindow != null && devicePopWindow.isShowIng()) {
                    devicePopWindow.dissmiss();
                    devicePopWindow = null;
                }
                break;

            // The stop dialog closes first, then a separate confirmation asks before the meeting
            // ends.
            case R.id.ll_stop:
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                showStopMeetView("你确定要结束会议吗？");
                break;
            // Passes the stream URL, share flag and user label that were stored earlier to the
            // player screen.
            case R.id.tv_enter:
                Bundle bundle = new Bundle();
                bundle.putString("playUrl", liveUrl);
                bundle.putInt("flag", shareFlag);
                bundle.putString("userLabel", userLabel);
                Helper.switchActivity(this, LivePlayerDemoActivity.class, bundle);
                break;

            case R.id.rl_record:
                startVoice();
                break;

            case R.id.iv_record:
                stopVoice();
                break;
            case R.id.tv_exit:
                returnDesk();

                break;
            case R.id.tv_stop:
                showStopPop();
                break;

            case R.id.tv_pause:
                // The label shows the action available now: "暂停会议" means the meeting is running,
                // so the prompt asks to pause. Any other text asks to resume.
                if (tv_pp.getText().toString().equals("暂停会议")) {
                    showMeetingView("您确定要暂停会议吗？");
                } else {
                    showMeetingView("您确定要继续会议吗？");
                }
                break;

            // Same flow as ll_stop, but the confirmation is for switching to the next meeting.
            case R.id.ll_change:
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                showStopMeetView("你确定要切换至下场会议吗？");
                break;
        }
    }

}

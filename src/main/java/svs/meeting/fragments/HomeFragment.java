/*
 * Builds and runs the home screen of a meeting client: a grid of labelled action buttons whose set
 * depends on the device role read from Config.clientInfo and, when present, on the server menu in
 * Config.func_config. After onAttach stores the hosting MainActivity, onViewCreated runs initDate,
 * which sizes the header once layout finishes, fills list, binds it to the grid adapter and routes
 * taps by label text to activities, confirmation dialogs, REST calls through RequestManager and
 * MQTT broadcasts. Item enable flags in list are rewritten by RxBus MQTT events and by
 * MainActivity share, throw-screen and vote callbacks, and each change is followed by an adapter
 * refresh.
 */
package svs.meeting.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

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

import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInShowActivity;
import svs.meeting.activity.VideoPlayActivity;
import svs.meeting.activity.VoteBallotActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.activity.external.ExternalVideoListActivity;
import svs.meeting.adapter.MyFragmentAdapter;
import svs.meeting.adapter.SceneControlAdapter;
import svs.meeting.app.FilesActivity;
import svs.meeting.app.MainActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgType;
import svs.meeting.data.SceneControlBean;
import svs.meeting.listener.OnScreenPushListener;
import svs.meeting.service.FloatMenuService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.RequestManager.onRequestCallBack;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Registers itself with MainActivity as share, throw-screen and vote listener at the end of
 * initDate, and as the click listener of the two bottom buttons.
 */
public class HomeFragment extends Fragment implements MainActivity.onShareScreenLister, MainActivity.onThrowScreenLister, View.OnClickListener, MainActivity.onVoteLister {
    /**
     * Backing list of the grid adapter. It is edited in place (labels, enable flags, contents) and
     * each change is followed by notifyDataSetChanged, so the adapter must keep holding this same
     * instance.
     */
    private List<HomeBean> list = new ArrayList<>();
    private RecyclerView rcView;
    private MyFragmentAdapter adapter;
    /**
     * Set in onAttach from the host activity; showShareScreenView calls onStartPush on it to begin
     * screen pushing.
     */
    private OnScreenPushListener listener;
    /**
     * Role code from clientInfo: "01" gets the host label and menu, "02" the participant menu.
     * Most role checks below call equals on it directly.
     */
    private String dev_type;
    /**
     * Empty for an ordinary participant; "01" marks the chair, who is routed through the host
     * click branch and gets func_05 in initMenu.
     */
    private String isleader;
    /**
     * seat_no and meeting_id are read in initDate and spliced into the leave update in doLeave.
     */
    private String seat_no;
    private String meeting_id;
    /**
     * Grid column count, settled before the GridLayoutManager is created: 5 or 4 in the built-in
     * menus, or derived from the item count in initMenu.
     */
    private int spanCount;
    /**
     * Holds the RxBus subscription made in initRxbus; onDestroy clears it so events stop reaching
     * a destroyed fragment.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * popWindow is the end-meeting pop from showPop, closed by its cancel and confirm buttons;
     * scenePopWindow is the scene-control pop.
     */
    private CustomPopWindow popWindow, scenePopWindow;
    private TextView tvTitle;
    private TextView tvTitle2;
    private TextView tvInfo;
    private ImageView imgBg;
    /**
     * Only the overlay-permission explanation dialog from ShowWindow is kept here. The other
     * confirmation dialogs are local variables, so onDestroy can reach only this one.
     */
    private TipsDialogFragment dialogFragment;
    /**
     * "1" or "2", chosen by the radio buttons in the end-meeting pop and read again in the
     * endMeeting success callback to choose the broadcast action.
     */
    private String endFlag;
    private Button tvSceneControl;
    private Button tvShowDesktop;
    private SceneControlAdapter sceneControlAdapter;
    /**
     * Scene buttons filled by do_query. The list is cleared each time the scene pop is built, so
     * opening it again does not duplicate rows.
     */
    private List<SceneControlBean> controlBeans = new ArrayList<>();
    private LinearLayout ll_bottom;
    private LinearLayout container;
    /**
     * Parsed value of the controlb_config row from queryConfig. It supplies enable_status for the
     * scene button and the ip and port used by scene commands, and it stays null until that query
     * succeeds.
     */
    private JSONObject valueObject;
    private LinearLayout relativeLayout1;
    /**
     * Set to 1 only by setIconButtonDisable on a host device.
     */
    private int screen = 0;
    /**
     * Request code passed with the overlay-settings intent in ShowWindow.
     */
    public static final int REQUEST_OVERLAY_PERMISSION=1004;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_ attributes in fragment_home are
        // not resolved against the container.
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view setup lives in initDate. It relies on context already being set by onAttach,
        // which the framework calls first.
        initDate(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes any host other than MainActivity fail here with ClassCastException;
        // initDate also casts getActivity() to MainActivity.
        listener = (MainActivity) context;
        this.context=context;
    }
    private Context context;
    /**
     * Wires the whole screen in a fixed order: bind views, defer header sizing to the first layout
     * pass, read identity and start queryConfig, build list, attach the grid and tap dispatch,
     * register with MainActivity, then subscribe to RxBus. The grid needs list and spanCount
     * settled first, because spanCount is passed to the GridLayoutManager constructor.
     */
    protected void initDate(View view) {
        relativeLayout1 =  view.findViewById(R.id.relativeLayout1);
        container = view.findViewById(R.id.container);
        imgBg = view.findViewById(R.id.img_bg);
        rcView = view.findViewById(R.id.rc_view);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTitle2 = view.findViewById(R.id.tv_title2);
        tvSceneControl = view.findViewById(R.id.tv_scene_control);
        tvShowDesktop = view.findViewById(R.id.tv_show_desktop);
        ll_bottom = view.findViewById(R.id.ll_bottom);
        tvInfo = view.findViewById(R.id.tv_info);
        tvSceneControl.setOnClickListener(this);
        tvShowDesktop.setOnClickListener(this);
        // Widths and heights read as zero before layout, so the header sizing waits for the
        // container's first global layout.
        container.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the sizing runs a single time; if it stayed
                        // registered it would run again on every later layout pass.
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        //这里就写上需要在初始化完后执行的代码
                        System.out.println("view宽"+container.getWidth());
                        System.out.println("view高"+container.getHeight());
                        System.out.println("view2宽"+rcView.getWidth());
                        System.out.println("view2高"+rcView.getHeight());
                        Log.i("infoo","view宽"+container.getWidth()+"view高"+container.getHeight());

                        // The header box relativeLayout1 takes the full container width and 80
                        // percent of half the height the grid leaves free. Example: a container
                        // 1000 high with a grid 400 high gives halfHeight 300 and a header 240
                        // high.
                        LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) relativeLayout1.getLayoutParams();
                        int width = container.getWidth();

                        int halfHeight = (container.getHeight() - rcView.getHeight()) / 2;
                            layoutParams.height = (int)(halfHeight*0.8);
                            layoutParams.width = width;
                        relativeLayout1.setLayoutParams(layoutParams);

                        LinearLayout.LayoutParams layoutParams01 = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                        LinearLayout.LayoutParams layoutParams02 = (LinearLayout.LayoutParams) tvTitle2.getLayoutParams();
                        // Each lookup below uses a throwing getter. A missing key in meetingInfo
                        // jumps to the catch and skips every later step, including the position
                        // reads and hiding an empty subtitle.
                        try {
                            String font = Config.meetingInfo.getString("font");
                            int size = Config.meetingInfo.getInt("size");
                            int content_size = Config.meetingInfo.getInt("content_size");
                            String color = Config.meetingInfo.getString("color");
                            String content_color = Config.meetingInfo.getString("content_color");

                            tvTitle.setText(Config.meetingInfo.getString("name"));
                            // The configured sizes pass through Helper.Px2Dp before setTextSize,
                            // which reads its argument as sp.
                            tvTitle.setTextSize(Helper.Px2Dp(context,size));
                            String content = Config.meetingInfo.getString("content");
                            tvTitle2.setText(content);
                            tvTitle2.setTextSize(Helper.Px2Dp(context,content_size));

                            // An empty color falls back to black. The literal text "null", which
                            // getString returns for a JSON null, leaves the layout's color. Any
                            // other value gets a leading "#" before parsing, so "FF0000" becomes
                            // "#FF0000".
                            if (!TextUtils.isEmpty(color)){
                                if (!"null".equals(color)){
                                    tvTitle.setTextColor(Color.parseColor("#"+color));
                                }
                            }else {
                                tvTitle.setTextColor(Color.BLACK);
                            }
                            if (!TextUtils.isEmpty(content_color)){
                                if (!"null".equals(content_color)){
                                    tvTitle2.setTextColor(Color.parseColor("#"+content_color));
                                }
                            }else {
                                tvTitle2.setTextColor(Color.BLACK);
                            }

                            System.out.println(Config.meetingInfo);
                            // The position fractions are scaled by the header box computed above;
                            // for a box 800 wide, an x1 of 0.25 gives viewX 200.
                            double x1= Config.meetingInfo.getJSONObject("postion").getDouble("x1");
                            int viewX = (int) (layoutParams.width * x1);

                            double y1= Config.meetingInfo.getJSONObject("postion").getDouble("y1");
                            int viewY = (int) (layoutParams.height * y1);

                            double x2= Config.meetingInfo.getJSONObject("postion").getDouble("x2");
                            int viewX2 = (int) (layoutParams.width * x2);

                            double y2= Config.meetingInfo.getJSONObject("postion").getDouble("y2");
                            int viewY2 = (int) (layoutParams.height * y2);

                            // The title params objects are set back on their views, and
                            // setLayoutParams requests a new layout pass.
                            tvTitle.setLayoutParams(layoutParams01);
                            tvTitle2.setLayoutParams(layoutParams02);

                            // A null or empty content hides the subtitle so it takes no space.
                            if (content == null || "".equals(content)){
                                tvTitle2.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // optString yields "" for a missing dev_type or isleader, while getString throws for tid,
        // id and display_name. A throw lands in the catch below and skips queryConfig.
        try {
            dev_type = Config.clientInfo.optString("dev_type");
            isleader = Config.clientInfo.optString("isleader");
            seat_no = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
            String display_name = Config.clientInfo.getString("display_name");
            // "01" shows the host label; any other value shows the participant label.
            tvInfo.setText(dev_type.equals("01") ? "( 主持端 )" + display_name : "( 参会端 )" + display_name);

            // A chair value "01" replaces the label just set, whatever dev_type is.
            String leader = Config.clientInfo.getString("isleader");
            if (!TextUtils.isEmpty(leader) && leader.equals("01")) {
                tvInfo.setText("( 主席端 )" + display_name);
            }
            // Started only when all identity reads succeed. The result arrives later on the main
            // thread and can change tvSceneControl after the menu is built.
            queryConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A server menu in func_config replaces the built-in lists below; otherwise the menu
        // depends on dev_type and isleader.
        if (Config.func_config != null) {
            initMenu();
        } else {
            JSONObject clientButtons = Config.clientButtons;
            // Host default: both bottom buttons visible and ten items in five columns, which makes
            // two full rows.
            if (dev_type.equals("01")) {
                tvSceneControl.setVisibility(View.VISIBLE);
                tvShowDesktop.setVisibility(View.VISIBLE);
                spanCount = 5;
                list.add(new HomeBean("签到", R.drawable.task_fill));
                list.add(new HomeBean("投票表决", R.drawable.dynamic_fill));
                list.add(new HomeBean("同屏共享", R.drawable.live_fill));
                list.add(new HomeBean("暂停会议", R.drawable.zt));
                list.add(new HomeBean("会议资料", R.drawable.activity_fill));
                list.add(new HomeBean("公共白板", R.drawable.computer_fill));
                list.add(new HomeBean("视频播放", R.drawable.video_fill));
                list.add(new HomeBean("外部视频", R.drawable.addressbook_fill));
                list.add(new HomeBean("桌牌显示", R.drawable.zm_fill));
                list.add(new HomeBean("结束会议", R.drawable.exit_fill));
            } else if (dev_type.equals("02")) {
                tvSceneControl.setVisibility(View.GONE);
                tvShowDesktop.setVisibility(View.GONE);
                spanCount = 4;
                list.add(new HomeBean("会议资料", R.drawable.activity_fill));
                // No chair flag: the three request items, each of which only sends a request to
                // the host.
                if (TextUtils.isEmpty(isleader)) {
                    list.add(new HomeBean("申请同屏", R.drawable.live_fill));
                    list.add(new HomeBean("申请离开", R.drawable.time_fill));
                    list.add(new HomeBean("申请发言", R.drawable.translation_fill));
                } else if (isleader.equals("01")) {
                    list.add(new HomeBean("公共白板", R.drawable.computer_fill));
                    list.add(new HomeBean("同屏共享", R.drawable.live_fill));
                    list.add(new HomeBean("离开", R.drawable.time_fill));
                    list.add(new HomeBean("发言", R.drawable.translation_fill));
                    tvShowDesktop.setVisibility(View.VISIBLE);
                } else {
                    list.add(new HomeBean("申请同屏", R.drawable.live_fill));
                    list.add(new HomeBean("申请离开", R.drawable.time_fill));
                    list.add(new HomeBean("申请发言", R.drawable.translation_fill));
                    list.add(new HomeBean("返回桌面", R.drawable.zm_fill));
                }
                list.add(new HomeBean("外部视频", R.drawable.video_fill));
                list.add(new HomeBean("视频播放", R.drawable.video_fill));
                list.add(new HomeBean("桌牌显示", R.drawable.addressbook_fill));
            }
        }
        // Created after list and spanCount are final for this pass.
        rcView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        adapter = new MyFragmentAdapter(R.layout.item_main, list, getActivity());
        rcView.setAdapter(adapter);
        // Dispatches on the item label rather than its position. Labels from func_config must
        // match these case strings exactly, and doSetMeeting's relabelling changes which case a
        // later tap hits.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The label comes from the same list the adapter shows, so the tapped position
                // maps to the current item.
                String name = list.get(position).getName();
                // A chair participant (isleader "01") also lands in this branch, so it gets the
                // host switch with its leave, speak and desktop cases.
                if (dev_type.equals("01") || isleader.equals("01")) {
                    switch (name) {
                        case "签到":
                        case "投票表决":
                        case "同屏共享":
                        case "暂停会议":
                        case "继续会议":
                        case "公共白板":
                        case "外部视频":
                        case "桌牌显示":
                        case "结束会议":
                            // Host actions go through isUseDev01, which has its own switch on the
                            // same labels.
                            isUseDev01(name);
                            break;
                        case "会议资料":
                            Helper.switchActivity(getActivity(), FilesActivity.class);
                            break;
                        case "视频播放":
                            Helper.switchActivity(getActivity(), VideoPlayActivity.class);
                            break;
                        case "离开":
                            // Leave and speak are ignored while Config.isPushScreen is not 0.
                            if (Config.isPushScreen == 0) {
                                if (isleader.equals("01")) {
                                    showLeaderTipsView("您确定要离开吗？");
                                }
                            }
                            break;
                        case "发言":
                            if (Config.isPushScreen == 0) {
                                if (isleader.equals("01")) {
                                    showLeaderTipsView("您确定要发言吗？");
                                }
                            }
                            break;
                        case "返回桌面":
                            // Back to desktop starts FloatMenuService with type 1 and then opens
                            // the launcher home screen. From API 23 on, it first needs the
                            // draw-over-other-apps permission; without it, ShowWindow explains and
                            // sends the user to the settings page.
                            Log.e("====", Build.VERSION.SDK_INT + "");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(getActivity())) {
                                    ShowWindow();
                                } else {
                                    Intent intent = new Intent(getActivity(), FloatMenuService.class);
                                    intent.putExtra("type", 1);
                                    getActivity().startService(intent);
                                    // An ACTION_MAIN intent with CATEGORY_HOME and
                                    // FLAG_ACTIVITY_NEW_TASK brings up the launcher and puts this
                                    // app in the background.
                                    Intent home = new Intent(Intent.ACTION_MAIN);
                                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    home.addCategory(Intent.CATEGORY_HOME);
                                    startActivity(home);
                                }
                            } else {
                                Intent intent = new Intent(getActivity(), FloatMenuService.class);
                                intent.putExtra("type", 1);
                                getActivity().startService(intent);
                                Intent home = new Intent(Intent.ACTION_MAIN);
                                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                home.addCategory(Intent.CATEGORY_HOME);
                                startActivity(home);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (dev_type.equals("02") || isleader.equals("01")) {
                    switch (name) {
                        case "会议资料":
                            Helper.switchActivity(getActivity(), FilesActivity.class);
                            break;
                        case "申请同屏":
                            // Screen-share requests are refused while Config.meetingSignStatus is
                            // "01", with a toast asking the user to wait for sign-in to end.
                            if (Config.meetingSignStatus.equals("01")){
                                ToastUtil.showSingletonShort("请等待签到结束.....");
                                return;
                            }
                            if (Config.isPushScreen == 0) {

                                // An empty or non-chair isleader asks the host through
                                // showTPTipsView; a chair gets the direct share dialog.
                                if (TextUtils.isEmpty(isleader)){
                                    showTPTipsView("确定向主持人申请同屏？");
                                }else if (isleader.equals("01")){
                                    showShareScreenView("您确定要启动屏幕共享吗？");
                                }else {
                                    showTPTipsView("确定向主持人申请同屏？");
                                }
                            }
                            break;
                        // Leave uses the same split: ordinary participants send a request, and a
                        // chair goes to the leader dialog, which acts on its own.
                        case "申请离开":
                            if (Config.isPushScreen == 0) {
                                if (TextUtils.isEmpty(isleader)){
                                    showFKTipsView("确定向主持人申请离开？");
                                }else if (isleader.equals("01")){
                                    showLeaderTipsView("您确定要离开吗？");
                                }else {
                                    showFKTipsView("确定向主持人申请离开？");
                                }

                            }
                            break;
                        // Speak requests use the same split. For a chair, the leader dialog only
                        // dismisses, since it acts on leave text alone.
                        case "申请发言":
                            if (Config.isPushScreen == 0) {
                                if (TextUtils.isEmpty(isleader)){
                                    showFYTipsView("确定向主持人申请发言？");
                                }else if (isleader.equals("01")){
                                    showLeaderTipsView("您确定要发言吗？");
                                }else {
                                    showFYTipsView("确定向主持人申请发言？");
                                }

                            }
                            break;
                        case "外部视频":
                            Helper.switchActivity(getActivity(), ExternalVideoListActivity.class);
                            break;
                        case "视频播放":
                            Helper.switchActivity(getActivity(), VideoPlayActivity.class);
                            break;
                        case "桌牌显示":
                            Helper.switchActivity(getActivity(), ShowDesktopActivity.class);
                            break;
                        case "返回桌面":
                            Log.e("====", Build.VERSION.SDK_INT + "");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(getActivity())) {
                                    ShowWindow();
                                } else {
                                    Intent intent = new Intent(getActivity(), FloatMenuService.class);
                                    intent.putExtra("type", 1);
                                    getActivity().startService(intent);
                                    Intent home = new Intent(Intent.ACTION_MAIN);
                                    home.addCategory(Intent.CATEGORY_HOME);
                                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(home);
                                }
                            } else {
                                Intent intent = new Intent(getActivity(), FloatMenuService.class);
                                intent.putExtra("type", 1);
                                getActivity().startService(intent);
                                Intent home = new Intent(Intent.ACTION_MAIN);
                                home.addCategory(Intent.CATEGORY_HOME);
                                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(home);
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
        });

        ((MainActivity) getActivity()).setOnVoteLister(this);
        ((MainActivity) getActivity()).setOnShareLister(this);
        ((MainActivity) getActivity()).setOnThrowScreenLister(this);
        initRxbus();
    }
    /**
     * Loads the controlb_config row through a generic query call. Only the first row's value is
     * used; it is itself a JSON string, parsed into valueObject, so scene commands depend on this
     * request succeeding.
     */
    private void queryConfig(){
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type","hql");
        parameters.put("ql","SELECT value FROM config where name='controlb_config'");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())//指定被观察者 所在的线程，必须是io不能是同步主线程
                .observeOn(AndroidSchedulers.mainThread())//指定观察者代码执行的线程
                .subscribe(new ResultObserver(new onRequestCallBack() {
                    @Override
                    public void onSuccess(String string) {
                        LogUtils.e("queryConfig",string);
                        // An empty body is ignored and leaves valueObject unchanged.
                        if (!TextUtils.isEmpty(string)){
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                // success is read as a string, so both a boolean true and the text
                                // "true" pass.
                                if (jsonObject.getString("success").equals("true")){
                                    JSONArray rows = jsonObject.getJSONArray("rows");
                                    if (rows.length()>0){
                                        String value = rows.getJSONObject(0).getString("value");
                                         valueObject = new JSONObject(value);
                                        // Only the host toggles the scene button here: visible
                                        // when enable_status is "01", hidden otherwise. A
                                        // participant keeps the visibility set in initDate.
                                        if (dev_type.equals("01")) {
                                            String enable_status = valueObject.getString("enable_status");
                                            if (enable_status.equals("01")) {
                                                tvSceneControl.setVisibility(View.VISIBLE);
                                            }else {
                                                tvSceneControl.setVisibility(View.GONE);
                                            }
                                        }

                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                    // Closes the shared progress dialog and logs. valueObject stays null, so later
                    // scene taps do nothing.
                    Helper.dismisDialog();
                        LogUtils.e("queryConfig",msg);
                    }
                }));
    }


    /**
     * Kept in the dialogFragment field, unlike the other dialogs. OK opens the overlay-permission
     * settings with REQUEST_OVERLAY_PERMISSION. Both buttons dismiss with state loss allowed, so a
     * dismiss after the state is saved does not throw.
     */
    private void ShowWindow() {
        dialogFragment = TipsDialogFragment.getInstance("返回桌面需要取得权限以使用悬浮窗");
        dialogFragment.show(getChildFragmentManager(), "showMettingTips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // The package: Uri opens the settings page on the entry for the named package.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                startActivityForResult(intent,REQUEST_OVERLAY_PERMISSION);
                dialogFragment.dismissAllowingStateLoss();

            }
        });
    }
    /*
     * 主持端使用权限大
     */
    private void isUseDev01(String name) {
        // Host actions. Sign-in opens VoteBallotDetailActivity with type 2 when Config.isSign is
        // "02", and the sign-in display screen otherwise.
        switch (name) {
            case "签到":
                if (Config.isSign.equals("02")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 2);
                    Helper.switchActivity(getActivity(), VoteBallotDetailActivity.class, bundle);
                } else {
                    Helper.switchActivity(getActivity(), SignInShowActivity.class);
                }

                break;
            case "投票表决":
                Helper.switchActivity(getActivity(), VoteBallotActivity.class);
                break;
            case "同屏共享":
                showShareScreenView("您确定要启动屏幕共享吗？");

                break;
            // Pause and continue share one case. The label picks the prompt, and doSetMeeting then
            // swaps the label, so the same item alternates between the two on each confirmed tap.
            case "暂停会议":

            case "继续会议":

                showMeetingView(name.equals("暂停会议") ? "您确定要暂停会议吗？" : "您确定要继续会议吗？");
                break;
            case "公共白板":
                showPublicPaletteView("您确定要启动公共白板吗？");
                break;
            // Opens the table-card screen locally and also broadcasts a card message over MQTT
            // through sendCard.
            case "桌牌显示":
                Helper.switchActivity(getActivity(), ShowDesktopActivity.class);
                sendCard();
                break;
            case "结束会议":
                // Ending goes through a pop with two options before any request is sent.
                showPop();
                break;
            case "外部视频":
                Helper.switchActivity(getActivity(), ExternalVideoListActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Subscribes to the app-wide RxBus for the fragment's lifetime. Only EventEntity objects of
     * type MQTT_MSG are handled, and only while Config.sign_statu is 1; the leader leave path sets
     * it to 0, after which MQTT events are ignored here.
     */
    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        // Other object types posted on the bus are skipped.
                        if (!(object instanceof EventEntity)) {
                            return;
                        }

                        EventEntity eventEntity = (EventEntity) object;
                        String type = eventEntity.type;
                        String content = eventEntity.value;

                        if (type.equals("MQTT_MSG") && Config.sign_statu == 1) {
                            try {
                                EventEntity.MQEntity mqEntity = eventEntity.getMqEntity();
                                String msgType = mqEntity.getMsgType();
                                if (MsgType.MSG_SHARE.equals(msgType)) {
                                    //屏幕共享
                                    String value = mqEntity.getContent();
                                    // A share message's content is JSON with an action field;
                                    // getString throws when action is absent, and the catch below
                                    // takes over.
                                    JSONObject jsonObject = new JSONObject(value);
                                    String strAction = jsonObject.getString("action");
                                    if ("START".equals(strAction)) {
                                        // START enables every item except materials, but only when
                                        // Config.isPushScreen is 1; both role branches call the
                                        // same method. Any other action disables every item
                                        // through onStopScreen.
                                        if (Config.isPushScreen == 1) {
                                            if (dev_type.equals("01")){
                                                startScreenMenuDev02();
                                            }else if (dev_type.equals("02")){
                                                startScreenMenuDev02();
                                            }
                                        }
                                        adapter.notifyDataSetChanged();

                                    } else {
                                        //STOP
                                        onStopScreen();


                                    }
                                    adapter.notifyDataSetChanged();
                                } else if (MsgType.MSG_VIDEO_SHARE.equals(msgType)) {

                                    // Video share is dropped for a plain participant unless
                                    // Config.receiveVideo is set; host and chair always process
                                    // it.
                                    if (dev_type.equals("02") && !isleader.equals("01") && !Config.receiveVideo) {
                                        return;
                                    }
                                    String strContent = mqEntity.getContent();
                                    JSONObject jsonObject = new JSONObject(strContent);
                                    String strAction = jsonObject.getString("action");
                                    if ("START".equals(strAction)) {
                                        if (TextUtils.isEmpty(Config.PID)) {
                                            startScreenMenuDev02();
                                        } else {
                                            startScreenMenuDev02();
                                        }
                                    } else {
                                        // A video stop disables every item, while START enables
                                        // all but materials.
                                        for (int i = 0; i < list.size(); i++) {
                                            list.get(i).setEnable(false);
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // Added to the composite so the clear in onDestroy disposes it.
        mCompositeDisposable.add(disposable);
    }

    /**
     * Outside touches cannot dismiss this pop, so only its cancel and confirm buttons close it.
     * handleLogic runs before create, so the listeners are in place when the pop shows.
     */
    private void showPop() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_done, null);
        handleLogic(view);
        popWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setView(view)
                .closeAct(true)
                .setClippingEnable(false)
                .enableBackgroundDark(true) //弹出popWindow时，背景是否变暗
                .setBgDarkAlpha(5) //控制亮度
                .enableOutsideTouchableDissmiss(false)//禁止点击外部关闭
                .create()
                .showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void handleLogic(View view) {
        RadioGroup radioGroup = view.findViewById(R.id.rg_s);
        RadioButton radioButton1 = view.findViewById(R.id.rb_js);
        RadioButton radioButton2 = view.findViewById(R.id.rb_xc);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvOk = view.findViewById(R.id.tv_ok);
        // Reset each time the pop is built, so a new pop starts from "1" whatever was chosen last
        // time.
        endFlag = "1";
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_js:
                        endFlag = "1";
                        break;
                    case R.id.rb_xc:
                        endFlag = "2";
                        break;
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dissmiss();
            }
        });
        // Confirm closes the pop, toasts the chosen flag and calls endMeeting, which reads endFlag
        // again later in its async callback.
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dissmiss();
                if (endFlag.equals("1")) {
                    ToastUtil.showSingletonShort("1");
                } else if (endFlag.equals("2")) {
                    ToastUtil.showSingletonShort("2");
                }
                endMeeting();
            }
        });
    }

    /*
     * 结束会议
     */
    private void endMeeting() {
        // Posts the end request for the current meeting id. On success the broadcast action comes
        // from endFlag: "1" gives "end", while "2" gives "next" when the response has rows and
        // "end" when rows is empty. The action and the whole meetingInfo go out as
        // MSG_SETTING_CHANGE.
        try {
            String id = Config.meetingInfo.getString("id");
            Map<String, String> parameters = Config.getParameters();
            parameters.put("mid", id);
            RequestManager.getInstance().mServiceStore
                    .endMeeting(parameters)
                    .subscribeOn(Schedulers.io())//指定被观察者 所在的线程，必须是io不能是同步主线程
                    .observeOn(AndroidSchedulers.mainThread())//指定观察者代码执行的线程
                    .subscribe(new ResultObserver(new onRequestCallBack() {
                        @Override
                        public void onSuccess(String string) {
                            if (!TextUtils.isEmpty(string)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    // getBoolean accepts true or the text "true"; a missing
                                    // success key throws and nothing is broadcast.
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        // Stays "" if endFlag holds neither value, and the message
                                        // is still sent.
                                        String action = "";
                                        if (endFlag.equals("1")) {
                                            action = "end";
                                        } else if (endFlag.equals("2")) {
                                            // getJSONArray throws when rows is absent, which skips
                                            // the broadcast.
                                            JSONArray rows = jsonObject.getJSONArray("rows");
                                            if (rows.length()>0){
                                                ToastUtil.showSingletonShort("会议结束");
                                                action = "next";
                                            }else {
                                                ToastUtil.showSingletonShort("会议已结束,未有待进行的会议");
                                                action = "end";
                                            }
                                        }

                                        // The action and the full meetingInfo object form the
                                        // content of the setting-change broadcast.
                                        MqttManagerV3 instance = MqttManagerV3.getInstance();
                                        JSONObject object = new JSONObject();
                                        object.put("action", action);
                                        object.put("data", Config.meetingInfo);
                                        String contentStr = object.toString();
                                        String seat_id = Config.clientInfo.getString("tid");
                                        // Every broadcast in this class uses this layout: display
                                        // name, seat tid, message type, JSON content, current time
                                        // in milliseconds and Config.CLIENT_IP. The fields are
                                        // joined by the separator written "\\~^", which is the
                                        // text backslash, tilde, caret.
                                        String msgStr = Config.clientInfo.getString("display_name") + "\\~^" + seat_id + "\\~^" +
                                                MsgType.MSG_SETTING_CHANGE + "\\~^" + contentStr + "\\~^" +
                                                new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                        instance.send(msgStr, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            // Errors are only logged; nothing is broadcast.
                            LogUtils.e("setMeetingStatu onError",msg);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /*
     * 发送桌牌显示消息
     */
    private void sendCard() {
        // Broadcasts MSG_INFO with action "card". A missing tid or display_name throws, and
        // nothing is sent.
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("action", "card");
            String contentStr = object.toString();
            String seat_id = Config.clientInfo.getString("tid");
            String msgStr = Config.clientInfo.getString("display_name") + "\\~^" + seat_id + "\\~^" +
                    MsgType.MSG_INFO + "\\~^" + contentStr + "\\~^" +
                    new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            instance.send(msgStr, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /*
     * 公共白板
     */
    private void showPublicPaletteView(String content) {
        // OK broadcasts the board start through open, sets Config.isBroadStart to 1 and only then
        // opens the whiteboard screen.
        TipsDialogFragment instance = TipsDialogFragment.getInstance(content);
        instance.show(getChildFragmentManager(), "PublicPalette");
        instance.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                instance.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                instance.dismissAllowingStateLoss();
                open();
                Config.isBroadStart = 1;
                Helper.switchActivity(getActivity(), PublicPaletteActivity.class);
            }
        });
    }

    /**
     * Confirm leaves the dialog open, calls startTimeRun(10) on it and sends a "speaker" request;
     * only cancel dismisses it.
     */
    private void showFYTipsView(String content) {
        TipsDialogFragment instance = TipsDialogFragment.getInstance(content);
        instance.show(getChildFragmentManager(), "showFYTipsView");
        instance.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                instance.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                instance.startTimeRun(10);
                sendInfo("speaker");
            }
        });
    }

    /**
     * Same pattern as the speak dialog, sending a "shareScreen" request.
     */
    private void showTPTipsView(String content) {
        TipsDialogFragment instance = TipsDialogFragment.getInstance(content);
        instance.show(getChildFragmentManager(), "showTPTipsView");
        instance.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                instance.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                instance.startTimeRun(10);
                sendInfo("shareScreen");
            }
        });
    }

    /**
     * Same pattern again, sending a "leave" request.
     */
    private void showFKTipsView(String content) {
        TipsDialogFragment instance = TipsDialogFragment.getInstance(content);
        instance.show(getChildFragmentManager(), "showFKTipsView");
        instance.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                instance.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                instance.startTimeRun(10);
                sendInfo("leave");
            }
        });
    }

    /**
     * Shared by the chair's leave and speak items, and reuses the showFKTipsView tag. Confirm
     * always dismisses but acts only on leave text: it sets Config.sign_statu to 0, opens the
     * table-card screen and then marks the seat as left through doLeave. Speak text only closes
     * the dialog.
     */
    private void showLeaderTipsView(String content) {
        TipsDialogFragment instance = TipsDialogFragment.getInstance(content);
        instance.show(getChildFragmentManager(), "showFKTipsView");
        instance.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                instance.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                instance.dismissAllowingStateLoss();
                if (!content.contains("发言") && content.contains("离开")) {
                    Config.sign_statu=0;
                    Bundle bundle = new Bundle();
                    // While sign-in status is "01", the card screen gets only flag "1"; otherwise
                    // it also gets isEnd true.
                    if (Config.meetingSignStatus.equals("01")){
                        bundle.putString("flag","1");
                        Helper.switchActivity(getActivity(),ShowDesktopActivity.class,bundle);
                    }else {
                        bundle.putBoolean("isEnd",true);
                        bundle.putString("flag","1");
                        Helper.switchActivity(getActivity(),ShowDesktopActivity.class,bundle);
                    }
                    doLeave();
                }
            }
        });
    }
    /*
     * 发送申请消息
     */
    private void sendInfo(String type) {
        // Request message: MSG_REQUEST with content {"type": type}, where type is speaker,
        // shareScreen or leave from the dialogs above.
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("type", type);
            String contentStr = object.toString();
            String seat_id = Config.clientInfo.getString("tid");
            String msgStr = Config.clientInfo.getString("display_name") + "\\~^" + seat_id + "\\~^" +
                    MsgType.MSG_REQUEST + "\\~^" + contentStr + "\\~^" +
                    new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            instance.send(msgStr, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 打开白板
     */
    private void open() {
        // Board start message: action start plus this client's dev_type and its tid as creator.
        // The local dev_type is read again with getString, so a missing key throws and nothing is
        // sent.
        try {
            String dev_type = Config.clientInfo.getString("dev_type");
            String tid = Config.clientInfo.getString("tid");
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("action", "start");
            object.put("dev_type", dev_type);
            object.put("creator", tid);
            String contentStr = object.toString();
            String seat_id = Config.clientInfo.getString("tid");
            String msgStr = Config.clientInfo.getString("display_name") + "\\~^" + seat_id + "\\~^" +
                    MsgType.MSG_BOARD + "\\~^" + contentStr + "\\~^" +
                    new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            instance.send(msgStr, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 暂停会议事件
     */
    private void doSetMeeting() {
        // Toggles the meeting between paused and running. The pause/continue item swaps its label,
        // sets Config.isMeetingStatus (1 after pausing, 0 after continuing) and sends the matching
        // request, while every other item flips its enable flag. Example: a first confirm on the
        // pause item relabels it as continue, sets 1, calls setMeetingPause and flips all others;
        // a second confirm reverses each step.
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i).getName();
            Log.e("ee=", "22" + name);
            // Only the pause/continue item changes its label.
            if (name.equals("暂停会议") || name.equals("继续会议")) {
                if (name.equals("暂停会议")) {
                    list.get(i).setName("继续会议");
                    Config.isMeetingStatus = 1;
                    setMeetingPause();
                } else {
                    Log.e("ee=", "22");
                    list.get(i).setName("暂停会议");
                    Config.isMeetingStatus = 0;
                    setMeetingStart();
                }
            } else {
                // Each other item flips, so enabled items become disabled and the reverse.
                if (list.get(i).isEnable()) {
                    list.get(i).setEnable(false);
                } else {
                    list.get(i).setEnable(true);
                }

            }

            // The refresh runs inside the loop, once per item.
            adapter.notifyDataSetChanged();
        }
    }


    /*
     * 暂停会议
     */
    private void setMeetingPause() {
        // Marks the meeting paused with pause '01' on the row with the current id. On success it
        // toasts and broadcasts MSG_INFO with action show and the pause text. doSetMeeting has
        // already changed the label and status, and an error is only logged, so both stay changed
        // if the request fails.
        try {
            String hql = "update meeting set pause='01' " + "where id=" + Config.meetingInfo.getString("id");
            Map<String, String> parameters = Config.getParameters();
            parameters.put("type", "hql");
            parameters.put("ql", hql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(parameters)
                    .subscribeOn(Schedulers.io())//指定被观察者 所在的线程，必须是io不能是同步主线程
                    .observeOn(AndroidSchedulers.mainThread())//指定观察者代码执行的线程
                    .subscribe(new ResultObserver(new onRequestCallBack() {
                        @Override
                        public void onSuccess(String string) {
                            LogUtils.e("setMeetingStatu",string);
                            if (!TextUtils.isEmpty(string)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        ToastUtil.showSingletonShort("会议暂停...");
                                        MqttManagerV3 instance = MqttManagerV3.getInstance();
                                        JSONObject object = new JSONObject();
                                        object.put("action", "show");
                                        object.put("text", "会议暂停...");
                                        String contentStr = object.toString();
                                        String seat_id = Config.clientInfo.getString("tid");
                                        String msgStr = Config.clientInfo.getString("display_name") + "\\~^" + seat_id + "\\~^" +
                                                MsgType.MSG_INFO + "\\~^" + contentStr + "\\~^" +
                                                new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                        instance.send(msgStr, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            LogUtils.e("setMeetingStatu onError",msg);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /*
     * 会议继续会议
     */
    private void setMeetingStart() {
        // Mirror of setMeetingPause: pause '00', and on success an MSG_INFO broadcast with action
        // quit and the resume text.
        try {
            String hql = "update meeting set pause='00' " + "where id=" + Config.meetingInfo.getString("id");
            Map<String, String> parameters = Config.getParameters();
            parameters.put("type", "hql");
            parameters.put("ql", hql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(parameters)
                    .subscribeOn(Schedulers.io())//指定被观察者 所在的线程，必须是io不能是同步主线程
                    .observeOn(AndroidSchedulers.mainThread())//指定观察者代码执行的线程
                    .subscribe(new ResultObserver(new onRequestCallBack() {
                        @Override
                        public void onSuccess(String string) {
                            LogUtils.e("setMeetingStatu",string);
                            if (!TextUtils.isEmpty(string)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        ToastUtil.showSingletonShort("会议继续进行...");
                                        MqttManagerV3 instance = MqttManagerV3.getInstance();
                                        JSONObject object = new JSONObject();
                                        object.put("action", "quit");
                                        object.put("text", "会议继续进行...");
                                        String contentStr = object.toString();
                                        String seat_id = Config.clientInfo.getString("tid");
                                        String msgStr = Config.clientInfo.getString("display_name") + "\\~^" + seat_id + "\\~^" +
                                                MsgType.MSG_INFO + "\\~^" + contentStr + "\\~^" +
                                                new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                        instance.send(msgStr, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            LogUtils.e("setMeetingStatu onError",msg);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /*
     * 同屏共享
     */

    private void showShareScreenView(String content) {
        // OK hands over to the host activity's onStartPush; with no listener attached, it only
        // dismisses.
        TipsDialogFragment instance = TipsDialogFragment.getInstance(content);
        instance.show(getChildFragmentManager(), "showShareScreenView");
        instance.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                instance.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                instance.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onStartPush();
                }
            }
        });
    }

    /**
     * Confirm runs doSetMeeting, which changes labels and state and sends the request.
     */
    private void showMeetingView(String content) {
        TipsDialogFragment instance = TipsDialogFragment.getInstance(content);
        instance.show(getChildFragmentManager(), "showMeetingView");
        instance.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                instance.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                instance.dismissAllowingStateLoss();
                doSetMeeting();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only the overlay dialog from ShowWindow is reachable here, as it is the only dialog
        // stored in a field.
        if (dialogFragment != null) {
            dialogFragment.stopTimeRun();
        }
        if (mCompositeDisposable != null) {
            //rxjava取消订阅
            mCompositeDisposable.clear();
        }
        super.onDestroy();
    }

    /**
     * Called by MainActivity and also by the RxBus share STOP path; it disables every item.
     */
    @Override
    public void onStopScreen() {
        stopScreenMenu();
    }

    /**
     * Enables all but materials, the same state an MQTT share START produces.
     */
    @Override
    public void onStartScreen() {
        startScreenMenuDev02();
    }

    @Override
    public void onClick(View v) {
        // Any exception while building the scene pop is printed and swallowed.
        switch (v.getId()) {
            case R.id.tv_scene_control:
                try {
                    showSceneControl();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.tv_show_desktop:
                // The bottom desktop button does the same as the back-to-desktop item, but does
                // nothing below API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        ShowWindow();
                    } else {
                        Intent intent = new Intent(getActivity(), FloatMenuService.class);
                        intent.putExtra("type", 1);
                        getActivity().startService(intent);
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.addCategory(Intent.CATEGORY_HOME);
                        startActivity(home);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showSceneControl() {
        // The progress dialog shown here is closed in do_query's callbacks once the scene list
        // arrives.
        Helper.showDialog(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_scene_control, null);
        handleSceneControl(view);
        // Unlike the end-meeting pop, this one does not disable dismissal by outside touch.
        scenePopWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setView(view)
                .setClippingEnable(false)
                .enableBackgroundDark(true) //弹出popWindow时，背景是否变暗
                .setBgDarkAlpha(5) //控制亮度
                .create()
                .showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void handleSceneControl(View view) {
        // Cleared before the adapter is built; do_query then appends fresh rows into this same
        // list.
        controlBeans.clear();
        RecyclerView rvData = view.findViewById(R.id.rv_data);
        rvData.setLayoutManager(new GridLayoutManager(getActivity(),2));
        sceneControlAdapter = new SceneControlAdapter(getActivity(), R.layout.item_scene_control, controlBeans);
        rvData.setAdapter(sceneControlAdapter);
        sceneControlAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The bean is captured here and compared against the list in the async callback
                // below.
                SceneControlBean sceneControlBean = controlBeans.get(position);
                // The code is sent as two-digit hexadecimal, repeated twice between a fixed prefix
                // and a trailing 0D. Example: code 5 gives "05" and "A1 B2 C3 D4 E5 05 05 0D";
                // code 26 gives "1a". Codes above 255 produce more digits, which are not trimmed.
                String hexString = Integer.toHexString(sceneControlBean.getCode());

                if (hexString.length()==1){
                    hexString= "0"+hexString;
                }
                String cmdStr="A1 B2 C3 D4 E5 "+hexString+" "+hexString+" 0D";

                Map<String, String> parameters = Config.getParameters();
                try {
                    // Without valueObject from queryConfig there is no target address, so the tap
                    // does nothing.
                    if (valueObject == null) return;
                    parameters.put("ip",valueObject.getString("ip"));
                    parameters.put("port",valueObject.getString("port"));
                    parameters.put("cmdStr",cmdStr);

                    // The ip, port and command string go out through the server's sendSocket
                    // request.
                    RequestManager.getInstance().mServiceStore.sendSocket(parameters)
                            .subscribeOn(Schedulers.io())//指定被观察者所在的线程
                            .observeOn(AndroidSchedulers.mainThread())//指定观察者代码执行的线程
                            .subscribe(new ResultObserver(new onRequestCallBack() {
                                @Override
                                public void onSuccess(String string) {
                                    LogUtils.e("setMeetingStatu",string);
                                    if (!TextUtils.isEmpty(string)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(string);
                                            String success = jsonObject.getString("success");
                                            // On success only the tapped bean stays selected; the
                                            // others are compared with equals and deselected.
                                            if (success.equals("true")) {
                                                ToastUtil.showSingletonShort("操作成功");

                                                for (int i = 0; i < controlBeans.size(); i++) {
                                                    if (!controlBeans.get(i).equals(sceneControlBean)){
                                                        controlBeans.get(i).setSelect(false);
                                                    }
                                                }
                                                sceneControlBean.setSelect(true);

                                            } else {
                                                ToastUtil.showSingletonShort("操作失败");
                                            }
                                            // The refresh and dialog dismissal run for both
                                            // success and failure responses.
                                            sceneControlAdapter.notifyDataSetChanged();
                                            Helper.dismisDialog();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ToastUtil.showSingletonShort("操作异常");
                                            Helper.dismisDialog();
                                        }
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    ToastUtil.showSingletonShort("场景控制器连接异常");
                                    Helper.dismisDialog();
                                }
                            }));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        do_query();
    }

    /**
     * Loads at most ten rows of press_keys, ordered by code, and maps each row to a
     * SceneControlBean with Gson.
     */
    private void do_query() {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type","hql");
        parameters.put("ql","select * from press_keys order by code limit 0,10");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())//指定被观察者 所在的线程，必须是io不能是同步主线程
                .observeOn(AndroidSchedulers.mainThread())//指定观察者代码执行的线程
                .subscribe(new ResultObserver(new onRequestCallBack() {
                    @Override
                    public void onSuccess(String string) {
                        LogUtils.e("setMeetingStatu",string);
                        if (!TextUtils.isEmpty(string)) {
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                String success = jsonObject.getString("success");
                                if (success.equals("true")) {
                                    JSONArray rows = jsonObject.getJSONArray("rows");
                                    // Rows are appended to controlBeans, which handleSceneControl
                                    // cleared beforehand.
                                    for (int i = 0; i < rows.length(); i++) {
                                        JSONObject object = rows.getJSONObject(i);
                                        SceneControlBean sceneControlBean = new Gson().fromJson(object.toString(), SceneControlBean.class);
                                        controlBeans.add(sceneControlBean);
                                    }
                                }
                                // setNewData receives the same list the adapter was built with, so
                                // the adapter refreshes with the appended rows even when success
                                // is not "true".
                                sceneControlAdapter.setNewData(controlBeans);
                                Helper.dismisDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Helper.dismisDialog();
                    }
                }));

    }

    @Override
    public void onStopThrowScreen() {
        // Only participants lose their menu when throw-screen stops; host menus are left as they
        // are.
        if (dev_type.equals("02")) {
            stopScreenMenu();
        }
    }

    @Override
    public void onStartThrowScreen() {
        // Starting a throw-screen disables every item, on any device.
        stopScreenMenu();
    }

    private void doLeave() {
        // Marks this seat as left (login_type '02') for the current meeting, then broadcasts
        // MSG_LOGIN with action leave on success. seat_no and meeting_id come from initDate and
        // are null if those reads failed.
        String hql = "update logins set login_type='02' " + "where seat_no='" + seat_no + "' and meeting_id=" + meeting_id;
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", hql);
        RequestManager.getInstance().mServiceStore.setMeetingStatu(parameters)
                .subscribeOn(Schedulers.io())//指定被观察者 所在的线程，必须是io不能是同步主线程
                .observeOn(AndroidSchedulers.mainThread())//指定观察者代码执行的线程
                .subscribe(new ResultObserver(new onRequestCallBack() {
                    @Override
                    public void onSuccess(String string) {
                        LogUtils.e("onSuccess", string);
                        if (!TextUtils.isEmpty(string)) {
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    MqttManagerV3 instance = MqttManagerV3.getInstance();
                                    JSONObject object = new JSONObject();
                                    object.put("action", "leave");
                                    String contentStr = object.toString();
                                    String seat_id = Config.clientInfo.getString("tid");
                                    String msgStr = Config.clientInfo.getString("display_name") + "\\~^" + seat_id + "\\~^" +
                                            MsgType.MSG_LOGIN + "\\~^" + contentStr + "\\~^" +
                                            new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                    instance.send(msgStr, "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // Errors are only logged, so no leave broadcast is sent.
                        LogUtils.e("sendVoteInfo onError", msg);
                    }
                }));
    }

    @Override
    public void onStopVote() {
        // Ending a vote disables every item.
        stopScreenMenu();

    }

    @Override
    public void onStartVote() {

        // Vote start: a host enables every item except the vote item, whose flag stays as it was.
        // Any other device enables only the three request items and the two video items, and
        // disables the rest.
        for (int i = 0; i < list.size(); i++) {
            HomeBean bean = list.get(i);
            String name = bean.getName();
            if (dev_type.equals("01")) {
                if (!"投票表决".equals(name)) {
                    bean.setEnable(true);
                }
            } else {
                if ("申请同屏".equals(name)||"申请离开".equals(name)||"申请发言".equals(name)||"外部视频".equals(name)||"视频播放".equals(name)) {
                    bean.setEnable(true);
                }else {
                    bean.setEnable(false);
                }

            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Builds list from the server menu. The role picks func_01 or func_02, and a chair gets
     * func_05 instead. A throw before list.clear leaves list as it was; a throw inside the loop
     * keeps the items added so far; in both cases spanCount is left unchanged.
     */
    public void initMenu(){
        JSONObject func_config = Config.func_config;
        JSONArray arrays =  new JSONArray();
        try {
            JSONObject object = null;
            if (dev_type.equals("01")) {
                object = func_config.getJSONObject("func_01");
            }
            if (dev_type.equals("02") ) {
                object = func_config.getJSONObject("func_02");
            }
            if (isleader.equals("01")){
                object = func_config.getJSONObject("func_05");
            }
            // Falls back to an empty object, so a role matching no key yields an empty menu.
            if (object == null) object = new JSONObject();

            // btns01, btns02 and btns05 are concatenated in that order; absent arrays are skipped.
            JSONArray btns01 = object.optJSONArray("btns01");
            JSONArray btns02 = object.optJSONArray("btns02");
            JSONArray btns05 = object.optJSONArray("btns05");
            for (int i = 0; btns01!=null&&i < btns01.length(); i++) {
                arrays.put(btns01.get(i));
            }
            for (int i = 0; btns02!=null&&i < btns02.length(); i++) {
                arrays.put(btns02.get(i));
            }
            for (int i = 0; btns05!=null&&i < btns05.length(); i++) {
                JSONObject jsonObject = btns05.getJSONObject(i);
                // End and pause buttons from btns05 are kept only for host devices.
                if (dev_type.equals("01") ||(!jsonObject.getString("label").equals("结束会议") && !jsonObject.getString("label").equals("暂停会议"))) {
                    arrays.put(btns05.get(i));
                }
            }
            // Cleared here so a repeated call rebuilds the menu instead of appending to it.
            list.clear();
            for (int i = 0; i <arrays.length()  ; i++) {
                JSONObject btnObj = arrays.getJSONObject(i);
                if (btnObj!=null){
                    // index, label and enabled must all be present; a missing key throws and the
                    // remaining buttons are dropped. Grid order follows the merged array.
                    int index = btnObj.getInt("index");
                    String label = btnObj.getString("label");
                    String enabled = btnObj.getString("enabled");

                    HomeBean homeBeanByLabel = getHomeBeanByLabel(label);
                    // For a host or chair, the back-to-desktop entry becomes the bottom button
                    // instead of a grid item; for anyone else it becomes a grid item.
                    if (label.equals("返回桌面")&&(dev_type.equals("01")||isleader.equals("01"))) {
                        if (enabled.equals("01") && homeBeanByLabel.getId()!=0) {
                            tvShowDesktop.setVisibility(View.VISIBLE);
                        }
                    }else {
                        // Added only when enabled is "01", the label has an icon (id not 0) and no
                        // item with that label is present yet, so duplicates across the three
                        // arrays collapse to the first one.
                        if (enabled.equals("01") && homeBeanByLabel.getId()!=0 && !isContainsLabel(label)) {
                            list.add(homeBeanByLabel);
                        }
                    }
                }

            }
            // More than eight items use five columns, otherwise four. Nine items fill two rows of
            // five slots; eight items fill two rows of four.
            if (list.size()>8) {
                spanCount = 5;
            } else {
                spanCount = 4;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a label to its icon. An unknown label keeps id 0, which initMenu treats as unsupported;
     * the continue label has no case, so it also maps to 0.
     */
    public HomeBean getHomeBeanByLabel(String label) {
        int id = 0;
        switch (label) {
            case "签到":
                id = R.drawable.task_fill;
                break;
            case "投票表决":
                id = R.drawable.dynamic_fill;
                break;
            case "同屏共享":
            case "申请同屏":
                id = R.drawable.live_fill;
                break;
            case "暂停会议":
                id = R.drawable.zt;
                break;
            case "会议资料":
                id = R.drawable.activity_fill;
                break;
            case "公共白板":
                id = R.drawable.computer_fill;
                break;
            case "视频播放":
                id = R.drawable.video_fill;
                break;
            case "外部视频":
            case "返回桌面":
                id = R.drawable.addressbook_fill;
                break;
            case "桌牌显示":
                id = R.drawable.zm_fill;
                break;
            case "结束会议":
                id = R.drawable.exit_fill;
                break;
            case "申请离开":
            case "离开":
                id = R.drawable.time_fill;
                break;
            case "申请发言":
            case "发言":
                id = R.drawable.translation_fill;
                break;
            default:
                break;
        }
        return new HomeBean(label, id);
    }
    /**
     * A host enables every item and sets screen to 1. Any other device enables the three request
     * items and the two video items and disables the rest, the same rule onStartVote applies to
     * non-hosts.
     */
    public void setIconButtonDisable() {
        for (int i = 0; i < list.size(); i++) {
            HomeBean bean = list.get(i);
            if (dev_type.equals("01")) {
                bean.setEnable(true);
                screen = 1;
            } else {
                String name = bean.getName();
                if ("申请同屏".equals(name)||"申请离开".equals(name)||"申请发言".equals(name)||"外部视频".equals(name)||"视频播放".equals(name)) {
                    bean.setEnable(true);
                }else {
                    bean.setEnable(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Enables every item except materials; used on share START, video START and onStartScreen.
     */
    private void startScreenMenuDev02() {
        for (int i = 0; i < list.size(); i++) {
            HomeBean bean = list.get(i);
            String name = bean.getName();
            if (name.equals("会议资料")) {
                bean.setEnable(false);
            } else {
                bean.setEnable(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * stopScreenMenu and setAllFalse both disable every item and refresh once.
     */
    private void stopScreenMenu() {
        for (int i = 0; i < list.size(); i++) {
            HomeBean bean = list.get(i);
            bean.setEnable(false);
        }
        adapter.notifyDataSetChanged();

    }

    private void setAllFalse(){
        for (int i = 0; i < list.size(); i++) {
            HomeBean bean = list.get(i);
            bean.setEnable(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear label scan that initMenu uses to skip duplicate labels.
     */
    private boolean isContainsLabel(String label){
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(label)){
                return true;
            }
        }
        return false;
    }
}

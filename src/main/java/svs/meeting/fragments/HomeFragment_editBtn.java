/*
 * Builds the home screen of a meeting client: a wrapping grid of action buttons chosen by the
 * client's device type ("01" or "02") and its isleader flag, then trimmed by the per-button
 * booleans in Config.clientButtons. Taps open activities, show confirmation dialogs, send server
 * requests, or broadcast MQTT messages. Server calls go through RequestManager's service store as
 * RxJava chains that run on the io scheduler and deliver results on the main thread. Broadcasts
 * use MqttManagerV3.send with six fields joined by "\~^": display name, tid, message type, JSON
 * payload, epoch millis and client IP. Enable flags live in the shared list and are changed by
 * MainActivity callbacks, by MQTT events from RxBus and by dialogs, each followed by
 * adapter.notifyDataSetChanged. initDate must finish first, because it sets dev_type, the list and
 * the adapter that every later handler uses.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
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
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Acts as MainActivity's share-screen, throw-screen and vote listener, and as the click listener
 * for the two header buttons; initDate registers it with MainActivity after the grid is built.
 */
public class HomeFragment_editBtn extends Fragment implements MainActivity.onShareScreenLister, MainActivity.onThrowScreenLister, View.OnClickListener, MainActivity.onVoteLister {

    /**
     * Grid adapter; it is bound to the same list instance, so changes made to list items appear
     * only after notifyDataSetChanged.
     */
    private MyFragmentAdapter adapter;
    /**
     * Buttons currently shown. Each item's name is its only identity: click dispatch,
     * clientButtons filtering and listSetEnable all match on the label text, and doSetMeeting
     * renames the pause item between "暂停会议" and "继续会议".
     */
    private List<HomeBean> list = new ArrayList<>();
    /**
     * Rows of the scene-control popup. handleSceneControl clears it each time the popup opens and
     * do_query refills it; the popup adapter holds this same list.
     */
    private List<SceneControlBean> controlBeans = new ArrayList<>();
    private SceneControlAdapter sceneControlAdapter;
    /**
     * Read with optString, so it is "" when the key is absent. With "" neither the "01" nor the
     * "02" branch runs and the grid stays empty.
     */
    private String dev_type;
    private Button tvSceneControl, tvShowDesktop;
    /**
     * End-meeting popup; both its cancel and OK handlers dismiss it through this field.
     */
    private CustomPopWindow popWindow;
    /**
     * Either "1" or "2", set by the popup's radio group. It is read later in endMeeting's success
     * callback, so it must not change between the OK tap and the server reply.
     */
    private String endFlag;
    /**
     * Holds only the overlay-permission dialog from ShowWindow. The other dialogs use local
     * variables of the same name, so the stopTimeRun call in onDestroy reaches only this one.
     */
    private TipsDialogFragment dialogFragment;
    /**
     * Set by casting the attaching context, so the host activity must be MainActivity or onAttach
     * throws ClassCastException.
     */
    private OnScreenPushListener listener;
    /**
     * Set to 1 after the host confirms a screen share and reset to 0 in onStopScreen for the host.
     */
    private int screen = 0;
    /**
     * Request code passed to startActivityForResult when the overlay settings page is opened.
     */
    public static final int REQUEST_OVERLAY_PERMISSION = 1004;
    private RecyclerView rcView;
    private Context context;
    private ImageView imgBg;
    private LinearLayout container;
    private RelativeLayout relativeLayout1;
    private TextView tvTitle, tvTitle2, tvInfo;
    private CustomPopWindow scenePopWindow;
    /**
     * Parsed value of the controlb_config row; it supplies enable_status, ip and port. It stays
     * null until queryConfig succeeds, and scene-control taps return early while it is null.
     */
    private JSONObject valueObject;
    /**
     * Holds the RxBus subscription so onDestroy can clear it.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Set to 5 for the host layout and 4 for the attendee layout.
     */
    private int spanCount;
    /**
     * Read with optString, so it is "" when absent. "01" marks the chair; any other value, or
     * empty, is treated as an ordinary attendee.
     */
    private String isleader;
    /**
     * Seat tid and meeting id, captured in initDate and used in the update statement built by
     * doLeave.
     */
    private String seat_no, meeting_id;

    /**
     * Inflates the home layout. View lookups and wiring are left to initDate, which onViewCreated
     * calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_editbtn, null);
    }

    /**
     * Runs after onCreateView returns the view, so every findViewById in initDate finds its
     * target.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDate(view);
    }

    /**
     * onAttach runs before onCreateView, so context and listener are set before initDate uses them
     * for the Flexbox layout manager, Px2Dp and onStartPush.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (MainActivity) context;
        this.context = context;
    }

    /**
     * Sets up the screen in a fixed order: it finds the views, schedules the banner layout, reads
     * the client identity and starts queryConfig, builds and filters the button list, binds the
     * adapter and its click dispatch, registers with MainActivity, and finally subscribes to
     * RxBus.
     */
    protected void initDate(View view) {
        relativeLayout1 = view.findViewById(R.id.relativeLayout1);
        container = view.findViewById(R.id.container);
        imgBg = view.findViewById(R.id.img_bg);
        rcView = view.findViewById(R.id.rc_view);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTitle2 = view.findViewById(R.id.tv_title2);
        tvSceneControl = view.findViewById(R.id.tv_scene_control);
        tvShowDesktop = view.findViewById(R.id.tv_show_desktop);
        tvInfo = view.findViewById(R.id.tv_info);
        tvSceneControl.setOnClickListener(this);
        tvShowDesktop.setOnClickListener(this);
        // The banner size depends on the measured sizes of container and rcView, which are zero
        // until the first layout pass, so the work waits for a global layout callback.
        ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the banner is sized and placed only once
                // and later layout passes do not repeat it.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) relativeLayout1.getLayoutParams();
                int width = container.getWidth();
                // The banner takes 80% of half of the height left over by the grid, with integer
                // division applied before the scaling. For example, with a container 1001 px tall
                // and an rcView 400 px tall: (1001-400)/2 = 300, then 300*0.8 = 240 px.
                int height = (int) ((container.getHeight() - rcView.getHeight()) / 2 * 0.8);
                lp.width = width;
                lp.height = height;
                relativeLayout1.setLayoutParams(lp);

                RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
                RelativeLayout.LayoutParams title2Params = (RelativeLayout.LayoutParams) tvTitle2.getLayoutParams();
                try {
                    // The result is discarded, but getString throws JSONException when "font" is
                    // missing, and that skips every title setting below.
                    Config.meetingInfo.getString("font");
                    int size = Config.meetingInfo.getInt("size");
                    int content_size = Config.meetingInfo.getInt("content_size");
                    String color = Config.meetingInfo.getString("color");
                    String content_color = Config.meetingInfo.getString("content_color");
                    tvTitle.setText(Config.meetingInfo.getString("name"));
                    // Both sizes from meetingInfo pass through Helper.Px2Dp before setTextSize,
                    // which takes scaled-pixel units.
                    tvTitle.setTextSize(Helper.Px2Dp(context, size));
                    tvTitle2.setText(Config.meetingInfo.getString("content"));
                    tvTitle2.setTextSize(Helper.Px2Dp(context, content_size));
                    // Color rules: an empty value gives black, the literal text "null" leaves the
                    // current color, and anything else gets "#" prepended. The value must
                    // therefore be six or eight hex digits without '#', because Color.parseColor
                    // rejects other input with IllegalArgumentException.
                    if (!TextUtils.isEmpty(color)) {
                        if (!"null".equals(color)) {
                            tvTitle.setTextColor(Color.parseColor("#" + color));
                        }
                    } else {
                        tvTitle.setTextColor(Color.BLACK);
                    }

                    if (!TextUtils.isEmpty(content_color)) {
                        if (!"null".equals(content_color)) {
                            tvTitle2.setTextColor(Color.parseColor("#" + content_color));
                        }
                    } else {
                        tvTitle2.setTextColor(Color.BLACK);
                    }
                    // The position values are fractions of the banner size. For example, with x1 =
                    // 0.1 and a banner 1000 px wide, viewX = 100 px; with y1 = 0.25 and height
                    // 240, viewY = 60 px. The casts truncate toward zero.
                    int viewX = (int) (Config.meetingInfo.getJSONObject("postion").getDouble("x1") * lp.width);
                    int viewY = (int) (Config.meetingInfo.getJSONObject("postion").getDouble("y1") * lp.height);
                    int viewX2 = (int) (Config.meetingInfo.getJSONObject("postion").getDouble("x2") * lp.width);
                    int viewY2 = (int) (Config.meetingInfo.getJSONObject("postion").getDouble("y2") * lp.height);
                    System.out.println("viewi" + Config.meetingInfo.getJSONObject("postion"));
                    System.out.println("viewx" + viewX);
                    System.out.println("viewy" + viewY);
                    // The titles are placed with left and top margins inside relativeLayout1, so
                    // the fractions above become offsets from the banner's top-left corner.
                    titleParams.setMargins(viewX, viewY, 0, 0);
                    title2Params.setMargins(viewX2, viewY2, 0, 0);
                    tvTitle.setLayoutParams(titleParams);
                    tvTitle2.setLayoutParams(title2Params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // getString throws when tid, id, display_name or isleader is missing. The catch then skips
        // the rest of this block, including queryConfig, but list building below still runs.
        try {
            dev_type = Config.clientInfo.optString("dev_type");
            isleader = Config.clientInfo.optString("isleader");
            seat_no = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
            String display_name = Config.clientInfo.getString("display_name");
            // The label shows the host or attendee role; a chair ("01") replaces it just below.
            tvInfo.setText((dev_type.equals("01") ? "( 主持端 )" : "( 参会端 )") + display_name);
            // This local variable shadows the field. Unlike the field's optString read, getString
            // makes a missing key throw here.
            String isleader = Config.clientInfo.getString("isleader");
            if (!TextUtils.isEmpty(isleader)) {
                if (isleader.equals("01")) {
                    tvInfo.setText("( 主席端 )" + display_name);
                }
            }
            // Asynchronous: its reply may later hide or show tvSceneControl for the host and
            // override the VISIBLE state set below.
            queryConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A map from button labels to booleans. It is used here for the desktop button and below
        // to drop disabled grid items.
        JSONObject jsonObject = Config.clientButtons;
        if (dev_type.equals("01")) {
            tvSceneControl.setVisibility(View.VISIBLE);
            try {
                // A missing "返回桌面" key throws JSONException; the catch leaves tvShowDesktop at its
                // layout default visibility.
                if (!jsonObject.getBoolean("返回桌面")) {
                    tvShowDesktop.setVisibility(View.GONE);
                } else {
                    tvShowDesktop.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The host grid starts with ten items in this order; clientButtons can only remove
            // items from it.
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
            // Attendee grid: the chair ("01") gets direct "同屏共享", "离开" and "发言" items, and
            // everyone else gets the "申请" request variants. The other four items are common to
            // both, for eight items in total.
            spanCount = 4;
            list.add(new HomeBean("会议资料", R.drawable.activity_fill));
            if (TextUtils.isEmpty(isleader)) {
                list.add(new HomeBean("申请同屏", R.drawable.live_fill));
                list.add(new HomeBean("申请离开", R.drawable.time_fill));
                list.add(new HomeBean("申请发言", R.drawable.translation_fill));
            } else {
                if (isleader.equals("01")) {
                    list.add(new HomeBean("同屏共享", R.drawable.live_fill));
                    list.add(new HomeBean("离开", R.drawable.time_fill));
                    list.add(new HomeBean("发言", R.drawable.translation_fill));
                } else {
                    list.add(new HomeBean("申请同屏", R.drawable.live_fill));
                    list.add(new HomeBean("申请离开", R.drawable.time_fill));
                    list.add(new HomeBean("申请发言", R.drawable.translation_fill));
                }
            }
            list.add(new HomeBean("外部视频", R.drawable.video_fill));
            list.add(new HomeBean("视频播放", R.drawable.video_fill));
            list.add(new HomeBean("桌牌显示", R.drawable.addressbook_fill));
            list.add(new HomeBean("返回桌面", R.drawable.zm_fill));
        }
        // Flexbox places items left to right, wraps to new rows, centers them vertically and
        // spaces them evenly, so the number of columns follows the screen width.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.CENTER);
        layoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        rcView.setLayoutManager(layoutManager);

        Log.e("ee=", jsonObject.toString());
        // hide buttons that the client configuration disables
        for (int i = 0; i < list.size(); i++) {
            try {
                // After a removal, i is stepped back so the item shifted into slot i is checked
                // too. For example, with [A, B, C] and B false, B is removed at 1, i returns to 0
                // and then to 1, which now holds C. A label missing from clientButtons throws, and
                // the catch keeps that item.
                if (!jsonObject.getBoolean(list.get(i).getName())) {
                    list.remove(i);
                    i--;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Bound after filtering, so positions in the click handler match indices in list.
        adapter = new MyFragmentAdapter(R.layout.item_main, list, getActivity());
        rcView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The label selects the action, so a renamed item ("继续会议") is still handled
                // through the shared pause/continue case.
                String name = list.get(position).getName();
                // Host taps: "会议资料" and "视频播放" open their activities directly, and every other
                // label goes through isUseDev01.
                if (dev_type.equals("01")) {
                    switch (name) {
                        case "同屏共享":
                            isUseDev01(name);
                            break;
                        case "投票表决":
                            isUseDev01(name);
                            break;
                        case "会议资料":
                            Helper.switchActivity(getActivity(), FilesActivity.class);
                            break;
                        case "外部视频":
                            isUseDev01(name);
                            break;
                        case "视频播放":
                            Helper.switchActivity(getActivity(), VideoPlayActivity.class);
                            break;
                        case "公共白板":
                            isUseDev01(name);
                            break;
                        case "桌牌显示":
                            isUseDev01(name);
                            break;
                        case "结束会议":
                            isUseDev01(name);
                            break;
                        case "签到":
                            isUseDev01(name);
                            break;
                        case "暂停会议":
                        case "继续会议":
                            isUseDev01(name);
                            break;
                    }
                } else if (dev_type.equals("02")) {

                    switch (name) {
                        case "外部视频":
                            Helper.switchActivity(getActivity(), ExternalVideoListActivity.class);
                            break;
                        case "同屏共享":
                        case "申请同屏":
                            // Screen share is refused with a toast while meetingSignStatus is
                            // "01". When Config.isPushScreen is not 0, the tap does nothing.
                            if (!Config.meetingSignStatus.equals("01")) {
                                if (Config.isPushScreen == 0) {
                                    if (TextUtils.isEmpty(isleader)) {
                                        showTPTipsView("确定向主持人申请同屏？");
                                    } else {
                                        if (isleader.equals("01")) {
                                            showShareScreenView("您确定要启动屏幕共享吗？");
                                        } else {
                                            showTPTipsView("确定向主持人申请同屏？");
                                        }
                                    }
                                }
                            } else {
                                ToastUtil.showSingletonShort("请等待签到结束.....");
                            }
                            break;
                        case "离开":
                        case "申请离开":
                            // Leave and speak act only while isPushScreen is 0. The chair gets a
                            // local confirmation, and everyone else sends a request to the host.
                            if (Config.isPushScreen == 0) {
                                if (TextUtils.isEmpty(isleader)) {
                                    showFKTipsView("确定向主持人申请离开？");
                                } else {
                                    if (isleader.equals("01")) {
                                        showLeaderTipsView("您确定要离开吗？");
                                    } else {
                                        showFKTipsView("确定向主持人申请离开？");
                                    }
                                }

                            }
                            break;
                        case "发言":
                        case "申请发言":
                            if (Config.isPushScreen == 0) {
                                if (TextUtils.isEmpty(isleader)) {
                                    showFYTipsView("确定向主持人申请发言？");
                                } else {
                                    if (isleader.equals("01")) {
                                        showLeaderTipsView("您确定要发言吗？");
                                    } else {
                                        showFYTipsView("确定向主持人申请发言？");
                                    }
                                }

                            }
                            break;
                        case "会议资料":
                            Helper.switchActivity(getActivity(), FilesActivity.class);
                            break;
                        case "视频播放":
                            Helper.switchActivity(getActivity(), VideoPlayActivity.class);
                            break;
                        case "桌牌显示":
                            Helper.switchActivity(getActivity(), ShowDesktopActivity.class);
                            break;
                        case "返回桌面":
                            // From API 23 the floating menu needs overlay permission, so the
                            // permission dialog is shown first when it is missing. Otherwise
                            // FloatMenuService starts with type 1 and the home screen is brought
                            // to the front. Below API 23 no runtime check is needed.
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

                    }
                }
            }
        });
        ((MainActivity) getActivity()).setOnVoteLister(this);
        ((MainActivity) getActivity()).setOnShareLister(this);
        ((MainActivity) getActivity()).setOnThrowScreenLister(this);
        // Subscribed last, because its handler calls adapter.notifyDataSetChanged and
        // listSetEnable, which need the adapter and the filled list.
        initRxbus();
    }

    /**
     * Loads the scene-controller config. Only the first row is read, "success" is compared as the
     * string "true", and the value column is parsed into valueObject. For the host, enable_status
     * "01" shows the scene button and any other value hides it.
     */
    private void queryConfig() {
        Map<String, String> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", "SELECT value FROM config where name='controlb_config'");
        RequestManager.getInstance().mServiceStore.do_query(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("queryConfig", result);
                        try {
                            if (!TextUtils.isEmpty(result)) {
                                final JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getString("success").equals("true")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    if (jsonArray.length() > 0) {
                                        // The value column holds JSON text, so it is parsed a
                                        // second time into its own object.
                                        String value = jsonArray.getJSONObject(0).getString("value");
                                        valueObject = new JSONObject(value);
                                        if (dev_type.equals("01")) {
                                            if (valueObject.getString("enable_status").equals("01")) {
                                                tvSceneControl.setVisibility(View.VISIBLE);
                                            } else {
                                                tvSceneControl.setVisibility(View.GONE);
                                            }
                                        }

                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        // Closes any shared loading dialog so a failed config query does not leave
                        // it on screen.
                        Helper.dismisDialog();
                        LogUtils.e("queryConfig", result);
                    }
                }));
    }

    /**
     * Kept in the field so onDestroy can stop its timer. Cancel only closes it. OK opens the
     * system overlay-permission page and closes the dialog; the next tap on the desktop action
     * checks canDrawOverlays again.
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
                //若没有权限，提示获取.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                dialogFragment.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Host-only actions, keyed by label. Share, whiteboard, end and pause/continue first ask for
     * confirmation, while vote, external video, desk card and sign-in open at once.
     */
    private void isUseDev01(String name) {
        switch (name) {
            case "同屏共享":
                showShareScreenView("您确定要启动屏幕共享吗？");
                break;
            case "投票表决":
                Helper.switchActivity(getActivity(), VoteBallotActivity.class);
                break;
            case "外部视频":
                Helper.switchActivity(getActivity(), ExternalVideoListActivity.class);
                break;
            case "公共白板":
                showPublicPaletteView("您确定要启动公共白板吗？");
                break;
            // The desk-card screen opens, and the MSG_INFO "card" broadcast is sent right after
            // the switch is requested.
            case "桌牌显示":
                Helper.switchActivity(getActivity(), ShowDesktopActivity.class);
                sendCard();
                break;
            case "结束会议":
                showPop();
                break;
            case "继续会议":
            case "暂停会议":
                // One case serves both labels of the item that doSetMeeting renames, so only the
                // confirmation text differs.
                if (name.equals("暂停会议")) {
                    showMeetingView("您确定要暂停会议吗？");
                } else {
                    showMeetingView("您确定要继续会议吗？");
                }

                break;
            case "签到":
                // When Config.isSign is "02", sign-in shows VoteBallotDetailActivity with type 2;
                // any other value shows SignInShowActivity.
                if (Config.isSign.equals("02")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 2);
                    Helper.switchActivity(getActivity(), VoteBallotDetailActivity.class, bundle);
                } else {
                    Helper.switchActivity(getActivity(), SignInShowActivity.class);
                }
                break;
        }
    }

    /**
     * Listens for EventEntity objects of type "MQTT_MSG" and acts only while Config.sign_statu is
     * 1, so after showLeaderTipsView sets it to 0 these events are ignored. Screen-share and
     * video-share messages carry JSON content with an "action" field, which decides whether grid
     * items are enabled or disabled.
     */
    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        Disposable d = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof EventEntity) {
                            EventEntity entity = (EventEntity) o;
                            String type = entity.type;
                            String value = entity.value;
                            if (type.equals("MQTT_MSG")) {
                                if (Config.sign_statu == 1) {
                                    try {
                                        EventEntity.MQEntity mqEntity = entity.getMqEntity();
                                        final String msgType = mqEntity.getMsgType();
                                        if (MsgType.MSG_SHARE.equals(msgType)) {
                                            String strMsg = mqEntity.getContent();
                                            JSONObject object = new JSONObject(strMsg);
                                            String action = object.getString("action");
                                            // "START" enables items only when this client is
                                            // pushing its screen (isPushScreen 1); otherwise the
                                            // grid is just redrawn unchanged. Any other action
                                            // calls onStopScreen, which disables items.
                                            if ("START".equals(action)) {
                                                if (Config.isPushScreen == 1) {
                                                    if (dev_type.equals("01")) {
                                                        // Logs the current labels only; it does not change
                                                        // state.
                                                        for (int i = 0; i < list.size(); i++) {
                                                            Log.e("00=1=" + i, list.get(i).getName());
                                                        }
                                                        listSetEnable("签到", true);
                                                        listSetEnable("投票表决", true);
                                                        listSetEnable("同屏共享", true);
                                                        listSetEnable("暂停会议", true);
                                                        listSetEnable("公共白板", true);
                                                        listSetEnable("视频播放", true);
                                                        listSetEnable("外部视频", true);
                                                        listSetEnable("桌牌显示", true);
                                                        listSetEnable("结束会议", true);
                                                    } else if (dev_type.equals("02")) {
                                                        listSetEnable("申请同屏", true);
                                                        listSetEnable("申请离开", true);
                                                        listSetEnable("申请发言", true);
                                                        listSetEnable("外部视频", true);
                                                        listSetEnable("视频播放", true);
                                                    }
                                                }
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                onStopScreen();
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else if (MsgType.MSG_VIDEO_SHARE.equals(msgType)) {
                                            String content = mqEntity.getContent();
                                            JSONObject object = new JSONObject(content);
                                            String action = object.getString("action");
                                            if ("START".equals(action)) {
                                                // Whether Config.PID is empty or not, the same host
                                                // or attendee items are enabled on "START".
                                                if(TextUtils.isEmpty(Config.PID)){
                                                    if (dev_type.equals("01")) {
                                                        listSetEnable("签到", true);
                                                        listSetEnable("投票表决", true);
                                                        listSetEnable("同屏共享", true);
                                                        listSetEnable("暂停会议", true);
                                                        listSetEnable("公共白板", true);
                                                        listSetEnable("视频播放", true);
                                                        listSetEnable("外部视频", true);
                                                        listSetEnable("桌牌显示", true);
                                                        listSetEnable("结束会议", true);
                                                    } else if (dev_type.equals("02")) {
                                                        listSetEnable("申请同屏", true);
                                                        listSetEnable("申请离开", true);
                                                        listSetEnable("申请发言", true);
                                                        listSetEnable("外部视频", true);
                                                        listSetEnable("视频播放", true);
                                                    }
                                                }else {
                                                    if (dev_type.equals("01")) {
                                                        listSetEnable("签到", true);
                                                        listSetEnable("投票表决", true);
                                                        listSetEnable("同屏共享", true);
                                                        listSetEnable("暂停会议", true);
                                                        listSetEnable("公共白板", true);
                                                        listSetEnable("视频播放", true);
                                                        listSetEnable("外部视频", true);
                                                        listSetEnable("桌牌显示", true);
                                                        listSetEnable("结束会议", true);
                                                    } else if (dev_type.equals("02")) {
                                                        listSetEnable("申请同屏", true);
                                                        listSetEnable("申请离开", true);
                                                        listSetEnable("申请发言", true);
                                                        listSetEnable("外部视频", true);
                                                        listSetEnable("视频播放", true);
                                                    }
                                                }

                                            }else {
                                                // Any action other than "START" disables the items.
                                                // For the host this includes "视频播放", which
                                                // onStopScreen leaves alone.
                                                if (dev_type.equals("01")) {
                                                    listSetEnable("签到", false);
                                                    listSetEnable("投票表决", false);
                                                    listSetEnable("同屏共享", false);
                                                    listSetEnable("暂停会议", false);
                                                    listSetEnable("公共白板", false);
                                                    listSetEnable("视频播放", false);
                                                    listSetEnable("外部视频", false);
                                                    listSetEnable("桌牌显示", false);
                                                    listSetEnable("结束会议", false);
                                                } else if (dev_type.equals("02")) {
                                                    listSetEnable("申请同屏", false);
                                                    listSetEnable("申请离开", false);
                                                    listSetEnable("申请发言", false);
                                                    listSetEnable("外部视频", false);
                                                    listSetEnable("视频播放", false);
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
        mCompositeDisposable.add(d);
    }

    /**
     * handleLogic wires the popup views before it is shown. Outside touches do not dismiss it, so
     * it closes only through cancel or OK.
     */
    private void showPop() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_done, null);
        handleLogic(contentView);
        popWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setView(contentView)
                .closeAct(true)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .setBgDarkAlpha(5.0f)
                .enableOutsideTouchableDissmiss(false)
                .create().showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * endFlag is reset to "1" each time the popup opens, so a new popup starts from that choice
     * until rb_xc is checked.
     */
    private void handleLogic(View contentView) {
        RadioGroup rgS = contentView.findViewById(R.id.rg_s);
        RadioButton rbJs = contentView.findViewById(R.id.rb_js);
        RadioButton rbXc = contentView.findViewById(R.id.rb_xc);
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        TextView tvOk = contentView.findViewById(R.id.tv_ok);

        endFlag = "1";
        rgS.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
            public void onClick(View view) {
                popWindow.dissmiss();
            }
        });
        // OK closes the popup and shows a short toast of the chosen flag before endMeeting sends
        // the request.
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    /**
     * Sends the meeting id to the end-meeting endpoint. On success the broadcast action is "end"
     * for flag "1". For flag "2" it is "next" when the reply has rows, otherwise "end", with a
     * toast either way. The action and the full meetingInfo then go out as MSG_SETTING_CHANGE.
     */
    private void endMeeting() {
        try {
            String mid = Config.meetingInfo.getString("id");
            Map<String, String> params = Config.getParameters();
            params.put("mid", mid);
            RequestManager.getInstance().mServiceStore.endMeeting(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String action = "";
                                    // Unlike queryConfig, this reply's "success" is read as a
                                    // boolean, so a string value that is not "true" or "false"
                                    // throws and is caught.
                                    if (jsonObject.getBoolean("success")) {
                                        if (endFlag.equals("1")) {
                                            action = "end";
                                        } else if (endFlag.equals("2")) {
                                            // Example: flag "2" with a reply holding one row sends
                                            // {"action":"next"}, and an empty rows array sends
                                            // {"action":"end"}.
                                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                            if (jsonArray.length() > 0) {
                                                ToastUtil.showSingletonShort("会议结束");
                                                action = "next";
                                            } else {
                                                ToastUtil.showSingletonShort("会议已结束,未有待进行的会议");
                                                action = "end";
                                            }
                                        }
                                        MqttManagerV3 instance = MqttManagerV3.getInstance();
                                        JSONObject object = new JSONObject();
                                        object.put("action", action);
                                        object.put("data", Config.meetingInfo);
                                        String jsonString = object.toString();
                                        String from = Config.clientInfo.getString("tid");
                                        // Wire format shared by every broadcast here:
                                        // display_name\~^tid\~^type\~^json\~^millis\~^ip, sent
                                        // with an empty second argument.
                                        instance.send(Config.clientInfo.getString("display_name") + "\\~^" + from +
                                                "\\~^" + MsgType.MSG_SETTING_CHANGE + "\\~^" + jsonString + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String result) {
                            LogUtils.e("setMeetingStatu onError", result);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts an MSG_INFO {"action":"card"} message from this client's tid. A missing tid or
     * display_name is caught, and nothing is sent.
     */
    private void sendCard() {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("action", "card");
            String jsonString = object.toString();
            String from = Config.clientInfo.getString("tid");
            instance.send(Config.clientInfo.getString("display_name") + "\\~^" + from +
                    "\\~^" + MsgType.MSG_INFO + "\\~^" + jsonString + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK first broadcasts the board start through open and then opens PublicPaletteActivity;
     * cancel only closes the dialog.
     */
    private void showPublicPaletteView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getChildFragmentManager(), "PublicPalette");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                open();
                Helper.switchActivity(getActivity(), PublicPaletteActivity.class);
            }
        });
    }

    /**
     * OK does not close the dialog. It starts the dialog's 10-step timer and sends a "speaker"
     * request to the host.
     */
    private void showFYTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getChildFragmentManager(), "showFYTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.startTimeRun(10);
                sendInfo("speaker");
            }
        });
    }

    /**
     * Same flow as the speak request, but the payload type is "shareScreen".
     */
    private void showTPTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getChildFragmentManager(), "showTPTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.startTimeRun(10);
                sendInfo("shareScreen");
            }
        });
    }

    /**
     * Same flow as the speak request, but the payload type is "leave".
     */
    private void showFKTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getChildFragmentManager(), "showFKTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.startTimeRun(10);
                sendInfo("leave");
            }
        });

    }

    /**
     * Chair confirmation. OK always closes the dialog but acts only for the leave message, meaning
     * text that contains "离开" but not "发言", so the speak confirmation does nothing more.
     */
    private void showLeaderTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getChildFragmentManager(), "showFKTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();

                if (!msg.contains("发言") && msg.contains("离开")) {
                    // Setting sign_statu to 0 makes the RxBus handler ignore later MQTT events for
                    // this fragment.
                    Config.sign_statu = 0;
                    Bundle bundle = new Bundle();
                    // Both paths open ShowDesktopActivity with flag "1"; when meetingSignStatus is
                    // not "01", isEnd true is added too. doLeave runs after the switch is
                    // requested.
                    if (Config.meetingSignStatus.equals("01")) {
                        bundle.putString("flag", "1");
                        Helper.switchActivity(getActivity(), ShowDesktopActivity.class, bundle);
                    } else {
                        bundle.putBoolean("isEnd", true);
                        bundle.putString("flag", "1");
                        Helper.switchActivity(getActivity(), ShowDesktopActivity.class, bundle);
                    }
                    doLeave();
                }
            }
        });
    }

    /**
     * Sends an MSG_REQUEST message whose payload is {"type": type}; the inner braces only limit
     * the scope of the local variables.
     */
    private void sendInfo(String type) {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("type", type);
            {
                String jsonString = object.toString();
                String from = Config.clientInfo.getString("tid");
                instance.send(Config.clientInfo.getString("display_name") + "\\~^" + from +
                        "\\~^" + MsgType.MSG_REQUEST + "\\~^" + jsonString + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts an MSG_BOARD start with this client's dev_type and tid as creator. The local
     * dev_type is read again from clientInfo and shadows the field.
     */
    private void open() {
        try {

            String dev_type = Config.clientInfo.getString("dev_type");
            String tid = Config.clientInfo.getString("tid");
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("action", "start");
            object.put("dev_type", dev_type);
            object.put("creator", tid);
            String jsonString = object.toString();
            instance.send(Config.clientInfo.getString("display_name") + "\\~^" + tid +
                    "\\~^" + MsgType.MSG_BOARD + "\\~^" + jsonString + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every item except the pause/continue item has its enable flag inverted, while that item is
     * renamed and sends the matching server update. For example, [签到 enabled, 暂停会议, 结束会议 enabled]
     * becomes [签到 disabled, 继续会议, 结束会议 disabled] with isMeetingStatus 1; a second run restores
     * both.
     */
    private void doSetMeeting() {
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i).getName();
            if (name.equals("暂停会议") || name.equals("继续会议")) {
                if (name.equals("暂停会议")) {
                    list.get(i).setName("继续会议");
                    Config.isMeetingStatus = 1;
                    setMeetingPause();
                } else {
                    list.get(i).setName("暂停会议");
                    Config.isMeetingStatus = 0;
                    setMeetingStart();
                }
            } else {
                if (list.get(i).isEnable()) {
                    list.get(i).setEnable(false);
                } else {
                    list.get(i).setEnable(true);
                }
            }

            // Runs once per item inside the loop, so the grid is redrawn several times during one
            // toggle.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets pause='01' for the current meeting through an hql update. On success it shows a toast
     * and broadcasts MSG_INFO {"action":"show"} with the pause text; failures are only logged.
     */
    private void setMeetingPause() {
        try {
            String ql = "update meeting set pause='01' where id=" + Config.meetingInfo.getString("id");
            Map<String, String> params = Config.getParameters();
            params.put("type", "hql");
            params.put("ql", ql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("setMeetingStatu", result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.getBoolean("success")) {
                                        ToastUtil.showSingletonShort("会议暂停...");
                                        MqttManagerV3 instance = MqttManagerV3.getInstance();
                                        JSONObject object = new JSONObject();
                                        object.put("action", "show");
                                        object.put("text", "会议暂停...");
                                        String jsonString = object.toString();
                                        String from = Config.clientInfo.getString("tid");
                                        instance.send(Config.clientInfo.getString("display_name") + "\\~^" + from +
                                                "\\~^" + MsgType.MSG_INFO + "\\~^" + jsonString + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String result) {
                            LogUtils.e("setMeetingStatu onError", result);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of setMeetingPause: it writes pause='00' and broadcasts MSG_INFO {"action":"quit"}
     * with the resume text.
     */
    private void setMeetingStart() {
        try {
            String ql = "update meeting set pause='00' where id=" + Config.meetingInfo.getString("id");
            Map<String, String> params = Config.getParameters();
            params.put("type", "hql");
            params.put("ql", ql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("setMeetingStatu", result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.getBoolean("success")) {
                                        ToastUtil.showSingletonShort("会议继续进行...");
                                        MqttManagerV3 instance = MqttManagerV3.getInstance();
                                        JSONObject object = new JSONObject();
                                        object.put("action", "quit");
                                        object.put("text", "会议继续进行...");
                                        String jsonString = object.toString();
                                        String from = Config.clientInfo.getString("tid");
                                        instance.send(Config.clientInfo.getString("display_name") + "\\~^" + from +
                                                "\\~^" + MsgType.MSG_INFO + "\\~^" + jsonString + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String result) {
                            LogUtils.e("setMeetingStatu onError", result);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK closes the dialog and, only when listener is set, starts the push through MainActivity.
     * It then enables the host's nine items and sets screen to 1, or enables the attendee's five
     * items.
     */
    private void showShareScreenView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getChildFragmentManager(), "showShareScreenView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onStartPush();
                    if (dev_type.equals("01")) {
                        listSetEnable("签到", true);
                        listSetEnable("投票表决", true);
                        listSetEnable("同屏共享", true);
                        listSetEnable("暂停会议", true);
                        listSetEnable("公共白板", true);
                        listSetEnable("视频播放", true);
                        listSetEnable("外部视频", true);
                        listSetEnable("桌牌显示", true);
                        listSetEnable("结束会议", true);
                        adapter.notifyDataSetChanged();
                        screen = 1;
                    } else {
                        listSetEnable("申请同屏", true);
                        listSetEnable("申请离开", true);
                        listSetEnable("申请发言", true);
                        listSetEnable("外部视频", true);
                        listSetEnable("视频播放", true);
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        });
    }

    /**
     * OK closes the dialog and runs doSetMeeting, which renames the pause item and inverts every
     * other item's enable flag.
     */
    private void showMeetingView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getChildFragmentManager(), "showMeetingView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                doSetMeeting();
            }
        });
    }

    /**
     * Clearing the composite ends the RxBus subscription, so events after destruction no longer
     * touch the list or adapter. Only the stored overlay-permission dialog gets stopTimeRun.
     */
    @Override
    public void onDestroy() {
        if (dialogFragment != null) {
            dialogFragment.stopTimeRun();
        }
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
        super.onDestroy();
    }

    /**
     * Disables eight host items, leaving "视频播放" as it is, and resets screen to 0; or it disables
     * the five attendee items. It then redraws the grid.
     */
    @Override
    public void onStopScreen() {

        if (dev_type.equals("01")) {
            listSetEnable("签到", false);
            listSetEnable("投票表决", false);
            listSetEnable("同屏共享", false);
            listSetEnable("暂停会议", false);
            listSetEnable("公共白板", false);
            listSetEnable("外部视频", false);
            listSetEnable("桌牌显示", false);
            listSetEnable("结束会议", false);
            screen = 0;
        } else if (dev_type.equals("02")) {
            listSetEnable("申请同屏", false);
            listSetEnable("申请离开", false);
            listSetEnable("申请发言", false);
            listSetEnable("外部视频", false);
            listSetEnable("视频播放", false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the attendee grid reacts; for the host this callback changes nothing.
     */
    @Override
    public void onStartScreen() {
        if (dev_type.equals("02")) {
            listSetEnable("申请同屏", true);
            listSetEnable("申请离开", true);
            listSetEnable("申请发言", true);
            listSetEnable("外部视频", true);
            listSetEnable("视频播放", true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scene-control errors are caught so a failing popup does not crash the tap. The desktop
     * button acts only on API 23 and above, so on older versions its tap does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_scene_control:
                try {
                    showSceneControl();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_show_desktop:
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
        }
    }

    /**
     * Shows a loading dialog first. do_query closes it when the key list arrives or fails, and a
     * successful scene command closes it again.
     */
    private void showSceneControl() {
        Helper.showDialog(getActivity());
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_scene_control, null);
        handleSceneControl(contentView);
        scenePopWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setView(contentView)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .setBgDarkAlpha(5.0f)
                .create().showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Each tap turns the item's code into a fixed-format command and sends it with the configured
     * controller ip and port through the server's socket endpoint.
     */
    private void handleSceneControl(View contentView) {
        controlBeans.clear();
        RecyclerView rvData = contentView.findViewById(R.id.rv_data);
        rvData.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        sceneControlAdapter = new SceneControlAdapter(getActivity(), R.layout.item_scene_control, controlBeans);
        rvData.setAdapter(sceneControlAdapter);
        sceneControlAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                final SceneControlBean sceneControlBean = controlBeans.get(position);
                // Lowercase hex, padded to two digits only when it is one digit long. For example,
                // code 10 becomes "0a", giving "A1 B2 C3 D4 E5 0a 0a 0D", and code 255 gives "ff".
                String hexString = Integer.toHexString(sceneControlBean.getCode());
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                String cmd = "A1 B2 C3 D4 E5 " + hexString + " " + hexString + " 0D";
                Map<String, String> params = Config.getParameters();
                try {
                    // Without a loaded controller config the tap returns before any request is
                    // sent.
                    if (valueObject == null) return;
                    params.put("ip", valueObject.getString("ip"));
                    params.put("port", valueObject.getString("port"));
                    params.put("cmdStr", cmd);
                    RequestManager.getInstance().mServiceStore.sendSocket(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                                @Override
                                public void onSuccess(String result) {
                                    LogUtils.e("setMeetingStatu", result);
                                    if (!TextUtils.isEmpty(result)) {
                                        JSONObject jsonObject;
                                        try {
                                            jsonObject = new JSONObject(result);
                                            if (jsonObject.getString("success").equals("true")) {
                                                ToastUtil.showSingletonShort("操作成功");
                                                // On success only the tapped bean stays selected,
                                                // compared with equals; on failure the selection is
                                                // unchanged and the popup is redrawn either way.
                                                for (int i = 0; i < controlBeans.size(); i++) {
                                                    if (!controlBeans.get(i).equals(sceneControlBean)) {
                                                        controlBeans.get(i).setSelect(false);
                                                    }
                                                }
                                                sceneControlBean.setSelect(true);
                                            } else {
                                                ToastUtil.showSingletonShort("操作失败");
                                            }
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
                                public void onError(String result) {
                                    ToastUtil.showSingletonShort("场景控制器连接异常");
                                    Helper.dismisDialog();
                                }
                            }));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Starts loading the rows only after the adapter is attached, so setNewData has an adapter
        // to refresh.
        do_query();
    }

    /**
     * Loads up to ten press_keys rows ordered by code, maps each to a SceneControlBean with Gson,
     * appends it to controlBeans and hands that list to the adapter. When "success" is not "true",
     * the list passed to the adapter stays empty.
     */
    private void do_query() {
        Map<String, String> params = Config.getParameters();
        params.put("type", "hql");
        String ql = "select * from press_keys order by code limit 0,10";
        params.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("setMeetingStatu", result);
                        if (!TextUtils.isEmpty(result)) {
                            final JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(result);
                                if (jsonObject.getString("success").equals("true")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        SceneControlBean sceneControlBean = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), SceneControlBean.class);
                                        controlBeans.add(sceneControlBean);
                                    }
                                }
                                sceneControlAdapter.setNewData(controlBeans);
                                Helper.dismisDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String result) {
                        Helper.dismisDialog();
                    }
                }));
    }

    /**
     * Only the attendee grid is disabled when throwing to the screen stops.
     */
    @Override
    public void onStopThrowScreen() {
        if (dev_type.equals("02")) {
            listSetEnable("申请同屏", false);
            listSetEnable("申请离开", false);
            listSetEnable("申请发言", false);
            listSetEnable("外部视频", false);
            listSetEnable("视频播放", false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * There is no device check. In the host grid only "外部视频" and "视频播放" have these labels, so only
     * those two are enabled there.
     */
    @Override
    public void onStartThrowScreen() {
        listSetEnable("申请同屏", true);
        listSetEnable("申请离开", true);
        listSetEnable("申请发言", true);
        listSetEnable("外部视频", true);
        listSetEnable("视频播放", true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets login_type '02' for this seat in this meeting. On success it broadcasts MSG_LOGIN
     * {"action":"leave"}; errors are only logged.
     */
    private void doLeave() {
        String ql = "update logins set login_type='02' where seat_no='" + seat_no + "' and " +
                "meeting_id=" + meeting_id;
        Map<String, String> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", ql);
        RequestManager.getInstance().mServiceStore.setMeetingStatu(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("onSuccess", result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.getBoolean("success")) {
                                    MqttManagerV3 instance = MqttManagerV3.getInstance();
                                    JSONObject msgObject = new JSONObject();
                                    msgObject.put("action", "leave");
                                    {
                                        String jsonString = msgObject.toString();
                                        String from = Config.clientInfo.getString("tid");
                                        instance.send(Config.clientInfo.getString("display_name") + "\\~^" + from +
                                                "\\~^" + MsgType.MSG_LOGIN + "\\~^" + jsonString + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String result) {
                        LogUtils.e("sendVoteInfo onError", result);
                    }
                }));
    }


    /**
     * The host branch changes the flags only; the grid shows them on the next notifyDataSetChanged
     * call. The attendee branch redraws at once.
     */
    @Override
    public void onStopVote() {
        if (dev_type.equals("01")) {
            for (int i = 0; i < list.size(); i++) {
                Log.e("00=4" + i, list.get(i).getName());
            }
            listSetEnable("签到", false);
            listSetEnable("投票表决", false);
            listSetEnable("同屏共享", false);
            listSetEnable("暂停会议", false);
            listSetEnable("公共白板", false);
            listSetEnable("视频播放", false);
            listSetEnable("外部视频", false);
            listSetEnable("桌牌显示", false);
            listSetEnable("结束会议", false);
        } else if (dev_type.equals("02")) {
            for (int i = 0; i < list.size(); i++) {
                Log.e("00=3" + i, list.get(i).getName());
            }
            listSetEnable("申请同屏", false);
            listSetEnable("申请离开", false);
            listSetEnable("申请发言", false);
            listSetEnable("外部视频", false);
            listSetEnable("视频播放", false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same split as onStopVote: the host flags are set without a redraw, and the attendee branch
     * redraws right away.
     */
    @Override
    public void onStartVote() {
        if (dev_type.equals("01")) {
            for (int i = 0; i < list.size(); i++) {
                Log.e("00=0" + i, list.get(i).getName());
            }
            listSetEnable("签到", true);
            listSetEnable("投票表决", true);
            listSetEnable("同屏共享", true);
            listSetEnable("暂停会议", true);
            listSetEnable("公共白板", true);
            listSetEnable("视频播放", true);
            listSetEnable("外部视频", true);
            listSetEnable("桌牌显示", true);
            listSetEnable("结束会议", true);
        } else if (dev_type.equals("02")) {
            listSetEnable("申请同屏", true);
            listSetEnable("申请离开", true);
            listSetEnable("申请发言", true);
            listSetEnable("外部视频", true);
            listSetEnable("视频播放", true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the flag on every item whose label matches and does nothing when no item matches. It
     * does not redraw, so callers must call adapter.notifyDataSetChanged afterwards.
     */
    public void listSetEnable(String name, boolean enable) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(name)) {
                list.get(i).setEnable(enable);
            }
        }
    }
}

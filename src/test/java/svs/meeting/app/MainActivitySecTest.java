/*
 * Drives the signed-in main meeting screen under Robolectric for each kind of seat and checks what
 * it shows, which screens and services it starts, which HTTP requests it makes and which MQTT
 * messages it publishes. A MockWebServer answers the screen's HTTP calls: its dispatcher logs
 * every request and replies from a table of canned answers keyed by text, and the request and find
 * helpers search that log. start fills the static Config the screen reads, builds the function
 * config from func, opens the activity and drains what it launched while opening, so later checks
 * see only what a test's own taps cause. When a test asks for MQTT, an OtherTerminal is made
 * before the screen opens, and sent reads it to pick out what this seat published. tearDown
 * destroys the screen and puts the shared static Config values back.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.brivora.screenrecorder.service.RecordService2;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import svs.meeting.activity.CalculatorActivity;
import svs.meeting.activity.FilesShowOfPerson;
import svs.meeting.activity.NotesActivity;
import svs.meeting.activity.OtherTerminal;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ServerActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInShowActivity;
import svs.meeting.activity.SuspendActivity;
import svs.meeting.activity.VideoPlayActivity;
import svs.meeting.activity.VoteBallotActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.activity.external.ExternalVideoListActivity;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgType;
import svs.meeting.data.SceneControlBean;
import svs.meeting.service.AuthService;
import svs.meeting.service.FloatMenuService;
import svs.meeting.service.LocalService;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.VoiceRecoderService;
import svs.meeting.shapediagram.MeetingAgendaActivity;
import svs.meeting.shapediagram.MyMeetingMap;
import svs.meeting.util.DBUtil;
import svs.meeting.util.RequestManager;
import svs.meeting.widgets.TipsDialogFragment;
import org.robolectric.util.ReflectionHelpers;
import svs.meeting.util.RxBus;

/**
 * The main screen (MainActivitySec) after sign-in, for the host (seat 1, dev 01), an attendee (seat 2,
 * dev 02) and the leader (seat 3, dev 02, isleader 01): its menus, what each item does, pause, stop,
 * scene control, recording, the voice broadcast, the screen push and the vote countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySecTest {
    /** Button groups btns01|btns02|btns05 of func_01 (host), func_02 (attendee), func_05 (leader); "-" = disabled. */
    private String[] func = {
            "会议资料,同屏共享,电子白板,视频播放|签到,投票表决,会议议程,公共白板,即时交流,桌牌显示,外部视频,与会分布图|暂停会议,结束会议",
            "会议资料,申请同屏,电子白板,视频播放|会议议程,即时交流,呼叫服务,计算器,与会分布图,桌牌显示,外部视频,申请发言,申请离开|返回桌面",
            "会议资料,同屏共享,电子白板,视频播放|会议议程,即时交流,计算器,呼叫服务,发言,离开|暂停会议,结束会议"};
    private static final String[] SEATS = {
            "{\"id\":1,\"tid\":1,\"display_name\":\"主持人\",\"dev_type\":\"01\",\"isleader\":\"00\",\"ip_addr\":\"127.0.0.2\"}",
            "{\"id\":2,\"tid\":2,\"display_name\":\"张华\",\"dev_type\":\"02\",\"isleader\":\"00\",\"ip_addr\":\"127.0.0.1\"}",
            "{\"id\":3,\"tid\":3,\"display_name\":\"李主任\",\"dev_type\":\"02\",\"isleader\":\"01\",\"ip_addr\":\"127.0.0.6\"}",
            "{\"id\":2,\"tid\":2,\"display_name\":\"张华\",\"dev_type\":\"02\",\"ip_addr\":\"127.0.0.1\"}",
            "{\"id\":2,\"tid\":2,\"display_name\":\"张华\",\"ip_addr\":\"127.0.0.1\"}"};
    /**
     * Indices into SEATS; the first three also index func, so HOST edits func_01, PAD edits
     * func_02 and LEADER edits func_05.
     */
    private static final int HOST = 0, PAD = 1, LEADER = 2, NO_LEADER_FLAG = 3, NO_TYPE = 4;

    /**
     * Answers every HTTP call the screen makes; setUp starts it and points Config.WEB_URL at it,
     * and tearDown shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Written by the server's dispatcher thread and read by the test thread, hence synchronized;
     * each entry is a path, a space and the decoded form body.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Canned replies keyed by a text that a request must contain. Insertion order decides which
     * key wins when several match, and putting an existing key again swaps its reply in place, as
     * logOffFreesTheSeat and stopTheMeetingOrGoOnToTheNext do between rounds.
     */
    private final Map<String, String> answers = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Meeting record handed to the screen as Config.meetingInfo; tests edit it before start to
     * change the pause state, theme or record type.
     */
    private JSONObject meeting;
    /**
     * Created only when start is asked for MQTT and null otherwise, so sent can be used only in
     * those tests.
     */
    private OtherTerminal other;
    private ActivityController<MainActivitySec> controller;
    /**
     * The activity under test, taken from controller after setup and replaced on each call to
     * start.
     */
    private MainActivitySec a;
    /**
     * This seat's own address, the sender field that sent filters on.
     */
    private String ip;
    /** The activities and services the screen started while it opened. */
    private final List<Intent> launched = new ArrayList<>();

    /**
     * Runs before each test, so every test begins with an empty request log, a fresh server and
     * the same meeting and sign-in state.
     */
    @Before
    public void setUp() throws Exception {
        // A new bus: screens that earlier tests left open (Robolectric destroys none) stay on the old one
        // and neither hear nor act on this test's messages.
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        // Called on the server's own thread, once per request.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String text = r.getPath() + " " + URLDecoder.decode(r.getBody().readUtf8());
                requests.add(text);
                // Iterating a synchronized map needs its lock held, or a put from the test thread
                // could disturb the loop.
                synchronized (answers) {
                    for (Map.Entry<String, String> e : answers.entrySet()) {
                        // Matching is by substring of the whole logged line, so a key can name a
                        // path such as /logOff or a table inside a SQL form field such as
                        // press_keys or controlb_config.
                        if (text.contains(e.getKey())) {
                            return new MockResponse().setBody(e.getValue());
                        }
                    }
                }
                // Any request without a matching key gets a successful, empty result.
                return new MockResponse().setBody("{\"success\":true,\"rows\":[]}");
            }
        });
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        // hostStartsAfterSignIn expects this value back as the stored "server" config variable.
        Config.LOCAL_HOST = "127.0.0.1";
        RequestManager.getInstance().resetRequestManager();
        answers.put("controlb_config", "{\"success\":true,\"rows\":[{\"value\":\"{\\\"enable_status\\\":\\\"01\\\",\\\"ip\\\":\\\"127.0.0.1\\\",\\\"port\\\":\\\"8899\\\"}\"}]}");
        // pause "00" opens a running meeting and record_status "02" starts with recording off; the
        // name, colour, content and logo are what hostStartsAfterSignIn checks on the title bar
        // and in the request log.
        meeting = new JSONObject("{\"id\":1,\"name\":\"季度工作例会\",\"content\":\"第二季度工作总结\",\"font\":\"宋体\",\"size\":48,"
                + "\"content_size\":28,\"color\":\"1e3a5f\",\"content_color\":\"333333\",\"logo\":\"upload/logo.png\",\"pause\":\"00\","
                + "\"sign_status\":\"02\",\"shareOpen\":\"02\",\"flatTheme\":\"blue\",\"isUseRecord\":\"02\",\"recordType\":\"01\",\"record_status\":\"02\"}");
        Config.signSetting = new JSONObject("{\"allow_sign_again\":true,\"auto_complete\":\"true\"}");
        Config.meetingId = 1;
        Config.sign_statu = 1;
        // Sign-in counts as finished with "02", so attendees may ask to share their screen;
        // attendeeAsksTheHost sets "01" to see that ask refused.
        Config.meetingSignStatus = "02";
    }

    /**
     * Runs after each test and restores the static Config fields the tests change, because Config
     * keeps them between tests.
     */
    @After
    public void tearDown() throws Exception {
        // controller is null when a test already destroyed the screen itself, as
        // hostStartsAfterSignIn does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (other != null) {
            other.close();
        }
        server.shutdown();
        Config.func_config = null;
        Config.clientButtons = null;
        Config.meetingSignStatus = "";
        Config.isSign = "01";
        Config.sign_statu = Config.isPushScreen = Config.isMeetingStatus = Config.isBroadStart = 0;
        Config.BINDEDMAC = false;
        // The media-projection grant lives in static fields that
        // screenPushKeepsTheGrantForTheRecorder fills; clearing them stops a later test from
        // starting a push with the kept grant.
        MainActivitySec.mResultCode = 0;
        MainActivitySec.mResultIntent = null;
    }

    /** The screen as SignInActivity opens it after this seat signed in; mqtt: with a broker and another terminal. */
    private void start(int seat, boolean mqtt) throws Exception {
        // Each call replaces the seat, so a test may call start again after destroying the
        // previous screen to try another seat.
        Config.clientInfo = new JSONObject(SEATS[seat]);
        ip = Config.clientInfo.getString("ip_addr");
        Config.CLIENT_IP = ip;
        Config.meetingInfo = meeting;
        // Cleared first, so a null func leaves no function config at all and the screen opens with
        // its built-in menus, as the tests that set func to null expect.
        Config.func_config = null;
        JSONObject funcConfig = new JSONObject();
        // Builds three button lists for each seat kind from its "|"-separated groups; a label with
        // a leading "-" is stored without it and with enabled "00". Example: "-视频播放" in the first
        // group of func[0] becomes {"label":"视频播放","enabled":"00"} in func_01.btns01. Each func
        // entry needs at least three groups, or groups[g] throws.
        for (int i = 0; func != null && i < 3; i++) {
            JSONObject kind = new JSONObject();
            String[] groups = func[i].split("\\|");
            for (int g = 0; g < 3; g++) {
                JSONArray list = new JSONArray();
                for (String label : groups[g].split(",")) {
                    list.put(new JSONObject().put("label", label.replace("-", "")).put("enabled", label.startsWith("-") ? "00" : "01"));
                }
                kind.put(new String[]{"btns01", "btns02", "btns05"}[g], list);
            }
            funcConfig.put(new String[]{"func_01", "func_02", "func_05"}[i], kind);
        }
        if (func != null) {
            Config.setFuncConfig(new JSONObject().put("func_config", funcConfig.toString()));
        }
        if (mqtt) {
            // Made before the screen opens, so it also receives the login message the screen
            // publishes while starting.
            other = new OtherTerminal();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivitySec.class).putExtra("sendFlag", 1);
        // setup runs create, start, postCreate, resume and visible in turn.
        controller = Robolectric.buildActivity(MainActivitySec.class, intent).setup();
        a = controller.get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Waits until the bottom menu's pager has an adapter, the sign that the menus are built,
        // before anything is read.
        OtherTerminal.idleUntil(() -> pager.getAdapter() != null);
        // Drains every activity and service the screen started while opening, so opened, forResult
        // and service later see only what a test's own taps start.
        launched.clear();
        // Activity intents are put at the front, so launched holds them in the reverse of the
        // order they were taken off, with the services after them.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            launched.add(0, i);
        }
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            launched.add(i);
        }
    }

    private List<String> launched() {
        // Names each intent by its component class, or by its action when it has none, like the
        // permission request android.content.pm.action.REQUEST_PERMISSIONS.
        return launched.stream().map(i -> i.getComponent() == null ? i.getAction() : i.getComponent().getClassName()).collect(Collectors.toList());
    }

    /** The last service of this class the screen started. */
    private Intent service(Class<?> c) {
        // Takes every pending started service off, so a second call sees only services started
        // since the first; the result is the matching intent taken off last, or null if none
        // matched.
        Intent found = null;
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            found = c.getName().equals(i.getComponent().getClassName()) ? i : found;
        }
        return found;
    }

    private List<String> labels(GridView grid) {
        List<String> names = new ArrayList<>();
        // Items are HomeBean in the menu grids and SceneControlBean in the scene-control popup;
        // any other item type fails the cast.
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            names.add(item instanceof HomeBean ? ((HomeBean) item).getName() : ((SceneControlBean) item).getName());
        }
        return names;
    }

    /** The bottom menu's labels, page by page. */
    private List<String> bottom() {
        ViewPager pager = a.findViewById(R.id.viewpager);
        List<String> names = new ArrayList<>();
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            // Switching pages without animation makes the pager lay that page out, so its grid can
            // be found among the pager's children.
            pager.setCurrentItem(p, false);
            names.addAll(labels(page(pager, p)));
        }
        return names;
    }

    private GridView page(ViewPager pager, int p) {
        for (int c = 0; c < pager.getChildCount(); c++) {
            GridView g = (GridView) pager.getChildAt(c);
            // A page's grid is known by its first item id. With six items a page, page 0 starts at
            // id 0 and page 1 at id 6, so ten bottom labels fill two pages, which matches the two
            // dots checked in menusFollowTheFunctionConfig.
            if (g.getAdapter().getItemId(0) == p * 6) {
                return g;
            }
        }
        throw new AssertionError("page " + p);
    }

    /** Taps the centre or bottom menu item with this label. */
    private void tap(String label) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        List<GridView> grids = new ArrayList<>();
        // The centre grid is searched first, so a label present in both the centre and the bottom
        // menu is tapped in the centre.
        grids.add(a.findViewById(R.id.grid_center));
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            pager.setCurrentItem(p, false);
            grids.add(page(pager, p));
        }
        for (GridView g : grids) {
            int i = labels(g).indexOf(label);
            if (i >= 0) {
                // A null view is passed, so the click listener gets only the position and id;
                // idling the main looper then runs whatever the click posted.
                g.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + label);
    }

    /** Taps the item of the popup shown last (我的, 场景控制). */
    private void tapPopup(int gridId, String label) {
        // Needs a popup to have been shown; the grid id picks the right content, R.id.gv_mine for
        // 我的 and R.id.gv_controll for 场景控制.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(gridId);
        int i = labels(grid).indexOf(label);
        assertTrue(label, i >= 0);
        grid.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers OK in the confirmation dialog of this tag, after checking its text. */
    private void ok(String tag, String message) {
        // Idling first lets the pending fragment transaction show the dialog; before that,
        // findFragmentByTag finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        TipsDialogFragment dialog = (TipsDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(message, ((TextView) dialog.getDialog().findViewById(R.id.tv_tips_message)).getText().toString());
        dialog.getDialog().findViewById(R.id.btn_tips_ok).performClick();
        // Idles again so the work the OK button posts is done before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The request whose path and form hold all these texts (waits for it). */
    private String request(String... parts) throws InterruptedException {
        // Idles the main looper until a logged request holds every part; if none turns up, the
        // assert names the parts and the whole log. The earliest match is returned.
        OtherTerminal.idleUntil(() -> find(parts) != null);
        assertNotNull(String.join(" ", parts) + " in " + requests, find(parts));
        return find(parts);
    }

    private String find(String... parts) {
        // Streaming a synchronized list needs its lock held, since the dispatcher may add to it at
        // the same time.
        synchronized (requests) {
            return requests.stream().filter(r -> Arrays.stream(parts).allMatch(r::contains)).findFirst().orElse(null);
        }
    }

    /** The content of the next MQTT message of this type this terminal sent, checked to be for everyone. */
    private JSONObject sent(String type) throws Exception {
        // An empty text is contained in any content, so this takes the next message of the type
        // from this seat.
        return sent(type, "");
    }

    /** The same, the next one whose content holds this text. */
    private JSONObject sent(String type, String text) throws Exception {
        // other.next waits for a message, so it runs off the test thread while that thread keeps
        // idling the main looper, letting the screen go on and publish.
        CompletableFuture<String[]> next = CompletableFuture.supplyAsync(() -> {
            try {
                String[] m;
                do {
                    m = other.next(type);
                } while (m != null && !(m[6].equals(ip) && m[4].contains(text)));
                return m;
            } catch (InterruptedException e) {
                return null;
            }
        });
        OtherTerminal.idleUntil(next::isDone);
        String[] m = next.get();
        assertNotNull(type, m);
        // Field 0 is the topic; every message checked here must go to svs/all.
        assertEquals("svs/all", m[0]);
        return new JSONObject(m[4]);
    }

    /** The activity the screen started last for a result (taken off the started ones too). */
    private ShadowActivity.IntentForResult forResult() {
        // A start for result is also logged as a started activity, so it is taken off here to keep
        // opened from reporting it afterwards.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private String opened() {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Takes the intent off, so each call checks a new start; null means the tap opened
        // nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void toast(String text) throws InterruptedException {
        // Waits for the toast, since many of them appear only after an HTTP reply or an MQTT
        // message.
        OtherTerminal.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostStartsAfterSignIn() throws Exception {
        start(HOST, true);
        // The host announces itself to all with action enter, and with dev_type 01 and isleader 00
        // taken from its seat record.
        assertEquals("{\"dev_type\":\"01\",\"action\":\"enter\",\"isleader\":\"00\"}", sent(MsgType.MSG_LOGIN).toString());
        assertEquals("主持端\n1(主持人)", ((TextView) a.findViewById(R.id.tv_info)).getText().toString());
        TextView title = a.findViewById(R.id.tv_title);
        assertEquals("季度工作例会", title.getText().toString());
        // The meeting's colour 1e3a5f is applied to the title as the colour #1e3a5f.
        assertEquals(Color.parseColor("#1e3a5f"), title.getCurrentTextColor());
        assertEquals("第二季度工作总结", ((TextView) a.findViewById(R.id.tv_title2)).getText().toString());
        // The logo path from the meeting record is fetched from the web server.
        request("/upload/logo.png");
        // The stored server address comes from Config.LOCAL_HOST, and the mobile address comes
        // from the seat's own ip_addr.
        assertEquals("127.0.0.1", DBUtil.getConfigVariable("local", "server"));
        assertEquals("127.0.0.2", DBUtil.getConfigVariable("local", "mobile"));
        assertTrue(Config.inMainActivity);
        assertTrue(launched().containsAll(List.of("android.content.pm.action.REQUEST_PERMISSIONS", LocalService.class.getName(), AuthService.class.getName())));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_exit).getVisibility());

        // the permissions asked at the first resume; refused, the overlay setting is offered
        a.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.SYSTEM_ALERT_WINDOW"}, new int[]{-1, -1});
        // A grant result of -1 means both permissions were refused; the screen then explains the
        // overlay need, and OK asks for the overlay setting for a result.
        ok("showMettingTips", "同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, forResult().intent.getAction());

        // The screen is destroyed here, with controller cleared so tearDown skips it, to check
        // what it gives up: AuthService is stopped and Config.connection is unbound.
        controller.pause().stop().destroy();
        controller = null;
        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(AuthService.class.getName()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(Config.connection));
    }

    @Test
    public void attendeeStartsInAPausedMeetingWithTheRedTheme() throws Exception {
        // Opens an attendee in a meeting that is already paused and uses the red theme.
        meeting.put("pause", "01").put("flatTheme", "red");
        start(PAD, false);
        // The pause puts SuspendActivity on top with the pause text; its intent is looked up in
        // launched by class name.
        Intent suspend = launched.get(launched().indexOf(SuspendActivity.class.getName()));
        assertEquals("会议暂停...", suspend.getStringExtra("text"));
        assertEquals("参会端\n2(张华)", ((TextView) a.findViewById(R.id.tv_info)).getText().toString());
        GridView center = a.findViewById(R.id.grid_center);
        // The red theme swaps in the red icon set, so the first centre item carries menu_hyzl_red.
        assertEquals(R.drawable.menu_hyzl_red, ((HomeBean) center.getItemAtPosition(0)).getId());
    }

    @Test
    public void menusFollowTheFunctionConfig() throws Exception {
        // Disables two host items, which then leave the menus instead of showing as disabled.
        func[HOST] = func[HOST].replace("视频播放", "-视频播放").replace("投票表决", "-投票表决");
        start(HOST, false);
        // The centre calls the sharing item 屏幕共享 although the config names it 同屏共享.
        assertEquals(List.of("会议资料", "屏幕共享", "电子白板"), labels(a.findViewById(R.id.grid_center)));
        // 我的 leads the bottom menu, and the host also gets 开始录音 and 场景控制 after its configured
        // items; ten items make two pages.
        assertEquals(List.of("我的", "签到", "会议议程", "公共白板", "即时交流", "桌牌显示", "外部视频", "与会分布图", "开始录音", "场景控制"), bottom());
        assertEquals(2, ((android.widget.LinearLayout) a.findViewById(R.id.points)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_pause).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_stop).getVisibility());
        // Destroys the host screen so start can open the next seat; tearDown destroys only the
        // last one.
        controller.pause().stop().destroy();

        // The attendee loses its disabled 申请同屏 from the centre and has no pause button.
        func[PAD] = func[PAD].replace("申请同屏", "-申请同屏");
        start(PAD, false);
        assertEquals(List.of("会议资料", "电子白板", "视频播放"), labels(a.findViewById(R.id.grid_center)));
        assertEquals(List.of("我的", "会议议程", "即时交流", "呼叫服务", "计算器", "与会分布图", "桌牌显示", "外部视频", "申请发言", "申请离开"), bottom());
        assertEquals(View.GONE, a.findViewById(R.id.tv_pause).getVisibility());
        controller.pause().stop().destroy();

        // With no function config, the leader's built-in menus differ from func_05: for example,
        // they add 公共白板 and 人员布局 and lack 发言.
        func = null;
        start(LEADER, false);
        assertEquals(List.of("会议资料", "屏幕共享", "电子白板", "视频播放"), labels(a.findViewById(R.id.grid_center)));
        assertEquals(List.of("我的", "会议议程", "公共白板", "即时交流", "外部视频", "计算器", "桌牌显示", "呼叫服务", "人员布局", "离开"), bottom());
    }

    @Test
    public void seatsWithoutATypeOrALeaderFlagOpenWithTheBuiltInMenus() throws Exception {
        // A seat with neither dev_type nor isleader and no function config gets a built-in bottom
        // menu that ends with 申请发言 and 申请离开.
        func = null;
        start(NO_TYPE, false);
        assertEquals(List.of("我的", "会议议程", "即时交流", "外部视频", "计算器", "桌牌显示", "呼叫服务", "人员布局", "申请发言", "申请离开"), bottom());
        controller.pause().stop().destroy();

        // A seat that lacks only isleader still opens the agenda from its configured menu.
        start(NO_LEADER_FLAG, false);
        tap("会议议程");
        assertEquals(MeetingAgendaActivity.class.getName(), opened());
    }

    @Test
    public void hostItemsOpenTheirScreens() throws Exception {
        start(HOST, false);
        // Each row pairs a menu label with the activity its tap must open.
        Object[][] items = {{"会议资料", FilesActivity.class}, {"电子白板", FilesShowOfPerson.class}, {"视频播放", VideoPlayActivity.class},
                {"签到", SignInShowActivity.class}, {"投票表决", VoteBallotActivity.class}, {"会议议程", MeetingAgendaActivity.class},
                {"即时交流", MsgActivity.class}, {"外部视频", ExternalVideoListActivity.class}, {"与会分布图", MyMeetingMap.class}};
        for (Object[] item : items) {
            tap((String) item[0]);
            assertEquals((String) item[0], ((Class<?>) item[1]).getName(), opened());
        }
        // With isSign "02", 签到 opens the vote detail screen with type 2 instead of the sign-in
        // screen.
        Config.isSign = "02";
        tap("签到");
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(VoteBallotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("type", 0));
    }

    @Test
    public void hostItemsThatTellTheTerminals() throws Exception {
        start(HOST, true);
        // For the host, 桌牌显示 also tells all terminals, with an info message of action card.
        tap("桌牌显示");
        assertEquals(ShowDesktopActivity.class.getName(), opened());
        assertEquals("card", sent(MsgType.MSG_INFO).getString("action"));

        tap("公共白板");
        // The public board starts only after confirmation; it then announces start with the host's
        // dev_type and seat id as creator, sets Config.isBroadStart and opens the board.
        ok("PublicPalette", "您确定要启动公共白板吗？");
        JSONObject board = sent(MsgType.MSG_BOARD);
        assertEquals("start", board.getString("action"));
        assertEquals("01", board.getString("dev_type"));
        assertEquals("1", board.getString("creator"));
        assertEquals(1, Config.isBroadStart);
        assertEquals(PublicPaletteActivity.class.getName(), opened());
    }

    @Test
    public void attendeeItemsOpenTheirScreens() throws Exception {
        start(PAD, false);
        Object[][] items = {{"会议资料", FilesActivity.class}, {"电子白板", FilesShowOfPerson.class}, {"视频播放", VideoPlayActivity.class},
                {"会议议程", MeetingAgendaActivity.class}, {"即时交流", MsgActivity.class}, {"呼叫服务", ServerActivity.class},
                {"计算器", CalculatorActivity.class}, {"与会分布图", MyMeetingMap.class}, {"桌牌显示", ShowDesktopActivity.class},
                {"外部视频", ExternalVideoListActivity.class}};
        for (Object[] item : items) {
            tap((String) item[0]);
            assertEquals((String) item[0], ((Class<?>) item[1]).getName(), opened());
        }
    }

    @Test
    public void attendeeAsksTheHost() throws Exception {
        start(PAD, true);
        // Each row holds the menu label, the dialog tag, the dialog text and the request type the
        // attendee sends to all after OK.
        String[][] asks = {{"申请发言", "showFYTipsView", "确定向主持人申请发言？", "speaker"},
                {"申请离开", "showFKTipsView", "确定向主持人申请离开？", "leave"},
                {"申请同屏", "showTPTipsView", "确定向主持人申请同屏？", "shareScreen"}};
        for (String[] ask : asks) {
            tap(ask[0]);
            ok(ask[1], ask[2]);
            assertEquals(ask[0], "{\"type\":\"" + ask[3] + "\"}", sent(MsgType.MSG_REQUEST).toString());
        }
        // While sign-in is still open (meetingSignStatus "01"), asking to share gets a waiting
        // toast.
        Config.meetingSignStatus = "01";
        tap("申请同屏");
        toast("请等待签到结束.....");
    }

    @Test
    public void leaderSpeaksAndLeaves() throws Exception {
        start(LEADER, true);
        // The leader's info line gives the seat number, the role and the name, in that order.
        assertEquals("3( 主席端 )李主任", ((TextView) a.findViewById(R.id.tv_info)).getText().toString());
        tap("计算器");
        assertEquals(CalculatorActivity.class.getName(), opened());
        tap("呼叫服务");
        assertEquals(ServerActivity.class.getName(), opened());
        tap("发言");
        // Speaking is confirmed but opens no screen.
        ok("showFKTipsView", "您确定要发言吗？");
        assertNull(opened());

        // Leaving clears Config.sign_statu, opens the desk-card screen with flag "1" and isEnd,
        // writes login_type '02' for seat 3 of meeting 1, and announces leave.
        tap("离开");
        ok("showFKTipsView", "您确定要离开吗？");
        assertEquals(0, Config.sign_statu);
        Intent desk = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowDesktopActivity.class.getName(), desk.getComponent().getClassName());
        assertEquals("1", desk.getStringExtra("flag"));
        assertTrue(desk.getBooleanExtra("isEnd", false));
        request("/setMeetingStatu", "ql=update logins set login_type='02' where seat_no='3' and meeting_id=1");
        assertNotNull(sent(MsgType.MSG_LOGIN, "\"leave\""));
    }

    @Test
    public void minePopupOpensTheTools() throws Exception {
        start(HOST, false);
        tap("我的");
        PopupWindow mine = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The host's 我的 popup holds five tools, with 注销 last.
        assertEquals(List.of("个人资料", "会议笔记", "计算器", "呼叫服务", "注销"), labels(mine.getContentView().findViewById(R.id.gv_mine)));
        // The privacy link opens PrivacyActivity with KEY_TITLE unAuto, and the close button
        // dismisses the popup.
        mine.getContentView().findViewById(R.id.tv_yinsixieyi).performClick();
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("unAuto", privacy.getStringExtra("KEY_TITLE"));
        mine.getContentView().findViewById(R.id.btn_close_exit).performClick();
        assertFalse(mine.isShowing());

        Object[][] items = {{"个人资料", MyFilesActivity.class}, {"会议笔记", NotesActivity.class},
                {"计算器", CalculatorActivity.class}, {"呼叫服务", ServerActivity.class}};
        for (Object[] item : items) {
            // The popup is reopened before each item is tapped.
            tap("我的");
            tapPopup(R.id.gv_mine, (String) item[0]);
            assertEquals((String) item[0], ((Class<?>) item[1]).getName(), opened());
        }
        controller.pause().stop().destroy();

        // For the attendee, 呼叫服务 becomes a disabled 会议笔记 and Config.BINDEDMAC is set; the popup
        // then holds only 个人资料.
        func[PAD] = func[PAD].replace("呼叫服务", "-会议笔记");
        Config.BINDEDMAC = true;
        start(PAD, false);
        tap("我的");
        mine = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(List.of("个人资料"), labels(mine.getContentView().findViewById(R.id.gv_mine)));
    }

    @Test
    public void logOffFreesTheSeat() throws Exception {
        // Log-off attempts are first refused by the server with a message.
        answers.put("/logOff", "{\"success\":false,\"message\":\"会议进行中\"}");
        start(PAD, true);
        // While the screen is being pushed, 注销 gives only a toast.
        Config.isPushScreen = 1;
        tap("我的");
        tapPopup(R.id.gv_mine, "注销");
        toast("同屏共享中.....");
        Config.isPushScreen = 0;
        tap("我的");
        tapPopup(R.id.gv_mine, "注销");
        ok("showExitView", "确定注销吗？");
        // A refused log-off shows 注销失败 followed by the server's message.
        toast("注销失败会议进行中");

        answers.put("/logOff", "{\"success\":true}");
        // The log is cleared so request finds this attempt's call, which carries an empty mac.
        requests.clear();
        tap("我的");
        tapPopup(R.id.gv_mine, "注销");
        ok("showExitView", "确定注销吗？");
        request("/logOff", "ip=127.0.0.1", "meeting_id=1", "mac=");
        // A successful log-off finishes the screen, clears Config.CLIENT_IP, announces unbind_ip
        // and opens SplashActivity.
        OtherTerminal.idleUntil(() -> a.isFinishing());
        assertTrue(a.isFinishing());
        assertNull(Config.CLIENT_IP);
        assertNotNull(sent(MsgType.MSG_LOGIN, "unbind_ip"));
        assertEquals(SplashActivity.class.getName(), opened());
    }

    @Test
    public void muteTheVoiceBroadcast() throws Exception {
        // With recordType "02", the attendee's 我的 popup offers 静音, and that label turns into 已静音
        // once muted.
        meeting.put("recordType", "02");
        // A real VoiceRecoderService is created and registered, so the screen's bindService for
        // that class connects to this service's binder.
        VoiceRecoderService voice = Robolectric.buildService(VoiceRecoderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), VoiceRecoderService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), VoiceRecoderService.class), voice.onBind(new Intent()));
        start(PAD, false);
        tap("我的");
        tapPopup(R.id.gv_mine, "静音");
        toast("已设置静音");
        tap("我的");
        tapPopup(R.id.gv_mine, "已静音");
        toast("已取消静音");
        // Calling jingyin directly after unmuting mutes again, which gives the fourth log line.
        a.jingyin();
        // Player actions are read from the NodePlayer log tag: one play, then off, on and off, all
        // on the same stream.
        List<String> player = ShadowLog.getLogsForTag("NodePlayer").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("play rtmp://127.0.0.1/record/1", "audio off rtmp://127.0.0.1/record/1",
                "audio on rtmp://127.0.0.1/record/1", "audio off rtmp://127.0.0.1/record/1"), player);
    }

    @Test
    public void pauseAndResumeTheMeeting() throws Exception {
        start(HOST, true);
        TextView pp = a.findViewById(R.id.tv_pp);
        // tv_pause toggles: the first click pauses the meeting and the second resumes it.
        a.findViewById(R.id.tv_pause).performClick();
        ok("showMeetingView", "您确定要暂停会议吗？");
        // Pausing writes pause='01', shows and sends the pause text, relabels the button 继续会议 and
        // sets isMeetingStatus to 1; resuming undoes each of these.
        request("/setMeetingStatu", "ql=update meeting set pause='01' where id=1");
        toast("会议暂停...");
        assertEquals("{\"action\":\"show\",\"text\":\"会议暂停...\"}", sent(MsgType.MSG_INFO).toString());
        assertEquals("继续会议", pp.getText().toString());
        assertEquals(1, Config.isMeetingStatus);

        a.findViewById(R.id.tv_pause).performClick();
        ok("showMeetingView", "您确定要继续会议吗？");
        request("/setMeetingStatu", "ql=update meeting set pause='00' where id=1");
        toast("会议继续进行...");
        assertEquals("{\"action\":\"quit\",\"text\":\"会议继续进行...\"}", sent(MsgType.MSG_INFO).toString());
        assertEquals("暂停会议", pp.getText().toString());
        assertEquals(0, Config.isMeetingStatus);
    }

    @Test
    public void stopTheMeetingOrGoOnToTheNext() throws Exception {
        start(HOST, true);
        // Each row holds the popup item, its confirmation, the /endMeeting reply and the expected
        // setting-change action. Stopping announces end even when the reply lists a meeting, while
        // switching announces next only when the reply lists one and end when rows is empty.
        String[][] ends = {{"ll_stop", "你确定要结束会议吗？", "{\"success\":true,\"rows\":[{\"id\":2}]}", "end"},
                {"ll_change", "你确定要切换至下场会议吗？", "{\"success\":true,\"rows\":[]}", "end"},
                {"ll_change", "你确定要切换至下场会议吗？", "{\"success\":true,\"rows\":[{\"id\":2}]}", "next"}};
        for (String[] end : ends) {
            // Cleared so each round finds only its own requests.
            requests.clear();
            answers.put("/endMeeting", end[2]);
            a.findViewById(R.id.tv_stop).performClick();
            View stop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            stop.findViewById(end[0].equals("ll_stop") ? R.id.ll_stop : R.id.ll_change).performClick();
            ok("showMeetingView", end[1]);
            // Every ending first stops recording, with record_status '02', /voiceStop and a record
            // stop message, and then calls /endMeeting for meeting 1.
            request("/do_query", "ql=update meeting set record_status ='02'", "type=sql");
            request("/voiceStop");
            request("/endMeeting", "mid=1");
            assertEquals("stop", sent(MsgType.MSG_RECORD).getString("action"));
            JSONObject sent = sent(MsgType.MSG_SETTING_CHANGE);
            assertEquals(end[3], sent.getString("action"));
            assertEquals("季度工作例会", sent.getJSONObject("data").getString("name"));
        }
        // The rounds leave the config-update toast as the latest.
        toast("更新配置...");
    }

    @Test
    public void sceneControlSendsTheKey() throws Exception {
        // Two keys fill the popup; the test taps the one with code 11.
        answers.put("press_keys", "{\"success\":true,\"rows\":[{\"id\":1,\"code\":1,\"name\":\"全开\"},{\"id\":3,\"code\":11,\"name\":\"投影模式\"}]}");
        start(HOST, false);
        tap("场景控制");
        // Tapping 场景控制 first queries the key table, and the popup appears once the reply is in.
        request("/do_query", "ql=select * from press_keys order by code limit 0,10");
        OtherTerminal.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        tapPopup(R.id.gv_controll, "投影模式");
        // The command goes to the ip and port given in the controlb_config answer set in setUp.
        request("/sendSocket", "cmdStr=A1 B2 C3 D4 E5 0b 0b 0D", "port=8899", "ip=127.0.0.1");
        toast("操作成功");
    }

    @Test
    public void recordingStartsWhenTheRecorderRepliesAndStops() throws Exception {
        start(HOST, true);
        // Starting recording first only asks the recorder, and the start message goes out.
        a.findViewById(R.id.rl_record).performClick();
        assertEquals("start", sent(MsgType.MSG_RECORD).getString("action"));
        other.publish("svs/all", "录音终端", "9", MsgType.MSG_RECORD, "{\"action\":\"reply\"}", "127.0.0.9");
        request("/voiceStart");
        request("/do_query", "ql=update meeting set record_status ='01' where id=1", "type=sql");
        toast("录音已开启");
        assertTrue(bottom().contains("停止录音"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_record).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_record).getVisibility());
        // Config.meetingInfo follows the recording state; the test waits for it before checking.
        OtherTerminal.idleUntil(() -> "01".equals(Config.meetingInfo.optString("record_status")));
        assertEquals("01", Config.meetingInfo.getString("record_status"));

        // Stopping through iv_record reverses each step and sends a stop message.
        a.findViewById(R.id.iv_record).performClick();
        request("/voiceStop");
        request("/do_query", "ql=update meeting set record_status ='02' where id=1", "type=sql");
        assertEquals("stop", sent(MsgType.MSG_RECORD).getString("action"));
        toast("录音已停止");
        assertTrue(bottom().contains("开始录音"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_record).getVisibility());
    }

    @Test
    public void screenPushKeepsTheGrantForTheRecorder() throws Exception {
        start(HOST, false);
        // Without the overlay permission, the push first asks to come on top, with request code
        // 1004.
        tap("屏幕共享");
        ok("showShareScreenView", "您确定要启动屏幕共享吗？");
        ok("showMettingTips", "推送屏幕需要APP出现在顶部.是否确定?");
        assertEquals(1004, forResult().requestCode);

        // With overlays allowed, the push asks for media projection; the granted result is kept in
        // MainActivitySec's static fields, and RecordService2 is started.
        ShadowSettings.setCanDrawOverlays(true);
        tap("屏幕共享");
        ok("showShareScreenView", "您确定要启动屏幕共享吗？");
        ShadowActivity.IntentForResult ask = forResult();
        assertEquals(MainActivitySec.REQUEST_MEDIA_PROJECTION, ask.requestCode);
        Intent grant = new Intent("grant");
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, grant);
        assertEquals(Activity.RESULT_OK, MainActivitySec.mResultCode);
        assertEquals(grant, MainActivitySec.mResultIntent);
        assertNotNull(service(RecordService2.class));

        // while it pushes, the items that would disturb it are unavailable until cleared
        tap("投票表决");
        // During a push, 投票表决 gives only a toast until clearDisable lifts the block.
        toast("投票表决不可用");
        assertNull(opened());
        a.clearDisable();
        tap("投票表决");
        assertEquals(VoteBallotActivity.class.getName(), opened());
        // the kept grant starts the next push without asking again
        tap("屏幕共享");
        ok("showShareScreenView", "您确定要启动屏幕共享吗？");
        assertNotNull(service(RecordService2.class));
        assertNull(opened());
    }

    @Test
    public void desktopAndLiveViews() throws Exception {
        start(PAD, false);
        // Without the overlay permission tv_exit starts nothing; with it, tv_exit goes to the home
        // screen and starts FloatMenuService with type 1.
        a.findViewById(R.id.tv_exit).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.tv_exit).performClick();
        assertEquals(Intent.CATEGORY_HOME, shadowOf(a).getNextStartedActivity().getCategories().iterator().next());
        assertEquals(1, service(FloatMenuService.class).getIntExtra("type", 0));
        // tv_enter opens the live player screen.
        a.findViewById(R.id.tv_enter).performClick();
        assertEquals(LivePlayerDemoActivity.class.getName(), opened());
    }

    @Test
    public void voteCountdownClosesTheVote() throws Exception {
        start(HOST, true);
        // A vote with duration "2"; startTimer passes that duration to TimeIntentService as the
        // time extra.
        VoteBallotEntity vote = new com.google.gson.Gson().fromJson("{\"id\":\"1\",\"meeting_id\":\"1\",\"vote_name\":\"议题一\",\"vote_mode\":\"01\","
                + "\"status\":\"01\",\"duration\":\"2\",\"content\":\"[]\",\"atts\":\"{\\\"pass_rate\\\":\\\"51\\\"}\",\"sign_rate_fact\":\"0\"}", VoteBallotEntity.class);
        a.startTimer(vote);
        Intent timer = service(TimeIntentService.class);
        assertEquals(2, timer.getIntExtra("time", 0));
        // Running the timer service with the screen's own intent leads to the vote being closed:
        // /endVoteBallot sets status '03' for vote 1, a close message goes to all, and
        // durationSenconds_sign is back to 0.
        Robolectric.buildIntentService(TimeIntentService.class, timer).create().get().onStartCommand(timer, 0, 1);
        request("/endVoteBallot", "ql=update votes set status='03' where id=1", "batch=1");
        JSONObject close = sent(MsgType.MSG_VOTE);
        assertEquals("close", close.getString("action"));
        assertEquals("03", close.getJSONObject("data").getString("status"));
        assertEquals(0, Config.durationSenconds_sign);
    }
}

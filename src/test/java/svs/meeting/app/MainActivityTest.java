/*
 * Robolectric tests that drive MainActivity on a 1280x800 screen for each kind of terminal, with a
 * MockWebServer as the HTTP server and an OtherTerminal peer on the message broker. setUp gives
 * each test a new RxBus, a server whose dispatcher picks its rows by keywords in the request body,
 * and Config pointed at that server. Each test first calls start() with a dev_type and isleader
 * pair, which seeds preferences and Config and then builds the activity. It then uses click() and
 * ok() to act, and reads the effects back through opened() for started screens, sent() for broker
 * messages and form() for HTTP requests. tearDown destroys the activity and closes the executor,
 * peer and server.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.brivora.screenrecorder.service.RecordService2;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInShowActivity;
import svs.meeting.activity.VideoPlayActivity;
import svs.meeting.activity.VoteBallotActivity;
import svs.meeting.activity.external.ExternalVideoListActivity;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.fragments.HomeFragment;
import svs.meeting.fragments.Msg2Fragment;
import svs.meeting.fragments.MyFragment;
import svs.meeting.fragments.ServiceFragment;
import svs.meeting.util.RequestManager;
import svs.meeting.util.SharePreferenceUtil;
import svs.meeting.widgets.TipsDialogFragment;
import org.robolectric.util.ReflectionHelpers;
import svs.meeting.util.RxBus;

/**
 * The main screen of seat 2 (127.0.0.1) of meeting 1, started as SplashActivity starts it, as a host,
 * a tablet or the chairman's tablet. The server is a MockWebServer; the other terminals and the host
 * listen on an embedded broker (OtherTerminal).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp")
public class MainActivityTest {

    /**
     * Labels in menu index order; start() gives item i the index i+1 and enables every one, and
     * click() finds rows by this exact text.
     */
    private static final String[] MENU = {"签到", "投票表决", "同屏共享", "暂停会议", "会议资料", "公共白板", "视频播放", "外部视频",
            "桌牌显示", "结束会议", "申请同屏", "申请离开", "申请发言", "离开", "发言", "返回桌面", "呼叫服务", "即时交流"};

    /**
     * A single background thread so that sent() can block on the peer while the test thread keeps
     * idling the main looper.
     */
    private final ExecutorService listener = Executors.newSingleThreadExecutor();
    private MockWebServer web;
    private OtherTerminal other;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A new bus: screens that earlier tests left open (Robolectric destroys none) stay on the old one
        // and neither hear nor act on this test's messages.
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reads a clone, so the recorded body stays unread for form() to parse later.
                String body = request.getBody().clone().readUtf8();
                String rows = body.contains("controlb_config")
                        ? "[{\"value\":\"{\\\"enable_status\\\":\\\"01\\\",\\\"ip\\\":\\\"127.0.0.1\\\",\\\"port\\\":\\\"8899\\\"}\"}]"
                        : body.contains("press_keys") ? "[{\"code\":1,\"name\":\"全开\",\"color\":\"2e7d32\"},{\"code\":11,\"name\":\"投影模式\",\"color\":\"1565c0\"}]" : "[]";
                return new MockResponse().setBody("{\"success\":true,\"rows\":" + rows + "}");
            }
        });
        web.start();
        String url = web.url("/").toString();
        // The URL ends in "/", which is cut so that the base plus a path such as "/endMeeting"
        // gives the path that form() compares.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        Config.LOCAL_HOST = "127.0.0.1";
        RequestManager.getInstance().resetRequestManager();
        Config.CLIENT_IP = "127.0.0.1";
        other = new OtherTerminal();
        ShadowSettings.setCanDrawOverlays(true);
        noScreenGrant();
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before start(); otherwise the activity is taken through pause,
        // stop and destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Interrupts the listener if it is still waiting in other.next.
        listener.shutdownNow();
        other.close();
        web.shutdown();
        // Cleared again so a grant received in the host test does not reach later tests.
        noScreenGrant();
    }

    /** As in a fresh process: no screen-capture grant kept (the host test gets one). */
    private static void noScreenGrant() {
        MainActivitySec.mResultCode = 0;
        MainActivitySec.mResultIntent = null;
    }

    /**
     * The settings answer for seat 2 as this kind of terminal (every menu item enabled), stored and taken
     * into Config as SplashActivity does for a seat that is signed in; then the main screen as it starts it.
     */
    private void start(String devType, String isleader) throws Exception {
        // One enabled button entry per MENU label.
        JSONArray buttons = new JSONArray();
        for (int i = 0; i < MENU.length; i++) {
            buttons.put(new JSONObject().put("index", i + 1).put("label", MENU[i]).put("enabled", "01"));
        }
        // The same object serves func_01, func_02 and func_05, so hosts, tablets and the chairman
        // all see every item.
        JSONObject func = new JSONObject().put("btns01", buttons).put("btns02", new JSONArray()).put("btns05", new JSONArray());
        JSONObject settings = new JSONObject().put("success", true)
                .put("meeting", new JSONObject().put("id", 1).put("name", "季度工作例会").put("content", "").put("size", 48)
                        .put("content_size", 28).put("color", "1e3a5f").put("content_color", "null").put("logo", "upload/logo.png")
                        .put("sign_status", "02").put("pause", "00").put("flatTheme", "blue").put("font", "宋体")
                        .put("postion", new JSONObject().put("x1", 0.1).put("y1", 0.35).put("x2", 0.1).put("y2", 0.55)))
                .put("client", new JSONObject().put("id", 2).put("tid", "2").put("display_name", "张华").put("ip_addr", "127.0.0.1")
                        .put("dev_type", devType).put("isleader", isleader).put("display_atts", new JSONObject().put("cardName", "张华")))
                .put("config", new JSONObject().put("buffer_time", "3")
                        .put("func_config", new JSONObject().put("func_01", func).put("func_02", func).put("func_05", func).toString()))
                .put("sign_setting", "{\"allow_sign_again\":true,\"auto_complete\":\"true\"}");
        // The answer is both stored in preferences and copied into the Config fields, as a
        // signed-in seat has both.
        SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setMeetingInfo(settings.toString());
        Config.meetingInfo = settings.getJSONObject("meeting");
        Config.meetingId = 1;
        Config.isSign = "01";
        Config.clientInfo = settings.getJSONObject("client");
        Config.signSetting = new JSONObject(settings.getString("sign_setting"));
        Config.meetingSignStatus = "02";
        Config.setFuncConfig(settings.getJSONObject("config"));
        Config.sign_statu = 1;
        // No screen push, no meeting status and no vote at start; the exit test sets isPushScreen
        // itself.
        Config.isPushScreen = Config.isMeetingStatus = Config.vote_statu = 0;
        RecordService2.streamingSender = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits 300 ms before draining the main looper, so that work posted from other threads
        // during start-up also runs before the views are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsShowTheirPagesAndBadgesCountUnread() throws Exception {
        start("02", "00");
        // A broadcast chat on svs/all and a service reply on this seat's own node topic should
        // each raise their badge to 1.
        other.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"大家好\"}", "127.0.0.3");
        other.publish("svs/nodes/127.0.0.1", "会务服务台", "6", MsgType.MSG_SERVICE, "{\"type\":\"reply\",\"strContent\":\"马上到\"}", "127.0.0.4");
        TextView msgBadge = main.findViewById(R.id.dpv_msg);
        TextView serverBadge = main.findViewById(R.id.dpv_server);
        OtherTerminal.idleUntil(() -> msgBadge.getVisibility() == View.VISIBLE && serverBadge.getVisibility() == View.VISIBLE);
        assertEquals("1", msgBadge.getText().toString());
        assertEquals("1", serverBadge.getText().toString());

        // Opening the service tab hides its badge; every tab() call also checks that exactly one
        // page is shown.
        assertEquals(ServiceFragment.class, tab(R.id.rb_server));
        assertEquals(View.GONE, serverBadge.getVisibility());
        assertEquals(Msg2Fragment.class, tab(R.id.rb_msg));
        assertEquals(MyFragment.class, tab(R.id.rb_my));
        assertEquals(HomeFragment.class, tab(R.id.rb_home));
    }

    @Test
    public void hostMenuItemsOpenTheirScreensAndSendTheirMessages() throws Exception {
        // dev_type "01" starts the seat as a host.
        start("01", "00");
        Object[][] screens = {{"签到", SignInShowActivity.class}, {"投票表决", VoteBallotActivity.class}, {"会议资料", FilesActivity.class},
                {"视频播放", VideoPlayActivity.class}, {"外部视频", ExternalVideoListActivity.class}, {"桌牌显示", ShowDesktopActivity.class}};
        // click() drains earlier started intents first, so opened() sees only the intent this item
        // started.
        for (Object[] item : screens) {
            click((String) item[0]);
            assertEquals((String) item[0], ((Class<?>) item[1]).getName(), opened());
        }
        // Besides opening the nameplate screen, that item also sends an info message with action
        // card.
        assertEquals("{\"action\":\"card\"}", sent(MsgType.MSG_INFO));
        // The whiteboard asks first; its start message carries dev_type 01 and creator "2" from
        // the client settings.
        click("公共白板");
        ok();
        assertEquals("{\"action\":\"start\",\"dev_type\":\"01\",\"creator\":\"2\"}", sent(MsgType.MSG_BOARD));
        assertEquals(PublicPaletteActivity.class.getName(), opened());

        click("同屏共享");
        ok();
        // Sharing the screen starts the capture consent for a result; answering RESULT_OK must
        // lead to RecordService2 being started, and any other services started before it are
        // skipped.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent service;
        do {
            service = shadowOf(main).getNextStartedService();
        } while (!RecordService2.class.getName().equals(service.getComponent().getClassName()));

        // After pausing, the same item is labelled for resuming; the pause flag goes from 01 back
        // to 00 through the HQL form, each change with its own info message.
        click("暂停会议");
        ok();
        assertEquals("{ql=update meeting set pause='01' where id=1, type=hql}", form("/setMeetingStatu"));
        assertEquals("{\"action\":\"show\",\"text\":\"会议暂停...\"}", sent(MsgType.MSG_INFO));
        click("继续会议");
        ok();
        assertEquals("{ql=update meeting set pause='00' where id=1, type=hql}", form("/setMeetingStatu"));
        assertEquals("{\"action\":\"quit\",\"text\":\"会议继续进行...\"}", sent(MsgType.MSG_INFO));

        // The scene-control popup lists the two press_keys rows; measuring and laying it out at
        // 800x600 makes the RecyclerView create child views, and clicking the second (code 11)
        // sends its command to the ip and port from controlb_config.
        main.findViewById(R.id.tv_scene_control).performClick();
        View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView list = keys.findViewById(R.id.rv_data);
        OtherTerminal.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        keys.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        keys.layout(0, 0, 800, 600);
        list.getChildAt(1).performClick();
        assertEquals("{cmdStr=A1 B2 C3 D4 E5 0b 0b 0D, ip=127.0.0.1, port=8899}", form("/sendSocket"));

        click("结束会议");
        // The end-meeting confirmation is a popup's tv_ok, not the tips dialog; it posts mid=1 and
        // then a setting-change message with action end.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok).performClick();
        assertEquals("{mid=1}", form("/endMeeting"));
        assertEquals("end", new JSONObject(sent(MsgType.MSG_SETTING_CHANGE)).getString("action"));
    }

    @Test
    public void tabletMenuItemsOpenTheirScreensOrAskTheHost() throws Exception {
        // A plain tablet: dev_type "02" and isleader "00".
        start("02", "00");
        Object[][] screens = {{"会议资料", FilesActivity.class}, {"视频播放", VideoPlayActivity.class},
                {"外部视频", ExternalVideoListActivity.class}, {"桌牌显示", ShowDesktopActivity.class}};
        for (Object[] item : screens) {
            click((String) item[0]);
            assertEquals((String) item[0], ((Class<?>) item[1]).getName(), opened());
        }
        // Each request item asks first, then sends a request message whose type names the request.
        String[][] requests = {{"申请同屏", "shareScreen"}, {"申请离开", "leave"}, {"申请发言", "speaker"}};
        for (String[] item : requests) {
            click(item[0]);
            ok();
            assertEquals(item[0], "{\"type\":\"" + item[1] + "\"}", sent(MsgType.MSG_REQUEST));
        }
        // Returning to the desktop starts a HOME-category intent.
        click("返回桌面");
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void chairmanLeavesForTheNameplate() throws Exception {
        // isleader "01" marks the chairman, whose leaving opens the nameplate screen with isEnd
        // true, sets login_type 02 for seat 2 and sends a login leave message.
        start("02", "01");
        click("离开");
        ok();
        Intent nameplate = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowDesktopActivity.class.getName(), nameplate.getComponent().getClassName());
        assertTrue(nameplate.getBooleanExtra("isEnd", false));
        assertEquals("{ql=update logins set login_type='02' where seat_no='2' and meeting_id=1, type=hql}", form("/setMeetingStatu"));
        assertEquals("{\"action\":\"leave\"}", sent(MsgType.MSG_LOGIN));
    }

    @Test
    public void logOffFreesTheSeatAndReturnsToTheStart() throws Exception {
        start("02", "00");
        main.findViewById(R.id.btn_logoff).performClick();
        // Idled so that the confirmation is showing before ok() presses it.
        shadowOf(Looper.getMainLooper()).idle();
        ok();
        // Keys are sorted, so ip comes before mac; only the start of the form is checked.
        assertTrue(form("/logOff").startsWith("{ip=127.0.0.1, mac="));
        assertEquals("{\"action\":\"unbind_ip\"}", sent(MsgType.MSG_LOGIN));
        assertNull(Config.CLIENT_IP);
        assertEquals(SplashActivity.class.getName(), opened());
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitEndsTheAppButNotWhileSharingTheScreen() throws Exception {
        start("02", "00");
        // While the screen is being pushed, exit only shows a toast; once push is 0, confirming
        // finishes the activity and kills the process, which the shadow records.
        Config.isPushScreen = 1;
        main.findViewById(R.id.btn_exit).performClick();
        assertEquals("同屏共享中.....", ShadowToast.getTextOfLatestToast());
        Config.isPushScreen = 0;
        main.findViewById(R.id.btn_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ok();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Clicks the home menu item with this label (after the menu's pending layout). */
    private void click(String label) {
        // Idling 100 ms lets the menu's pending layout run so its rows exist; the empty loop then
        // drains every started intent already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        RecyclerView menu = main.findViewById(R.id.rc_view);
        // Only rows laid out as children are searched; a label that is not on screen fails with an
        // AssertionError.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.tv_item_name)).getText().toString())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Answers OK in the question shown. */
    private void ok() {
        // Uses the dialog fragment held in the static fragmentM, then runs what the click posted.
        TipsDialogFragment.fragmentM.getView().findViewById(R.id.btn_tips_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String opened() {
        // Null when no activity was started since the last read.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The JSON of the next message of this type this terminal sent, the main looper running meanwhile. */
    private String sent(String type) throws Exception {
        // other.next runs on the listener thread while idleUntil keeps running the main looper, so
        // messages the activity posts there still get sent.
        Future<String[]> message = listener.submit(() -> other.next(type));
        OtherTerminal.idleUntil(message::isDone);
        assertNotNull(type, message.get());
        // Element 4 of the received fields is the message JSON that the tests compare.
        return message.get()[4];
    }

    /** The decoded form of the next request to this path, keys sorted. */
    private String form(String path) throws Exception {
        RecordedRequest r;
        do {
            // Each wait lasts up to 10 seconds and fails naming the path; requests to other paths
            // are taken and dropped.
            r = web.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull(path, r);
        } while (!r.getPath().equals(path));
        Map<String, String> form = new TreeMap<>();
        for (String pair : r.getBody().readUtf8().split("&")) {
            // The limit of 2 keeps any "=" inside a value, as in the value "update meeting set
            // pause='01' where id=1"; the TreeMap sorts the keys, for example cmdStr, ip, port.
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form.toString();
    }

    /** Clicks the tab and answers the class of the one page of the content area then shown. */
    private Class<?> tab(int id) {
        // Returns null if no page of the content area is visible; a second visible page fails the
        // assertion.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.content && !f.isHidden()) {
                assertNull("one page shown", shown);
                shown = f.getClass();
            }
        }
        return shown;
    }
}

/*
 * Drives MainActivitySec under Robolectric against a MockWebServer that answers its HTTP requests
 * and an OtherTerminal that publishes and reads broker messages, then checks which activities,
 * services, toasts, snackbars, Config fields and outgoing messages each incoming message, bus
 * event or key press produces. setUp rebuilds the RxBus singleton, resets the static Config fields
 * and points the web URLs at the mock server; every test then calls start for a host or a seat
 * before sending anything. The screen handles messages off the main thread, so the helpers opened,
 * sent, ql and heard wait by idling the main looper until the expected effect shows up. The
 * started deque carries launched intents between calls to opened so they come back in launch
 * order. tearDown destroys the activity and closes the terminal and the server.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.trycatch.mysnackbar.TSnackbar;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import svs.meeting.activity.CheckResultActivity;
import svs.meeting.activity.EndActivity;
import svs.meeting.activity.OtherTerminal;
import svs.meeting.activity.PlayVideoActivity;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInActivity;
import svs.meeting.activity.StartVoteBallotActivity;
import svs.meeting.activity.SuspendActivity;
import svs.meeting.activity.Transparent2Activity;
import svs.meeting.activity.TransparentActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.activity.VoteSignInShowActivity;
import svs.meeting.activity.external.ExternalVideoList2Activity;
import svs.meeting.activity.external.ExternalVideoListActivity;
import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.service.FloatPointService;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.RxBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivitySec's reactions to what arrives on the RxBus: MQTT messages (through the broker and
 * LocalService), the app's own events, and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySecMqttTest {
    /**
     * HOST or SEAT becomes Config.CLIENT_IP depending on which side start plays; OTHER is the
     * sender address hear always uses. SEAT also equals the Config.LOCAL_HOST value set in setUp.
     */
    private static final String HOST = "127.0.0.2", SEAT = "127.0.0.1", OTHER = "127.0.0.3";
    /**
     * A vote row as JSON text with a nested atts string. The only exact "02" value in it is
     * status, because the quotes inside atts are escaped, so the close test's replace of "02" by
     * "03" changes the status alone.
     */
    private static final String VOTE = "{\"id\":\"3\",\"status\":\"02\",\"vote_mode\":\"01\",\"vote_name\":\"预算表决\","
            + "\"duration\":\"60\",\"content\":\"[]\",\"atts\":\"{\\\"pass_rate\\\":\\\"67\\\",\\\"alone_sign\\\":\\\"false\\\"}\","
            + "\"meeting_id\":\"1\",\"sign_rate_fact\":\"0\"}";

    /**
     * Robolectric's application, whose shadow records the activities and services the screen
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a substring of the request to the JSON body returned for it. Insertion order matters:
     * the dispatcher returns the first key that matches, so the controlb_config entry added in
     * setUp is checked before any entry a test adds.
     */
    private final Map<String, String> answers = new LinkedHashMap<>();
    /**
     * Intents already taken from Robolectric but not yet returned by opened, oldest first.
     */
    private final Deque<Intent> started = new ArrayDeque<>();
    private MockWebServer server;
    private OtherTerminal other;
    private ActivityController<MainActivitySec> controller;
    private MainActivitySec screen;

    @Before
    public void setUp() throws Exception {
        // A new bus: screens that earlier tests left open (Robolectric destroys none) stay on the old one
        // and neither hear nor act on this test's messages.
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        // Default answer for every request that mentions controlb_config; tests add their own
        // entries after it.
        answers.put("controlb_config", "{\"success\":true,\"rows\":[{\"value\":\"{\\\"enable_status\\\":\\\"00\\\"}\"}]}");
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reads a copy of the body so the buffer stays unread here. The match text is
                // path, "?" and the decoded form, so a POST to /endSign with ql=update+meeting...
                // becomes "/endSign?ql=update meeting ...", which is why keys can be pieces of SQL
                // such as "from logins".
                String form = request.getPath() + "?" + decode(request.getBody().clone().readUtf8());
                for (Map.Entry<String, String> a : answers.entrySet()) {
                    if (form.contains(a.getKey())) {
                        return new MockResponse().setBody(a.getValue());
                    }
                }
                // Any request no key matches gets an empty successful result.
                return new MockResponse().setBody("{\"success\":true,\"rows\":[]}");
            }
        });
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        Config.WEB_HOST = Config.WEB_URL.substring("http://".length());
        Config.LOCAL_HOST = "127.0.0.1";
        // Reset once the URL fields hold this test's server.
        RequestManager.getInstance().resetRequestManager();
        // What the settings answer (no func_config row: the built-in menus) and the sign-in leave behind
        // (SplashActivity, ShowCheckInActivity, SignInActivity).
        Config.meetingInfo = json("id", 1, "name", "季度工作例会", "content", "第二季度工作总结", "font", "宋体",
                "size", 48, "content_size", 28, "color", "ffffff", "content_color", "ffee00", "logo", "upload/logo.png",
                "pause", "00", "sign_status", "02", "isSign", "01", "shareOpen", "02", "flatTheme", "blue",
                "isUseRecord", "02", "recordType", "01", "record_status", "01");
        Config.signSetting = json("allow_sign_again", true, "auto_complete", "true");
        // Config is static and the tests themselves change it, so every field the screen reads is
        // put back to a known value here; the chained assignments set each named field to the same
        // value.
        Config.func_config = null;
        Config.meetingId = 1;
        Config.isSign = "01";
        Config.meetingSignStatus = "02";
        Config.sign_statu = 1;
        Config.vote_statu = Config.isPushScreen = Config.isMeetingStatus = Config.isVideoThrow = Config.isPlayer = 0;
        Config.isBroadStart = Config.isRequestScreenMain = Config.isRefresh_Contact = 0;
        Config.isStartTimerService = Config.inServerActivity = false;
        Config.receiveVideo = Config.receiveExtVideo = true;
        Config.PID = "";
        Config.external = Config.timeVoteId = Config.playType = Config.videoName = Config.userLabel = Config.filePath = null;
    }

    @After
    public void tearDown() throws Exception {
        // The null checks cover a test that failed before start had built the activity or the
        // terminal.
        if (controller != null) {
            // Runs the rest of the lifecycle so this screen is destroyed before the next test.
            controller.pause().stop().destroy();
        }
        if (other != null) {
            other.close();
        }
        server.shutdown();
    }

    /** The host comes from ShowCheckInActivity (no extras), a seat from SignInActivity's sign-in (sendFlag 1). */
    private void start(boolean host) throws Exception {
        // The seat gets tid 2 and dev_type 02, the host tid 1 and dev_type 01; sent later filters
        // outgoing messages by this tid.
        Config.CLIENT_IP = host ? HOST : SEAT;
        Config.clientInfo = host ? json("tid", "1", "display_name", "主持人", "dev_type", "01", "isleader", "00", "ip_addr", HOST)
                : json("tid", "2", "display_name", "张华", "dev_type", "02", "isleader", "00", "ip_addr", SEAT);
        // Created before the activity so it can hear what the screen sends while starting, such as
        // the enter login the first test reads.
        other = new OtherTerminal();
        Intent intent = new Intent(app, MainActivitySec.class);
        // Only the seat gets sendFlag 1; the host's intent has no extras.
        if (!host) {
            intent.putExtra("sendFlag", 1);
        }
        // setup runs create, start, resume and visible, so the screen is fully shown when this
        // returns.
        controller = Robolectric.buildActivity(MainActivitySec.class, intent).setup();
        screen = controller.get();
        // initRxbus subscribes on an io thread: wait until the screen logs an event it received.
        OtherTerminal.idleUntil(() -> {
            // A new probe is sent on every poll, each with distinct content from nanoTime, until
            // the einfo log shows one was received.
            RxBus.getInstance().send(new EventEntity("probe", String.valueOf(System.nanoTime())));
            return ShadowLog.getLogsForTag("einfo").stream().anyMatch(l -> l.msg.contains("type=probe"));
        });
        // Waits until the bottom pager has built at least one page of items, which bottomItem and
        // clickBottom depend on.
        OtherTerminal.idleUntil(() -> bottomGrids().length > 0);
        // Drains every start-up launch so opened only returns what later messages cause.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start itself opened belongs to the start-up jobs
        }
    }

    /**
     * Takes alternating keys and values; an odd count would fail on the missing value, and a key
     * that is not a String fails the cast.
     */
    private static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static String decode(String form) {
        try {
            // Form decoding turns "+" into a space and %XX sequences into UTF-8 characters; the
            // checked exception is rethrown unchecked so callers stay simple.
            return URLDecoder.decode(form, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seat 4 (赵敏, OTHER) publishes to everyone. */
    private void hear(String type, String content) throws Exception {
        // Always published to svs/all as tid 4 from OTHER, so the screen treats it as another
        // seat's broadcast.
        other.publish("svs/all", "赵敏", "4", type, content, OTHER);
    }

    /** The next activity the screen opens, in the order it opened them. */
    private Intent opened() throws InterruptedException {
        // Each poll moves every newly started intent into started, and the wait ends as soon as
        // one is queued.
        OtherTerminal.idleUntil(() -> {
            // Robolectric hands out the newest first
            Deque<Intent> newer = new ArrayDeque<>();
            // Because Robolectric returns the newest first, pushing onto a fresh deque restores
            // launch order: launches A then B come back as B, A, push makes the deque A, B, and
            // addAll appends them behind earlier leftovers.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                newer.push(i);
            }
            started.addAll(newer);
            return !started.isEmpty();
        });
        // Gives a readable failure if the wait ended with nothing queued.
        assertFalse("an activity opened", started.isEmpty());
        // Returns the oldest; later ones stay queued for the next call.
        return started.poll();
    }

    private String className(Intent intent) {
        // Expects an explicit intent; one without a component would throw here.
        return intent.getComponent().getClassName();
    }

    /** The SQL (form field ql) of the next request to this path, idling the screen while it waits. */
    private String ql(String path) throws InterruptedException {
        // At most 150 rounds of up to 100 ms each, roughly 15 seconds. Each round first idles the
        // main looper so the screen's posted work can send its request.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest r = server.takeRequest(100, TimeUnit.MILLISECONDS);
            // Requests to other paths are consumed and skipped, so a test must ask for paths in
            // the order the screen calls them.
            if (r != null && r.getPath().equals(path)) {
                for (String field : r.getBody().readUtf8().split("&")) {
                    if (field.startsWith("ql=")) {
                        // Drops the "ql=" prefix and decodes the rest; returns null if no request
                        // to the path came or it carried no ql field.
                        return decode(field.substring(3));
                    }
                }
            }
        }
        return null;
    }

    /** Idles until the screen has received an event containing the text (it logs each one first). */
    private void heard(String text) throws InterruptedException {
        // Every event the screen receives is logged under the einfo tag first, so a match shows it
        // has arrived.
        OtherTerminal.idleUntil(() -> ShadowLog.getLogsForTag("einfo").stream().anyMatch(l -> l.msg.contains(text)));
    }

    /** The next message of the type that this terminal sent. */
    private String[] sent(String type) throws InterruptedException {
        String[] m;
        // In the arrays other.next returns, the tests read index 0 as the topic, 2 as the sender's
        // tid and 4 as the JSON content. Messages from other tids are skipped, and null is
        // returned once next yields null.
        while ((m = other.next(type)) != null && !Config.clientInfo.optString("tid").equals(m[2])) {
            // messages of other senders
        }
        return m;
    }

    private GridView[] bottomGrids() {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        GridView[] grids = new GridView[pager.getChildCount()];
        for (int i = 0; i < grids.length; i++) {
            // Assumes every child of the pager is a GridView; anything else fails the cast.
            grids[i] = (GridView) pager.getChildAt(i);
        }
        return grids;
    }

    /** The bottom item with this label, as the pager shows it. */
    private View bottomItem(String label) {
        // Looks only at item views the pages have created; returns null when no item carries the
        // label.
        for (GridView grid : bottomGrids()) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                if (label.equals(((TextView) item.findViewById(R.id.tv_item_name)).getText().toString())) {
                    return item;
                }
            }
        }
        return null;
    }

    private void clickBottom(String label) {
        View item = bottomItem(label);
        // A missing label gives a null item and fails here.
        GridView grid = (GridView) item.getParent();
        int position = grid.indexOfChild(item);
        // Clicks through the grid so its item click listener runs with the adapter's id for that
        // position.
        grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
        // Runs what the click posted, such as showing a dialog fragment, before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsOfTheAppItselfToastOpenAndAnnounceTheSeatOnce() throws Exception {
        start(false);
        // The seat announced itself with an enter login during start.
        assertEquals("enter", new JSONObject(sent(MsgType.MSG_LOGIN)[4]).getString("action"));

        RxBus.getInstance().send(new EventEntity("created", "created"));
        // Each of these bus events shows its own toast, so the test waits for the exact text
        // before moving on.
        OtherTerminal.idleUntil(() -> "同屏失败,请稍后再试...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("同屏失败,请稍后再试...", ShadowToast.getTextOfLatestToast());
        RxBus.getInstance().send(new EventEntity("show", "show"));
        OtherTerminal.idleUntil(() -> "同屏共享已发布...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("同屏共享已发布...", ShadowToast.getTextOfLatestToast());
        RxBus.getInstance().send(new EventEntity("stop_push2", "stop_push2"));
        // stop_push2 opens no toast but the transparent screen.
        assertEquals(Transparent2Activity.class.getName(), className(opened()));

        // LocalService announces every (re)connection; only the first one announces the seat.
        RxBus.getInstance().send(new EventEntity("mqttClient", "tcp://127.0.0.1:1883"));
        RxBus.getInstance().send(new EventEntity("mqttClient", "tcp://127.0.0.1:1884"));
        // The idle and the pause give both connection events time to be handled before the marker
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        // A marker: the terminal reads messages in arrival order, so after the two connection
        // events exactly one more enter from tid 2 comes before this leave from tid 4; a second
        // announcement would appear between them.
        hear(MsgType.MSG_LOGIN, "{\"action\":\"leave\"}");
        String[] m = other.next(MsgType.MSG_LOGIN);
        assertEquals("2 enter", m[2] + " " + new JSONObject(m[4]).getString("action"));
        m = other.next(MsgType.MSG_LOGIN);
        assertEquals("4 leave", m[2] + " " + new JSONObject(m[4]).getString("action"));
    }

    @Test
    public void hostEndsTheSignInWhenEveryoneHasSigned() throws Exception {
        // Sign-in still running on the host, with its timer flag set.
        Config.meetingSignStatus = "01";
        Config.isStartTimerService = true;
        // two devices, both signed in to the meeting and to the vote
        answers.put("from logins", "{\"success\":true,\"rows\":[{\"seat_no\":1},{\"seat_no\":2}]}");
        answers.put("from meeting_devices", "{\"success\":true,\"rows\":[{\"tid\":1},{\"tid\":2}]}");
        answers.put("from vote_logins", "{\"success\":true,\"rows\":[{\"seat_no\":1},{\"seat_no\":2}]}");
        start(true);
        // A sign from seat 4 makes the host recount and, with everyone signed, end the sign-in.
        hear(MsgType.MSG_LOGIN, "{\"action\":\"sign\"}");
        // Compared exactly, including the double space the screen's SQL contains.
        assertEquals("update meeting set sign_status='02'  where id=1", ql("/endSign"));
        // the end comes back to this terminal too: the host sees who signed
        Intent detail = opened();
        // type 1 marks the meeting sign-in detail rather than a vote's.
        assertEquals(VoteBallotDetailActivity.class.getName() + " 1", className(detail) + " " + detail.getIntExtra("type", 0));
        assertEquals("{\"action\":\"end\"}", sent(MsgType.MSG_LOGIN)[4]);
        assertEquals("02", Config.meetingSignStatus);
        assertFalse(Config.isStartTimerService);

        // Matches vote_id 3 in the vote sign message below, which lets the host end that vote's
        // sign-in.
        Config.timeVoteId = "3";
        // The malformed message must not stop the ones after it from being handled.
        hear(MsgType.MSG_VOTE_LOGIN, "{\"action\":"); // malformed: passed over
        hear(MsgType.MSG_VOTE_LOGIN, "{\"action\":\"start\",\"data\":" + VOTE + "}");
        hear(MsgType.MSG_VOTE_LOGIN, "{\"action\":\"sign\",\"vote_id\":3}");
        assertEquals("update votes set sign_status='02'  where id='3'", ql("/endSign"));
        Intent voteDetail = opened();
        assertEquals(VoteBallotDetailActivity.class.getName() + " 预算表决",
                className(voteDetail) + " " + voteDetail.getStringExtra("title"));
        assertEquals("{\"action\":\"end\"}", sent(MsgType.MSG_VOTE_LOGIN)[4]);
        // Ending the vote sign-in clears the vote id to an empty string.
        assertEquals("", Config.timeVoteId);

        hear(MsgType.MSG_REQUEST, "{\"type\":\"speaker\"}");
        Intent request = opened();
        assertEquals(TransparentActivity.class.getName(), className(request));
        // The first 23 characters are the content (18), ";", the two-character sender name, ";"
        // and tid 4; anything appended after them is not checked.
        assertEquals("{\"type\":\"speaker\"};赵敏;4", request.getStringExtra("str").substring(0, 23));
    }

    @Test
    public void seatGoesThroughAVoteAndIsLoggedOutByARepeatLogin() throws Exception {
        Config.meetingSignStatus = "01";
        start(false);
        // Ending the meeting sign-in sets meetingSignStatus to "02", which is asserted below.
        hear(MsgType.MSG_LOGIN, "{\"action\":\"end\"}");
        hear(MsgType.MSG_VOTE_LOGIN, "{\"action\":\"start\",\"data\":" + VOTE + "}");
        Intent sign = opened();
        // A seat joining a vote gets the vote sign-in screen, with the vote id 3 as flag and the
        // vote name.
        assertEquals(SignInActivity.class.getName() + " 3 预算表决",
                className(sign) + " " + sign.getStringExtra("flag") + " " + sign.getStringExtra("name"));
        assertEquals("02", Config.meetingSignStatus);
        // While the vote sign-in runs, the external video item only shows a toast.
        clickBottom("外部视频");
        assertEquals("外部视频不可用", ShadowToast.getTextOfLatestToast());

        Config.timeVoteId = "3";
        hear(MsgType.MSG_VOTE_LOGIN, "{\"action\":\"end\"}");
        // The vote sign-in end clears timeVoteId; after that the same item opens the video list.
        OtherTerminal.idleUntil(() -> "".equals(Config.timeVoteId));
        assertEquals("", Config.timeVoteId);
        clickBottom("外部视频");
        assertEquals(ExternalVideoListActivity.class.getName(), className(opened()));

        Config.vote_statu = 1;
        hear(MsgType.MSG_VOTE, "{\"action\":\"start\",\"data\":" + VOTE + ",\"durationMinute\":\"1\",\"durationSenconds\":\"30\"}");
        Intent ballot = opened();
        assertEquals(StartVoteBallotActivity.class.getName(), className(ballot));
        // 90 is 1×60+30 from durationMinute and durationSenconds; the row's own duration of 60 is
        // not what the ballot receives.
        assertEquals(90, ballot.getIntExtra("time", 0));
        assertEquals("预算表决", ballot.getStringExtra("title"));

        // The close message carries the same vote with status "03"; the seat opens the result
        // screen for id 3 with type 1 and vote_statu goes back to 0.
        hear(MsgType.MSG_VOTE, "{\"action\":\"close\",\"data\":" + VOTE.replace("\"02\"", "\"03\"") + "}");
        Intent result = opened();
        assertEquals(CheckResultActivity.class.getName(), className(result));
        assertEquals("3", result.getStringExtra("id"));
        assertEquals(1, result.getIntExtra("type", 0));
        assertEquals(0, Config.vote_statu);

        // A repeat login sends the seat back to SplashActivity and finishes this screen.
        hear(MsgType.MSG_LOGIN, "{\"action\":\"repeat_login\"}");
        assertEquals(SplashActivity.class.getName(), className(opened()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void hostForwardsTheMeetingStateToANewcomer() throws Exception {
        Config.meetingSignStatus = "01";
        Config.isStartTimerService = true;
        // These sign-in durations come back in the forwarded start as "2:5".
        Config.durationMinute_sign = 2;
        Config.durationSenconds_sign = 5;
        start(true);
        hear(MsgType.MSG_VOTE, "{\"action\":\"start\",\"data\":" + VOTE + "}");
        // Consumes the ballot screen the host opened for the vote so it does not disturb later
        // opened calls.
        opened();
        // Each field set from here is state the host forwards to a terminal that enters later.
        Config.vote_statu = 1;
        Config.isPushScreen = 1;
        Config.publishLabel = "主持人";
        Config.PID = "41";
        Config.playType = "04";
        Config.videoName = "meeting";
        Config.userLabel = "meeting.mp4";
        Config.external = "all";
        Config.videoBean = new Gson().fromJson("{\"name\":\"摄像机1\",\"ip_addr\":\"127.0.0.8\"}", ExternalViedeoBean.RowsBean.class);
        Config.timeVoteId = "3";
        VoteSignInShowActivity.jsonObject = new JSONObject(VOTE);
        Config.isVideoThrow = Config.isPlayer = 1;
        Config.filePath = "upload/video/meeting.mp4";

        other.publish("svs/all", "主会场大屏", "7", MsgType.MSG_LOGIN, "{\"action\":\"enter\",\"dev_type\":\"04\",\"isleader\":\"00\"}", "127.0.0.5");
        heard("\"action\":\"enter\"");
        String to = "svs/nodes/127.0.0.5";
        // Each sent call reads the next message of one type, so these checks do not depend on the
        // order across types.
        String[] m = sent(MsgType.MSG_LOGIN);
        assertEquals(to + " start 2:5", m[0] + " " + new JSONObject(m[4]).getString("action") + " "
                + new JSONObject(m[4]).getInt("durationMinute") + ":" + new JSONObject(m[4]).getInt("durationSenconds"));
        m = sent(MsgType.MSG_VOTE);
        assertEquals(to + " 预算表决", m[0] + " " + new JSONObject(m[4]).getJSONObject("data").getString("vote_name"));
        m = sent(MsgType.MSG_SHARE);
        assertEquals(to + " screen_push", m[0] + " " + new JSONObject(m[4]).getString("videoName"));
        m = sent(MsgType.MSG_VIDEO_SHARE);
        assertEquals(to + " 41", m[0] + " " + new JSONObject(m[4]).getString("pid"));
        m = sent(MsgType.MSG_BROADCAST_VIDEO);
        assertEquals(to + " 摄像机1 all", m[0] + " " + new JSONObject(m[4]).getString("name") + " " + m[5]);
        m = sent(MsgType.MSG_VOTE_LOGIN);
        assertEquals(to + " 01", m[0] + " " + new JSONObject(m[4]).getJSONObject("data").getString("sign_status"));
        m = sent(MsgType.MSG_VIDEO_THROW);
        assertEquals(to + " http://" + Config.WEB_HOST + "/upload/video/meeting.mp4", m[0] + " " + new JSONObject(m[4]).getString("playUrl"));
        // Handling the enter also flags the contact list for a refresh.
        assertEquals(1, Config.isRefresh_Contact);

        Config.isRefresh_Contact = 0;
        hear(MsgType.MSG_LOGIN, "{\"action\":\"leave\"}");
        // A leave sets the same refresh flag again.
        OtherTerminal.idleUntil(() -> Config.isRefresh_Contact == 1);
        assertEquals(1, Config.isRefresh_Contact);
    }

    @Test
    public void boardAndInfoMessagesOpenTheirScreens() throws Exception {
        start(false);
        // A board start with dataInfo passes it on; the id 9 is read back from that extra.
        hear(MsgType.MSG_BOARD, "{\"action\":\"start\",\"dataInfo\":{\"id\":9,\"file_name\":\"公共白板\"}}");
        Intent board = opened();
        assertEquals(PublicPaletteActivity.class.getName() + " 9", className(board) + " "
                + new JSONObject(board.getStringExtra("dataInfo")).getInt("id"));
        // A start without dataInfo opens the board with no dataInfo extra.
        hear(MsgType.MSG_BOARD, "{\"action\":\"start\",\"dev_type\":\"01\",\"creator\":\"1\"}");
        board = opened();
        assertEquals(PublicPaletteActivity.class.getName() + " false", className(board) + " " + board.hasExtra("dataInfo"));

        hear(MsgType.MSG_INFO, "{\"action\":\"show\",\"text\":\"会议暂停...\"}");
        Intent pause = opened();
        assertEquals(SuspendActivity.class.getName() + " 会议暂停... show",
                className(pause) + " " + pause.getStringExtra("text") + " " + pause.getStringExtra("action"));
        hear(MsgType.MSG_INFO, "{\"action\":\"quit\",\"text\":\"会议继续进行...\"}"); // SuspendActivity takes it
        hear(MsgType.MSG_INFO, "{\"action\":\"card\"}");
        // The quit went to the suspend screen, so the next launch is the one card caused.
        assertEquals(ShowDesktopActivity.class.getName(), className(opened()));
    }

    @Test
    public void settingChangesEndResetOrReloadTheMeeting() throws Exception {
        start(false);
        // An end for meeting 1 opens EndActivity.
        hear(MsgType.MSG_SETTING_CHANGE, "{\"action\":\"end\",\"data\":{\"id\":1}}");
        assertEquals(EndActivity.class.getName(), className(opened()));

        // None of these four messages finishes the screen; heard waits for the last, and the item
        // click then proves the screen still works normally.
        hear(MsgType.MSG_THROW_SCREEN, "{\"action\":\"START\"}");
        hear(MsgType.MSG_SETTING_CHANGE, "{\"action\":\"clearClientData\"}");
        hear(MsgType.MSG_SETTING_CHANGE, "{\"action\":\"update\",\"version\":\"7\"}");
        hear(MsgType.MSG_SETTING_CHANGE, "{\"action\":\"resetPublicCmd\"}");
        heard("resetPublicCmd");
        clickBottom("外部视频");
        assertEquals(ExternalVideoListActivity.class.getName(), className(opened()));
        assertFalse(screen.isFinishing());

        // An update without a version sends the seat back to SplashActivity, clears CLIENT_IP to
        // an empty string and finishes the screen.
        hear(MsgType.MSG_SETTING_CHANGE, "{\"action\":\"update\"}");
        assertEquals(SplashActivity.class.getName(), className(opened()));
        assertEquals("更新配置...", ShadowToast.getTextOfLatestToast());
        assertEquals("", Config.CLIENT_IP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void swapSeatOnTheHostResetsEveryoneAndStartsAgain() throws Exception {
        start(true);
        Config.PID = "41";
        Config.isPushScreen = Config.vote_statu = 1;
        Config.timeVoteId = "3";
        // The host's swap tells everyone to stop external video and reset, then restarts from
        // SplashActivity.
        hear(MsgType.MSG_SETTING_CHANGE, "{\"action\":\"swapSeat\"}");
        assertEquals(SplashActivity.class.getName(), className(opened()));
        assertEquals("调整座位...", ShadowToast.getTextOfLatestToast());
        String[] m = sent(MsgType.MSG_BROADCAST_VIDEO);
        assertEquals("svs/all all", m[0] + " " + m[5]);
        assertEquals("{\"action\":\"resetPublicCmd\"}", sent(MsgType.MSG_SETTING_CHANGE)[4]);
        // Built as PID, isPushScreen, vote_statu, CLIENT_IP and timeVoteId joined by spaces: "" +
        // " 0 0 " + "" + " " + null gives " 0 0  null", so PID and CLIENT_IP are empty strings and
        // timeVoteId is null.
        assertEquals(" 0 0  null", Config.PID + " " + Config.isPushScreen + " " + Config.vote_statu + " " + Config.CLIENT_IP + " " + Config.timeVoteId);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharedScreenVideosAndExternalVideoArePlayed() throws Exception {
        start(false);
        other.publish("svs/all", "主持人", "1", MsgType.MSG_SHARE, "{\"action\":\"START\",\"shareMode\":\"01\",\"videoName\":\"screen_push\","
                + "\"width\":1920,\"height\":1080,\"userLabel\":\"主持人\"}", HOST);
        Intent live = opened();
        // The play URL ends in the message's videoName and the flag is 1; the seat also marks a
        // screen share as running.
        assertEquals(LivePlayerDemoActivity.class.getName() + " rtmp://127.0.0.1/live/screen_push 1 主持人", className(live) + " "
                + live.getStringExtra("playUrl") + " " + live.getIntExtra("flag", 0) + " " + live.getStringExtra("userLabel"));
        assertEquals(1, Config.isPushScreen);
        // FORCESTOP from anyone puts isPushScreen back to 0.
        hear(MsgType.MSG_SHARE, "{\"action\":\"FORCESTOP\"}");
        OtherTerminal.idleUntil(() -> Config.isPushScreen == 0);
        assertEquals(0, Config.isPushScreen);

        // with shareOpen "01" the video plays in the floating window
        Config.meetingInfo.put("shareOpen", "01");
        ShadowSettings.setCanDrawOverlays(true);
        other.publish("svs/all", "主持人", "1", MsgType.MSG_VIDEO_SHARE, "{\"action\":\"START\",\"videoName\":\"meeting\",\"width\":1920,"
                + "\"height\":1080,\"userLabel\":\"meeting.mp4\",\"pid\":\"41\",\"playType\":\"02\"}", HOST);
        Intent[] service = new Intent[1];
        // Started services of other classes are taken and skipped until FloatPointService appears.
        OtherTerminal.idleUntil(() -> (service[0] = shadowOf(app).getNextStartedService()) != null
                && service[0].getComponent().getClassName().equals(FloatPointService.class.getName()));
        // Here the flag is 2, unlike the 1 the shared screen used.
        assertEquals("rtmp://127.0.0.1/live/meeting 2", service[0].getStringExtra("playUrl") + " " + service[0].getIntExtra("flag", 0));
        assertEquals("meeting", Config.videoName);
        Config.PID = "41"; // as VideoPlayActivity leaves it while this seat shares a video
        // The stop clears PID to an empty string.
        hear(MsgType.MSG_VIDEO_SHARE, "{\"action\":\"STOP\"}");
        OtherTerminal.idleUntil(() -> "".equals(Config.PID));
        assertEquals("", Config.PID);

        // With shareOpen "02" a video throw opens PlayVideoActivity.
        Config.meetingInfo.put("shareOpen", "02");
        other.publish("svs/all", "主持人", "1", MsgType.MSG_VIDEO_THROW, "{\"action\":\"START\",\"userLabel\":\"meeting.mp4\","
                + "\"filePath\":\"upload/video/meeting.mp4\",\"playType\":\"02\"}", HOST);
        Intent play = opened();
        assertEquals(PlayVideoActivity.class.getName() + " http://" + Config.WEB_HOST + "/upload/video/meeting.mp4 upload/video/meeting.mp4",
                className(play) + " " + play.getStringExtra("playUrl") + " " + play.getStringExtra("filePath"));
        assertEquals("02", Config.playType);
        // Set as a playing screen would, so the STOP below has something to reset.
        Config.isVideoThrow = 1;
        hear(MsgType.MSG_VIDEO_THROW, "{\"action\":\"STOP\"}");
        OtherTerminal.idleUntil(() -> Config.isVideoThrow == 0);
        assertEquals(0, Config.isVideoThrow);

        // Only the type "02" start is expected as the next launch, so the type "03" start opens no
        // activity before it.
        hear(MsgType.MSG_VIDEO, "{\"action\":\"start\",\"type\":\"03\",\"video_item\":{\"file_path\":\"upload/video/a.mp4\",\"file_name\":\"a.mp4\"}}");
        hear(MsgType.MSG_VIDEO, "{\"action\":\"start\",\"type\":\"02\",\"video_item\":{\"file_path\":\"upload/video/b.mp4\",\"file_name\":\"b.mp4\"}}");
        Intent video = opened();
        // The URL here is WEB_URL, "/" and file_path; userLabel is the file name.
        assertEquals(LivePlayerDemoActivity.class.getName() + " " + Config.WEB_URL + "/upload/video/b.mp4 b.mp4",
                className(video) + " " + video.getStringExtra("playUrl") + " " + video.getStringExtra("userLabel"));

        // the host's external video list sends it this way (its frame has no time field)
        ExternalVideoList2Activity.sendExternalVideo("", new Gson().fromJson(
                "{\"name\":\"摄像机1\",\"ip_addr\":\"127.0.0.8\"}", ExternalViedeoBean.RowsBean.class), "all");
        Intent external = opened();
        // The camera's name travels inside the serialized item and the flag is 1; Config.external
        // keeps the target "all".
        assertEquals(VideoExternalVideo2Activity.class.getName() + " 摄像机1 1", className(external) + " "
                + ((ExternalViedeoBean.RowsBean) external.getSerializableExtra("item")).getName() + " " + external.getIntExtra("flag", 0));
        assertEquals("all", Config.external);

        // A throw-screen START from the host sets external to "1", and its STOP clears it to an
        // empty string.
        other.publish("svs/all", "主持人", "1", MsgType.MSG_THROW_SCREEN, "{\"action\":\"START\"}", HOST);
        OtherTerminal.idleUntil(() -> "1".equals(Config.external));
        assertEquals("1", Config.external);
        other.publish("svs/all", "主持人", "1", MsgType.MSG_THROW_SCREEN, "{\"action\":\"STOP\"}", HOST);
        OtherTerminal.idleUntil(() -> "".equals(Config.external));
        assertEquals("", Config.external);
    }

    @Test
    public void answersToTheSeatsRequestsAreShownAndALeaveIsCarriedOut() throws Exception {
        start(false);
        clickBottom("申请发言");
        // Each request item opens a confirm dialog found by its tag; its OK button sends the
        // request.
        DialogFragment ask = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showFYTipsView");
        ask.getView().findViewById(R.id.btn_tips_ok).performClick();
        assertEquals("{\"type\":\"speaker\"}", sent(MsgType.MSG_REQUEST)[4]);
        // Answers go to the seat's own node topic, not to svs/all.
        other.publish("svs/nodes/" + SEAT, "主持人", "1", MsgType.MSG_RESPONSE, "{\"type\":\"speaker_refuse\"}", HOST);
        OtherTerminal.idleUntil(() -> snackbar() != null);
        assertEquals("申请发言被拒绝！", snackbar());

        GridView centre = screen.findViewById(R.id.grid_center);
        // Position 1 of the centre grid.
        centre.performItemClick(centre.getChildAt(1), 1, 1); // 申请同屏
        shadowOf(Looper.getMainLooper()).idle();
        ask = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showTPTipsView");
        ask.getView().findViewById(R.id.btn_tips_ok).performClick();
        assertEquals("{\"type\":\"shareScreen\"}", sent(MsgType.MSG_REQUEST)[4]);
        // Overlay permission is granted so the agreed share can go on to the capture step.
        ShadowSettings.setCanDrawOverlays(true);
        other.publish("svs/nodes/" + SEAT, "主持人", "1", MsgType.MSG_RESPONSE, "{\"type\":\"shareScreen_agree\"}", HOST);
        OtherTerminal.idleUntil(() -> "同屏共享已同意！".equals(snackbar()));
        assertEquals("同屏共享已同意！", snackbar());
        // The capture request is started about two seconds after the agreement, hence the 2.1
        // second idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent consent = opened(); // the screen-capture consent
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The same launch was started for a result with request code 1002.
        assertEquals(consent.getComponent() + " 1002", asked.intent.getComponent() + " " + asked.requestCode);
        other.publish("svs/all", "主持人", "1", MsgType.MSG_SHARE, "{\"action\":\"FORCESTOP\"}", HOST); // the host ends it
        heard("FORCESTOP");

        clickBottom("申请离开");
        ask = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showFKTipsView");
        ask.getView().findViewById(R.id.btn_tips_ok).performClick();
        assertEquals("{\"type\":\"leave\"}", sent(MsgType.MSG_REQUEST)[4]);
        other.publish("svs/nodes/" + SEAT, "主持人", "1", MsgType.MSG_RESPONSE, "{\"type\":\"leave_agree\"}", HOST);
        // seat_no '2' is the seat's tid and meeting_id 1 is Config.meetingId.
        assertEquals("update logins set login_type='02' where seat_no='2' and meeting_id=1", ql("/setMeetingStatu"));
        // An agreed leave resets sign_statu to 0.
        assertEquals(0, Config.sign_statu);
        // Waits until the screen has received its own leave login back before reading it from the
        // terminal.
        heard("2\\~^" + MsgType.MSG_LOGIN + "\\~^{\"action\":\"leave\"}");
        assertEquals("{\"action\":\"leave\"}", sent(MsgType.MSG_LOGIN)[4]);
        // The desktop screen opens about two seconds after the leave, with flag "1" and isEnd set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent desk = opened();
        assertEquals(ShowDesktopActivity.class.getName() + " 1 true",
                className(desk) + " " + desk.getStringExtra("flag") + " " + desk.getBooleanExtra("isEnd", false));
    }

    /** The text of the snackbar shown at the top of the screen, or null. */
    private String snackbar() {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // A shown snackbar is added as the last child of the content view; any other last child
        // means none is showing and null is returned.
        View bar = content.getChildAt(content.getChildCount() - 1);
        return bar instanceof TSnackbar.SnackbarLayout
                ? ((TSnackbar.SnackbarLayout) bar).getMessageView().getText().toString() : null;
    }

    @Test
    public void chatAndServiceRepliesAreCountedOnTheirItems() throws Exception {
        start(false);
        other.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"大家好\"}", OTHER);
        // The badge of the chat item turns visible and counts one unread message.
        OtherTerminal.idleUntil(() -> bottomItem("即时交流").findViewById(R.id.tv_count).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) bottomItem("即时交流").findViewById(R.id.tv_count)).getText().toString());
        other.publish("svs/nodes/" + SEAT, "会务服务台", "6", MsgType.MSG_SERVICE, "{\"type\":\"reply\",\"strContent\":\"马上送到\"}", "127.0.0.4");
        OtherTerminal.idleUntil(() -> bottomItem("呼叫服务").findViewById(R.id.tv_count).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) bottomItem("呼叫服务").findViewById(R.id.tv_count)).getText().toString());
        // The stored unread count for the service reply matches the badge.
        assertEquals(1, new DBDaoImpl(app).getTotalUnReadCount("2", "1", MsgType.MSG_SERVICE));
    }

    @Test
    public void terminalConfigAndNetworkAssessScansAreAnswered() throws Exception {
        start(false);
        String mac = LogUtils.getMacAddress(app);
        hear("server_rep", "{\"action\":\"auth_rep\"}"); // acknowledged and dropped: the scan below is still answered
        other.publish("svs/all", "server", "0", MsgType.MSG_TERMINAL_CONFIG, "{\"action\":\"start\",\"type\":\"scan\"}", "127.0.0.1");
        heard("\"type\":\"scan\"");
        String[] m = other.next(MsgType.MSG_TERMINAL_CONFIG);
        // Steps past the scan itself and other terminal-config traffic to the screen's reply,
        // recognised by its second field.
        while (!"xxxx".equals(m[1])) {
            m = other.next(MsgType.MSG_TERMINAL_CONFIG);
        }
        // optString with a null default makes a missing mac show as "null" in the compared text.
        assertEquals("reply scan " + mac, new JSONObject(m[4]).getString("action") + " " + new JSONObject(m[4]).getString("type")
                + " " + new JSONObject(m[4]).optString("mac", null));

        other.publish("svs/all", "server", "0", MsgType.MSG_NETWORK_ASSESS, "{\"action\":\"start\",\"type\":\"scan\"}", "127.0.0.1");
        heard(MsgType.MSG_NETWORK_ASSESS);
        JSONObject reply = new JSONObject(sent(MsgType.MSG_NETWORK_ASSESS)[4]);
        // client_id is the seat's tid, 2.
        assertEquals("reply scan 2", reply.getString("action") + " " + reply.getString("type") + " " + reply.getString("client_id"));
        other.publish("svs/all", "server", "0", MsgType.MSG_NETWORK_ASSESS, "{\"action\":\"start\",\"type\":\"assess\",\"reach_rate\":2048.5}", "127.0.0.1");
        Intent download = opened();
        // An assess carrying reach_rate opens DownloadActivity with that rate as a float extra.
        assertEquals(DownloadActivity.class.getName() + " 2048.5", className(download) + " " + download.getFloatExtra("reach_rate", 0));

        other.publish("svs/all", "server", "0", MsgType.MSG_TERMINAL_CONFIG, "{\"action\":\"start\",\"type\":\"unbind\",\"mac\":\"aa:bb:cc:00:00:09\"}", "127.0.0.1");
        // An unbind for a different mac is received but leaves the screen running.
        heard("aa:bb:cc:00:00:09");
        assertFalse(screen.isFinishing());
        other.publish("svs/all", "server", "0", MsgType.MSG_TERMINAL_CONFIG, "{\"action\":\"start\",\"type\":\"unbind\",\"mac\":\"" + mac + "\"}", "127.0.0.1");
        // An unbind for this device's own mac sends it to SplashActivity with openrecyclerview
        // set, clears CLIENT_IP to null and finishes the screen.
        Intent splash = opened();
        assertEquals(SplashActivity.class.getName() + " true", className(splash) + " " + splash.getBooleanExtra("openrecyclerview", false));
        assertNull(Config.CLIENT_IP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recorderQuittingTurnsTheRecordItemBack() throws Exception {
        start(true);
        // The host starts with the record item showing its stop label.
        assertNotNull(bottomItem("停止录音"));
        // The recorder's quit action, spelled "quite" as the screen expects, turns the item back
        // to its start label, shows a toast and leaves rl_record visible.
        other.publish("svs/all", "录音终端", "8", MsgType.MSG_RECORD, "{\"action\":\"quite\"}", "127.0.0.9");
        OtherTerminal.idleUntil(() -> bottomItem("开始录音") != null);
        assertNotNull(bottomItem("开始录音"));
        assertEquals("录音终端退出，已停止录制", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_record).getVisibility());
    }

    @Test
    public void backAsksBeforeLeavingOnlyWhenNothingRuns() throws Exception {
        Config.meetingSignStatus = "01";
        start(true);
        // Each press hits the first condition still set, so clearing one flag at a time shows the
        // order of the checks: sign-in running, screen share, meeting pause, vote, and only then
        // the exit dialog.
        back();
        assertEquals("签到进行中,请稍后再试.....", ShadowToast.getTextOfLatestToast());
        Config.meetingSignStatus = "02";
        Config.isPushScreen = Config.isMeetingStatus = Config.vote_statu = 1;
        back();
        assertEquals("同屏共享中.....", ShadowToast.getTextOfLatestToast());
        Config.isPushScreen = 0;
        back();
        assertEquals("会议暂停中.....", ShadowToast.getTextOfLatestToast());
        Config.isMeetingStatus = 0;
        back();
        assertEquals("请等待投票结束.....", ShadowToast.getTextOfLatestToast());
        Config.vote_statu = 0;
        back();
        DialogFragment ask = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showExitView");
        assertEquals("确定退出系统？", ((TextView) ask.getView().findViewById(R.id.tv_tips_message)).getText().toString());
        // Cancel closes the dialog and the screen keeps running.
        ask.getView().findViewById(R.id.btn_tips_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("showExitView"));
        assertFalse(screen.isFinishing());
        back();
        ask = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showExitView");
        // OK in a second dialog finishes the screen.
        ask.getView().findViewById(R.id.btn_tips_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The back key, pressed and let go. */
    private void back() {
        // A full press, down then up, is sent through dispatchKeyEvent.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs what the key posted, so a shown dialog fragment can be found by its tag right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

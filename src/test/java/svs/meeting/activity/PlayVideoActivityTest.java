/*
 * Drives PlayVideoActivity in sync mode from both sides. A MockWebServer answers every request
 * with the device rows held in devices, and an OtherTerminal stands in for the other party: it
 * reads what this terminal publishes and publishes to it. setUp points Config at the server and
 * resets the request manager and meeting state, so a test that changes Config.playType or the
 * device rows does not leak into the next. Each test first sets who this terminal is through as,
 * then builds the activity and calls settle before reading messages.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import svs.meeting.app.MainActivitySec;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.player.MyPlayer;
import svs.meeting.service.FloatPointService;
import svs.meeting.util.RequestManager;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * A meeting video played in sync: the host plays it (as the video list opens it) and the attendee
 * 张华 (seat 2, 127.0.0.1) follows (as MainActivity opens it on MSG_VIDEO_THROW START).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {
    private static final String URL = "http://127.0.0.1:8888/upload/video/meeting.mp4";
    private MockWebServer server;
    /** The meeting_devices rows do_query answers. */
    private volatile String devices = "{\"success\":true,\"rows\":[{\"tid\":\"1\",\"ip_addr\":\"127.0.0.2\"},"
            + "{\"tid\":\"2\",\"ip_addr\":\"127.0.0.1\"}]}";

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Every request, whatever its path, gets the current devices body. The field is volatile
        // because a test replaces it on the test thread while the server thread reads it.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(devices);
            }
        });
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.meetingId = 1;
        // The test that presses Back on a forced video relies on shareOpen "02".
        Config.meetingInfo = new JSONObject().put("id", 1).put("shareOpen", "02");
        Config.playType = "04";
        Config.PID = "";
        MainActivitySec.instance = null; // this terminal's meeting screen is MainActivity
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Lets the main looper run for a second (replies go out from it). */
    private static void settle() throws InterruptedException {
        // Uses wall-clock time, so settle always idles the main looper for about one second,
        // however soon messages go out.
        long end = System.currentTimeMillis() + 1000;
        OtherTerminal.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static void as(String tid, String name, String devType, String ip) throws Exception {
        // Sets the local address and the client row together. Callers differ in tid, display name
        // and dev_type, while isleader is always "00".
        Config.CLIENT_IP = ip;
        Config.clientInfo = new JSONObject().put("tid", tid).put("display_name", name).put("dev_type", devType).put("isleader", "00");
    }

    @Test
    public void hostPlaysTheVideoForEveryoneAndEndsIt() throws Exception {
        as("1", "主持人", "01", "127.0.0.2");
        try (OtherTerminal attendee = new OtherTerminal()) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                    .putExtra("playUrl", URL).putExtra("flag", 1).putExtra("userLabel", "会议回顾.mp4").putExtra("controller", true)
                    .putExtra("playType", "04").putExtra("isPlayer", true).putExtra("filePath", "upload/video/meeting.mp4");
            ActivityController<PlayVideoActivity> shown = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
            PlayVideoActivity player = shown.get();
            settle();
            // Published messages come back as fields: [0] is the topic and [4] the JSON body.
            String[] start = attendee.next(MsgType.MSG_VIDEO_THROW);
            assertNotNull(start);
            assertEquals("svs/nodes/127.0.0.1", start[0]);
            JSONObject json = new JSONObject(start[4]);
            assertEquals("START upload/video/meeting.mp4 04", json.getString("action") + " " + json.getString("filePath") + " " + json.getString("playType"));

            // the attendee's player is ready: the host tells it where the video is
            attendee.publish("svs/all", "张华", "2", MsgType.MSG_VIDEO_THROW, "{\"action\":\"START_CONN\",\"filePath\":\"upload/video/meeting.mp4\"}", "127.0.0.1");
            settle();
            String[] position = attendee.next(MsgType.MSG_VIDEO_THROW);
            // Skips video messages until one carries original_action, the answer to START_CONN,
            // which must hold a position.
            while (position != null && !position[4].contains("original_action")) {
                position = attendee.next(MsgType.MSG_VIDEO_THROW);
            }
            assertNotNull(position);
            assertTrue(position[4], new JSONObject(position[4]).has("position"));

            // the player is closed while the video goes on: its bubble opens it again, still the player
            ShadowSettings.setCanDrawOverlays(true);
            shown.pause().stop().destroy();
            Robolectric.buildService(FloatPointService.class, shadowOf(player).getNextStartedService()).create().startCommand(0, 1);
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
            // The bubble is the last view added to the window manager. A down and an up at the
            // same point, 50 ms apart, make a tap.
            View bubble = views.get(views.size() - 1);
            long t = SystemClock.uptimeMillis();
            bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The reopened screen is again the player, not a viewer.
            assertTrue(reopen.getBooleanExtra("isPlayer", false));
            player = Robolectric.buildActivity(PlayVideoActivity.class, reopen).setup().get();

            // On the host, Back opens a popup whose finish button ends the video. FORCESTOP then
            // goes to the attendee's node topic, the player finishes and isVideoThrow returns to
            // 0.
            player.onBackPressed();
            View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            pop.findViewById(R.id.tv_finish).performClick();
            settle();
            String[] stop = attendee.next(MsgType.MSG_VIDEO_THROW);
            assertNotNull(stop);
            assertEquals("svs/nodes/127.0.0.1 FORCESTOP", stop[0] + " " + new JSONObject(stop[4]).getString("action"));
            assertTrue(player.isFinishing());
            assertEquals(0, Config.isVideoThrow);
        }
    }

    @Test
    public void attendeeFollowsTheHostsPlayer() throws Exception {
        as("2", "张华", "02", "127.0.0.1");
        try (OtherTerminal host = new OtherTerminal()) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                    .putExtra("playUrl", URL).putExtra("flag", 1).putExtra("userLabel", "会议回顾.mp4");
            PlayVideoActivity viewer = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
            settle();
            // Opening the viewer broadcasts START_CONN on svs/all and sets isVideoThrow to 1.
            String[] conn = host.next(MsgType.MSG_VIDEO_THROW);
            assertNotNull(conn);
            assertEquals("svs/all START_CONN", conn[0] + " " + new JSONObject(conn[4]).getString("action"));
            assertEquals(1, Config.isVideoThrow);
            // the video gets ready again: telling the host waits off the main thread
            ((MyPlayer) viewer.findViewById(R.id.video)).startPlayLogic();
            // Idling the main looper after startPlayLogic must take under half a second, and the
            // message to the host must still arrive afterwards.
            long ready = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.nanoTime() - ready < 500_000_000L);
            assertNotNull(host.next(MsgType.MSG_VIDEO_THROW));

            host.publish("svs/nodes/127.0.0.1", "主持人", "1", MsgType.MSG_VIDEO_THROW, "{\"action\":\"STATUS_CHANGE\",\"detail\":\"PAUSE\"}", "127.0.0.2");
            OtherTerminal.idleUntil(() -> !GSYVideoManager.instance().getPlayer().isPlaying());
            assertFalse(GSYVideoManager.instance().getPlayer().isPlaying());
            // POSITION detail is in seconds: 12 must become a player position of 12000 ms.
            host.publish("svs/nodes/127.0.0.1", "主持人", "1", MsgType.MSG_VIDEO_THROW, "{\"action\":\"POSITION\",\"detail\":12}", "127.0.0.2");
            OtherTerminal.idleUntil(() -> GSYVideoManager.instance().getCurrentPosition() == 12000);
            assertEquals(12000, GSYVideoManager.instance().getCurrentPosition());
            viewer.onBackPressed(); // shareOpen "02": the host forces the video, Back does not leave it
            assertFalse(viewer.isFinishing());
            // Only the host's FORCESTOP closes the viewer and resets isVideoThrow to 0.
            host.publish("svs/nodes/127.0.0.1", "主持人", "1", MsgType.MSG_VIDEO_THROW, "{\"action\":\"FORCESTOP\",\"detail\":\"\"}", "127.0.0.2");
            OtherTerminal.idleUntil(viewer::isFinishing);
            assertTrue(viewer.isFinishing());
            assertEquals(0, Config.isVideoThrow);

            // a video the tablet plays for itself (本机播放): Back asks, 确定 leaves it
            Config.playType = "10";
            ActivityController<PlayVideoActivity> own = Robolectric.buildActivity(PlayVideoActivity.class,
                    new Intent(intent).putExtra("isPlayer", true)).setup();
            own.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            View tips = ((TipsDialogFragment) own.get().getSupportFragmentManager().findFragmentByTag("exitLive")).getView();
            assertEquals("确定退出吗？", ((TextView) tips.findViewById(R.id.tv_tips_message)).getText().toString());
            tips.findViewById(R.id.btn_tips_ok).performClick();
            assertTrue(own.get().isFinishing());
            own.pause().stop().destroy();
            assertEquals(0, Config.isVideoThrow);
        }
    }

    @Test
    public void twoCommandsInARowReachEachOfAHundredDevicesOnce() throws Exception {
        StringBuilder rows = new StringBuilder("{\"tid\":\"1\",\"ip_addr\":\"127.0.0.2\"}");
        for (int i = 2; i <= 101; i++) {
            rows.append(",{\"tid\":\"").append(i).append("\",\"ip_addr\":\"127.0.1.").append(i).append("\"}");
        }
        devices = "{\"success\":true,\"rows\":[" + rows + "]}";
        as("1", "主持人", "01", "127.0.0.2");
        try (OtherTerminal attendees = new OtherTerminal()) {
            PlayVideoActivity host = Robolectric.buildActivity(PlayVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    PlayVideoActivity.class).putExtra("playUrl", URL).putExtra("userLabel", "会议回顾.mp4").putExtra("controller", true)).setup().get();
            // Two commands sent back to back must each reach all 100 node topics, 200 messages in
            // all.
            host.playSend();
            host.seekSend(12000);
            settle();
            // more than 100 devices: one a tick, for each command
            List<String> got = new ArrayList<>();
            String[] m;
            // Reads until it has 200 node-topic messages or the queue runs dry, and ignores
            // broadcast topics. The set check then shows that no topic got the same action twice.
            while (got.size() < 200 && (m = attendees.next(MsgType.MSG_VIDEO_THROW)) != null) {
                if (m[0].startsWith("svs/nodes/")) {
                    got.add(m[0] + " " + new JSONObject(m[4]).getString("action"));
                }
            }
            assertEquals(200, got.size());
            assertEquals(200, new HashSet<>(got).size());
        }
    }
}

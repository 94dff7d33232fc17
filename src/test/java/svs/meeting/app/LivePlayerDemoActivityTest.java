/*
 * Opens the live player with a stream or a file URL and leaves it the two ways a user can,
 * checking what the player plays and what it starts or sends on the way out. The played() helper
 * reads Robolectric's captured log, where the player logs each URL it plays. The host case picks
 * the keep-sharing option in the exit popup and checks that the float-point service is started
 * with the same extras and that no server request is made. The viewer case leaves a file and
 * checks for a single connection release request and no service.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import svs.meeting.data.Config;
import svs.meeting.util.RequestManager;

/** The live player opened on a stream and on a file, and left as a user leaves it. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerDemoActivityTest {
    /**
     * Answers only what a case enqueues; with nothing enqueued its request count shows whether any
     * call was made.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        // The request manager is reset after WEB_URL points at this server.
        RequestManager.getInstance().resetRequestManager();
        Config.meetingInfo = new JSONObject("{\"id\":\"1\",\"shareOpen\":\"01\"}");
        // Makes overlay permission read as granted whenever the screen checks it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * setup runs create through resume. Idling the main looper then runs whatever those steps
     * posted, including starting playback.
     */
    private ActivityController<LivePlayerDemoActivity> open(Intent intent) {
        ActivityController<LivePlayerDemoActivity> controller = Robolectric.buildActivity(LivePlayerDemoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean played(String url) {
        // Only INFO entries under the NodePlayer tag whose message is exactly "play " plus the URL
        // count.
        return ShadowLog.getLogsForTag("NodePlayer").stream().anyMatch(l -> l.type == Log.INFO && l.msg.equals("play " + url));
    }

    @Test
    public void hostLeavesAScreenShareRunningAndGetsTheFloatPoint() throws Exception {
        // dev_type "01" marks this terminal as the host.
        Config.clientInfo = new JSONObject("{\"dev_type\":\"01\",\"isleader\":\"00\",\"tid\":\"1\",\"display_name\":\"主持人\"}");
        String stream = "rtmp://127.0.0.1/live/screen_push";
        // flag 1 and userLabel are expected back unchanged on the service intent below.
        Intent intent = new Intent().putExtra("playUrl", stream).putExtra("flag", 1).putExtra("userLabel", "张华");
        ActivityController<LivePlayerDemoActivity> controller = open(intent);
        LivePlayerDemoActivity activity = controller.get();

        TextView tvExit = activity.findViewById(R.id.tv_exit);
        // The exit button shows the label passed in.
        assertEquals("张华", tvExit.getText().toString());
        assertTrue(played(stream));

        // For the host, leaving first asks in a popup whether to end the share.
        tvExit.performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // Choosing not to end it still finishes the screen.
        pop.getContentView().findViewById(R.id.tv_not_finish).performClick();
        assertTrue(activity.isFinishing());
        // The rest of the lifecycle is run before the started service is read.
        controller.pause().stop().destroy();

        Intent floatPoint = shadowOf(activity).getNextStartedService();
        assertEquals("svs.meeting.service.FloatPointService", floatPoint.getComponent().getClassName());
        assertEquals(stream, floatPoint.getStringExtra("playUrl"));
        assertEquals(1, floatPoint.getIntExtra("flag", 0));
        assertEquals("张华", floatPoint.getStringExtra("userLabel"));
        // Leaving a stream this way makes no HTTP call.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void viewerLeavesAFileAndGivesBackItsConnection() throws Exception {
        Config.clientInfo = new JSONObject("{\"dev_type\":\"02\",\"isleader\":\"00\",\"tid\":\"2\",\"display_name\":\"张华\"}");
        // One answer is queued for the single request the viewer is expected to send.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"connections\":0}"));
        // A file under WEB_URL, not an rtmp stream, so the connection handling below applies.
        String file = Config.WEB_URL + "/upload/video/meeting.mp4";
        ActivityController<LivePlayerDemoActivity> controller = open(new Intent().putExtra("playUrl", file).putExtra("userLabel", "meeting.mp4"));
        LivePlayerDemoActivity activity = controller.get();
        assertTrue(played(file));

        // For a viewer, the exit button finishes the screen at once, with no popup.
        activity.findViewById(R.id.tv_exit).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // The request may be sent off the main thread, so the case waits up to 5 s for it.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/video_conn_handle", request.getPath());
        // The body is decoded and compared whole, so it must hold only action=02.
        assertEquals("action=02", URLDecoder.decode(request.getBody().readUtf8(), "UTF-8"));
        // A viewer leaving a file starts no float-point service.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}

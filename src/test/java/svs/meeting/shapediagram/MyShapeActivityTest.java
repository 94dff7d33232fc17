/*
 * Tests MyShapeActivity against a mock server and an OtherTerminal that publishes messages on its
 * behalf. The first test shows that a terminal-config message with no type does not stop a later
 * message of type bind from triggering a reload. The second traces how a seat's position on a
 * background image becomes the margins of its view.
 */
package svs.meeting.shapediagram;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.util.RequestManager;

@RunWith(RobolectricTestRunner.class)
public class MyShapeActivityTest {

    @Test
    public void seatMapStillReloadsAfterAConfigMessageWithoutType() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two empty answers are queued, one for the load on start and one for the reload.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"rows\":[]}"));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"rows\":[]}"));
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.CLIENT_IP = "127.0.0.2";
        try (OtherTerminal other = new OtherTerminal()) {
            ActivityController<MyShapeActivity> screen = Robolectric.buildActivity(MyShapeActivity.class).setup();
            // Waits for the load made on start before anything is published, so the second request
            // can only come from a message.
            OtherTerminal.idleUntil(() -> server.getRequestCount() == 1);
            // This message carries no type field, and the test expects it not to break the
            // handling of the bind message that follows.
            other.publish("svs/all", "server", "0", MsgType.MSG_TERMINAL_CONFIG, "{\"action\":\"start\"}", "127.0.0.1");
            other.publish("svs/all", "server", "0", MsgType.MSG_TERMINAL_CONFIG, "{\"action\":\"start\",\"type\":\"bind\"}", "127.0.0.1");
            OtherTerminal.idleUntil(() -> server.getRequestCount() == 2);
            assertEquals(2, server.getRequestCount());
            screen.destroy();
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void seatsFollowABackgroundFittedByWidth() {
        // Points at a local port where no mock server runs, because this test reads only layout
        // params and never an answer.
        Config.WEB_URL = "http://127.0.0.1:8888";
        RequestManager.getInstance().resetRequestManager();
        ActivityController<MyShapeActivity> screen = Robolectric.buildActivity(MyShapeActivity.class).setup();
        screen.get().image_view_main.layout(0, 0, 1000, 600);
        // an 800x400 background fills the width at 1.25 and sits 50 px down
        View seat = screen.get().add(800, 400, 200, 100, "2", "pad");
        screen.destroy();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) seat.getLayoutParams();
        // The seat's x of 200 times 1.25 gives 250, and its y of 100 times 1.25 plus the 50 px
        // offset gives 175.
        assertEquals(250, lp.leftMargin);
        assertEquals(175, lp.topMargin);
    }
}

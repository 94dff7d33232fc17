/*
 * Runs the network speed screen against a local HTTP server that serves the test file for Range
 * requests, with a second terminal on the broker collecting the reports. The first case checks
 * that a finished download is judged against the required rate: the pass label, a full progress
 * bar and the average speed on screen, then an assess report on svs/all marked as complete. The
 * second case cuts the first transfer short and pauses and resumes the screen. It checks that the
 * retry asks for the bytes still missing and that the final average covers only the resumed run.
 * Each case points the static Config at the server before building the activity.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Test
    public void speedTestDownloadsJudgesAndReports() throws Exception {
        // The screen reads these static Config values as it is set up, so they are assigned before
        // buildActivity. tid "2" is the value the report must carry as client_id.
        Config.CLIENT_IP = "127.0.0.1";
        Config.meetingInfo = new JSONObject().put("name", "季度工作例会").put("logo", "upload/logo.png");
        Config.clientInfo = new JSONObject().put("tid", "2").put("display_name", "张华");
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path, such as the logo request, gets a 404, so only the test file is
                // served.
                if (!"/download_test_files".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                // 256 KB: done within the first second, before any per-second sample.
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(new byte[256 * 1024]));
            }
        });
        server.start();
        String url = server.url("/").toString();
        // server.url("/") ends in a slash, which is cut off so WEB_URL holds no trailing slash.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        // The second terminal is closed by try-with-resources; the server is shut down separately
        // in finally.
        try (OtherTerminal assessor = new OtherTerminal()) {
            // A required rate of 100000 is set so high that the measured rate stays below it and
            // the run must be judged failing.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("reach_rate", 100000f);
            DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();

            RecordedRequest get;
            // Requests for other paths, such as the logo, are skipped until the test file is asked
            // for. takeRequest gives null after 10 s, which ends the loop and fails the
            // assertNotNull below.
            do {
                get = server.takeRequest(10, TimeUnit.SECONDS);
            } while (get != null && !"/download_test_files".equals(get.getPath()));
            assertNotNull(get);
            // A fresh run asks from byte 0 with an open end.
            assertEquals("bytes=0-", get.getHeader("RANGE"));
            TextView pass = screen.findViewById(R.id.tv_pass);
            // The pass label only becomes visible once the run is judged, so the asserts below
            // wait for it.
            OtherTerminal.idleUntil(() -> pass.getVisibility() == View.VISIBLE);
            assertEquals("不达标", pass.getText().toString());
            assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
            assertTrue(((TextView) screen.findViewById(R.id.tv_speed)).getText().toString().contains("平均速度"));

            JSONObject report;
            // Reports can arrive before the run is over, so messages of this type are read until
            // one marks the run complete. A null from next fails at once, not after a hang.
            do {
                String[] m = assessor.next(MsgType.MSG_NETWORK_ASSESS);
                assertNotNull(m);
                assertEquals("svs/all", m[0]);
                report = new JSONObject(m[4]);
            } while (!report.getBoolean("is_complete:"));
            assertEquals("assess", report.getString("type"));
            assertEquals("2", report.getString("client_id"));
            assertFalse(report.getBoolean("is_pass"));
            // The average must be above 0 and still under the required 100000, which matches
            // is_pass being false.
            assertTrue(report.getDouble("avg_rate") > 0 && report.getDouble("avg_rate") < 100000);
        } finally {
            server.shutdown();
        }
    }

    /**
     * Two transfers are scripted: the first is cut off part way, and the second serves the rest.
     */
    @Test
    public void leavingAndComingBackGoesOnWithTheRunOrResumesAStoppedOne() throws Exception {
        Config.CLIENT_IP = "127.0.0.1";
        // no logo: the test file is the only request
        Config.meetingInfo = new JSONObject().put("name", "季度工作例会");
        Config.clientInfo = new JSONObject().put("tid", "2").put("display_name", "张华");
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/download_test_files".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                // Only the first request asks from byte 0; any later Range gets the tail instead.
                if ("bytes=0-".equals(request.getHeader("RANGE"))) {
                    // 900 KB of 1 MB, then the connection drops
                    return new MockResponse().setResponseCode(206).setBody(new Buffer().write(new byte[900 * 1024]))
                            .setHeader("Content-Length", 1024 * 1024).throttleBody(128 * 1024, 100, TimeUnit.MILLISECONDS)
                            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
                }
                // the last 124 KB, at 160 KB/s
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(new byte[124 * 1024]))
                        .throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        try (OtherTerminal assessor = new OtherTerminal()) {
            ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
            // The first request must start from byte 0.
            assertEquals("bytes=0-", server.takeRequest(10, TimeUnit.SECONDS).getHeader("RANGE"));
            RecordedRequest again;
            // The screen is paused and resumed until a second request arrives, waiting up to 500
            // ms after each cycle.
            do {
                screen.pause().resume();
            } while ((again = server.takeRequest(500, TimeUnit.MILLISECONDS)) == null);
            // The retry must start where the data stopped: 900 × 1024 = 921600.
            assertEquals("bytes=" + 900 * 1024 + "-", again.getHeader("RANGE"));
            TextView pass = screen.get().findViewById(R.id.tv_pass);
            OtherTerminal.idleUntil(() -> pass.getVisibility() == View.VISIBLE);

            JSONObject report;
            do {
                String[] m = assessor.next(MsgType.MSG_NETWORK_ASSESS);
                assertNotNull(m);
                report = new JSONObject(m[4]);
            } while (!report.getBoolean("is_complete:"));
            // this run's 124 KB in about 0.8 s, not the 1 MB of both runs
            assertTrue(report.getDouble("avg_rate") < 0.5);
            // The screen is taken through the rest of its lifecycle before the server shuts down.
            screen.pause().stop().destroy();
        } finally {
            server.shutdown();
        }
    }
}

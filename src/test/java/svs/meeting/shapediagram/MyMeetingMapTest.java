/*
 * Checks the meeting seat map against a mock HTTP server and a recording canvas. The first test
 * starts the MyMeetingMap screen, which fetches a layout and the meeting's dots, and redraws its
 * MeetingMapView into a Canvas subclass. That canvas turns each round rect, bitmap and text call
 * into a list entry, so the whole draw order can be compared as one string. The second test gives
 * a circle layout straight to a MeetingMapView and checks that the desk's corner radii equal half
 * its scaled width.
 */
package svs.meeting.shapediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.RequestManager;

@RunWith(RobolectricTestRunner.class)
public class MyMeetingMapTest {

    @Test
    public void seatMapDrawsTheDeskAndTheMeetingsDots() throws Exception {
        MockWebServer server = new MockWebServer();
        // Answers by request body rather than by arrival order. Any form naming meeting_dots gets
        // three dots on a 1200x800 image, and every other request gets the layout row.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = request.getBody().readUtf8();
                if (body.contains("meeting_dots")) {
                    return new MockResponse().setBody("{\"success\":true,\"rows\":["
                            + "{\"dot_id\":1,\"x\":560,\"y\":180,\"img_width\":1200,\"img_height\":800,\"display_name\":\"主持人\",\"terminal_type\":null},"
                            + "{\"dot_id\":2,\"x\":380,\"y\":320,\"img_width\":1200,\"img_height\":800,\"display_name\":\"张华\",\"terminal_type\":\"02\"},"
                            + "{\"dot_id\":3,\"x\":820,\"y\":460,\"img_width\":1200,\"img_height\":800,\"display_name\":null,\"terminal_type\":null}]}");
                }
                // layout_info is a JSON string nested inside the row rather than an object, so the
                // inner layout is wrapped with JSONObject.quote.
                return new MockResponse().setBody("{\"success\":true,\"rows\":[{\"id\":1,\"layout_info\":"
                        + JSONObject.quote("{\"canvasWidth\":1200,\"canvasHeight\":800,\"deskType\":\"rect\","
                        + "\"desk_list\":[{\"x\":350,\"y\":250,\"width\":500,\"height\":300}]}") + "}]}");
            }
        });
        server.start();
        String url = server.url("/").toString();
        // Strips the trailing slash from the server URL to make WEB_URL, and the request manager
        // is reset only after WEB_URL points at this server.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.meetingId = 1;
        Config.meetingInfo = new JSONObject().put("flatTheme", "blue");
        try {
            MyMeetingMap screen = Robolectric.buildActivity(MyMeetingMap.class).setup().get();
            MeetingMapView map = screen.findViewById(R.id.my_view);
            List<String> drawn = new ArrayList<>();
            // Only these three draw calls are recorded, as desk, dot and the label text, so any
            // other drawing the view does is left out of the comparison.
            Canvas canvas = new Canvas() {
                @Override
                public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                    drawn.add("desk");
                }

                @Override
                public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    drawn.add("dot");
                }

                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.add(text);
                }
            };
            // The requests finish asynchronously, so the view is redrawn into an emptied list
            // until seven calls appear: one desk, then a bitmap and a label for each of the three
            // dots.
            OtherTerminal.idleUntil(() -> {
                drawn.clear();
                map.draw(canvas);
                return drawn.size() == 7;
            });
            assertEquals(2, server.getRequestCount());
            assertTrue(map.getWidth() > 0);
            // The third dot has a null display_name, and the test expects it to draw an empty
            // label, which is the last entry.
            assertEquals("[desk, dot, 主持人, dot, 张华, dot, ]", drawn.toString());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void circleDeskIsDrawnRound() throws Exception {
        MeetingMapView map = new MeetingMapView(RuntimeEnvironment.getApplication());
        map.setData(new JSONObject("{\"canvasWidth\":1200,\"canvasHeight\":800,\"deskType\":\"circle\","
                + "\"desk_list\":[{\"x\":400,\"y\":200,\"width\":400,\"height\":400}]}"));
        // The view is only measured, never laid out, at 600x400, which is half of the 1200x800
        // canvas on both axes.
        map.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        List<Float> corners = new ArrayList<>();
        map.draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                // The 400-wide desk scales to 200, so half its width is 100. Radii of 100 on both
                // axes turn the rounded rect into a circle.
                corners.add(rect.width() / 2);
                corners.add(rx);
                corners.add(ry);
            }
        });
        assertEquals("[100.0, 100.0, 100.0]", corners.toString());
    }
}

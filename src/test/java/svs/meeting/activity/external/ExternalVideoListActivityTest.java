/*
 * Runs the external source list and its full-screen viewer against two things: a MockWebServer
 * that answers every request with VIDEOS, and a LoopbackEncoder whose requests record, per
 * connection, the frame numbers asked for. setUp points the meeting at the server and builds the
 * list. tiles waits for the list request and both tiles. The tests then check the requested frame
 * numbers, switch the encoder to split, stall or hang-up behaviour, or double-tap a tile. A double
 * tap opens VideoExternalVideo2Activity, whose stream is decoded by a ShadowMediaCodec decoder
 * that records each frame. tearDown destroys the viewer only if it was opened, then closes the
 * encoder and the server.
 */
package svs.meeting.activity.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static svs.meeting.activity.external.LoopbackEncoder.surfaces;
import static svs.meeting.activity.external.LoopbackEncoder.until;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.app.R;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.widgets.ExternalVideo;

/** The source list: live JPEG tiles, and a double tap opening the full-screen H.264 viewer. */
@RunWith(RobolectricTestRunner.class)
public class ExternalVideoListActivityTest {

    static final String VIDEOS = "{\"success\":true,\"rows\":["
            + "{\"id\":1,\"name\":\"摄像机 1\",\"ip_addr\":\"127.0.0.1\",\"matrix_id\":\"1\",\"status\":\"0\"},"
            + "{\"id\":2,\"name\":\"摄像机 2\",\"ip_addr\":\"127.0.0.1\",\"matrix_id\":\"2\",\"status\":\"0\"}]}";

    private MockWebServer server;
    private LoopbackEncoder encoder;
    private ActivityController<ExternalVideoListActivity> list;
    private ActivityController<VideoExternalVideo2Activity> viewer;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the same list, whatever its body.
                return new MockResponse().setBody(VIDEOS);
            }
        });
        server.start();
        encoder = new LoopbackEncoder();
        String url = server.url("/").toString();
        // The server URL without its trailing slash, as the meeting's web address.
        LoopbackEncoder.meeting("01", url.substring(0, url.length() - 1));
        // setup runs the activity through resume, so the list request goes out at once.
        list = Robolectric.buildActivity(ExternalVideoListActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // Only the double-tap test opens the viewer.
        if (viewer != null) {
            viewer.destroy();
        }
        surfaces(list.get().getWindow().getDecorView(), false);
        encoder.close();
        server.shutdown();
    }

    private RecyclerView tiles() throws Exception {
        // Waits up to 10 s for the list request; a null result fails the next line, and the body
        // must name the videos query.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(request.getBody().readUtf8().contains("videos"));
        RecyclerView rv = list.get().findViewById(R.id.rv_data);
        // until returns whether the condition held in time, so a timeout fails the assertion.
        assertTrue(until(() -> rv.getChildCount() == 2));
        return rv;
    }

    @Test
    public void showsATilePerSourceWithLiveFrames() throws Exception {
        RecyclerView rv = tiles();
        assertEquals("摄像机 1", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("摄像机 2", ((TextView) rv.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        // each tile asks for the next frame with the number of the last one it read whole
        assertTrue(until(() -> encoder.requests.size() == 2
                && encoder.requests.stream().allMatch(asked -> asked.size() >= 4)));
        for (List<Integer> asked : encoder.requests) {
            // Copied first because the reading thread may still be adding numbers; tile frames are
            // numbered from 0.
            assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(asked).subList(0, 4));
        }
    }

    @Test
    public void framesStayWholeWhenTheBoxSendsThemInPiecesOrStalls() throws Exception {
        tiles();
        // Both modes are switched on only after the tiles are already streaming.
        encoder.splitHeaders = true;
        encoder.stallOnce = true;

        // the tile whose frame stalled past the read timeout connects again and starts over
        assertTrue(until(() -> encoder.requests.size() == 3 && encoder.requests.get(2).size() >= 4));
        // The third connection is the one made after the stall, and its numbering starts again at
        // 0.
        assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(encoder.requests.get(2)).subList(0, 4));
    }

    @Test
    public void tilesStopWhenTheBoxHangsUp() throws Exception {
        RecyclerView rv = tiles();
        assertTrue(until(() -> encoder.requests.size() == 2
                && encoder.requests.stream().allMatch(asked -> asked.size() >= 2)));

        // one connection is reset and cannot be made again, the other reaches end of stream
        encoder.hangUp();
        ExternalVideo first = rv.getChildAt(0).findViewById(R.id.ev_video);
        ExternalVideo second = rv.getChildAt(1).findViewById(R.id.ev_video);
        // Both tiles must stop, whether their connection was reset or reached end of stream.
        assertTrue(until(() -> first.getState().equals("TERMINATED") && second.getState().equals("TERMINATED")));
    }

    @Test
    public void doubleTapOpensTheViewerWhichParsesTheStream() throws Exception {
        ExternalVideo tile = tiles().getChildAt(1).findViewById(R.id.ev_video);
        long t = SystemClock.uptimeMillis();
        // Two ACTION_DOWN events at the same point, 100 ms apart, make the double tap; no
        // ACTION_UP is sent.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));

        Intent open = shadowOf(list.get()).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(VideoExternalVideo2Activity.class.getName(), open.getComponent().getClassName());
        // The tapped tile's row bean is passed under "item", so its name is that of source 2.
        assertEquals("摄像机 2", ((ExternalViedeoBean.RowsBean) open.getSerializableExtra("item")).getName());

        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // Registered before the viewer is built so its video/avc decoder is this shadow; each
        // input buffer is copied out as one decoded frame.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            decoded.add(frame);
        }));
        viewer = Robolectric.buildActivity(VideoExternalVideo2Activity.class, open).setup();
        surfaces(viewer.get().getWindow().getDecorView(), true);

        // the pushed stream is cut into its frames by the header lengths, in order
        assertTrue(until(() -> decoded.size() >= 3));
        // The first three decoded frames must equal the first three pushed frames, byte for byte
        // and in order.
        for (int n = 1; n <= 3; n++) {
            assertArrayEquals(LoopbackEncoder.pushedFrame(n), decoded.get(n - 1));
        }
        // The exit button finishes the viewer, so tearDown's destroy closes a finishing activity.
        viewer.get().findViewById(R.id.iv_exit).performClick();
        assertTrue(viewer.get().isFinishing());
    }
}

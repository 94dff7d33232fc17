package svs.meeting.activity.external2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static svs.meeting.activity.external.LoopbackEncoder.pushedFrame;
import static svs.meeting.activity.external.LoopbackEncoder.surfaces;
import static svs.meeting.activity.external.LoopbackEncoder.until;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import svs.meeting.activity.external.LoopbackEncoder;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.ExternalViedeoBean;

/** The external2 players against an encoder box that splits its writes, and the share buttons. */
@RunWith(RobolectricTestRunner.class)
public class External2StreamTest {

    /**
     * Filled from reader threads while the test thread polls them, so the lists are copy-on-write.
     */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final List<String> restarts = new CopyOnWriteArrayList<>();
    /**
     * Sockets that box() has accepted; a reconnect is detected when this grows.
     */
    private final List<Socket> accepted = new CopyOnWriteArrayList<>();

    @Test(timeout = 60000)
    public void externalVideo2KeepsTheFramingAndStopsWithItsSurface() throws Exception {
        // The first packet is cut after 8 bytes, so its header arrives in two writes. Next comes a
        // header announcing a zero-length frame with no payload. The null then makes the box wait
        // for the client's next 8-byte request before it sends packet 3.
        byte[] first = packet(1, pushedFrame(1));
        try (ServerSocket box = box(Arrays.copyOfRange(first, 0, 8), Arrays.copyOfRange(first, 8, first.length),
                header(2, 0), null, packet(3, pushedFrame(3)))) {
            // onFrame captures frames, and initDecoder is emptied so no real decoder is needed.
            ExternalVideo2 video = new ExternalVideo2(RuntimeEnvironment.getApplication()) {
                @Override
                public void onFrame(byte[] buf, int offset, int length) {
                    frames.add(Arrays.copyOfRange(buf, offset, offset + length));
                }

                @Override
                public void initDecoder(SurfaceHolder holder) {
                }
            };
            video.setHost("127.0.0.2");
            SurfaceHolder holder = video.getHolder();
            // surfaceDestroyed runs first, before anything has started; the following
            // surfaceCreated then starts reading from the box.
            video.surfaceDestroyed(holder);
            video.surfaceCreated(holder);
            // Only frames 1 and 3 are expected, so the zero-length frame produces no onFrame.
            assertTrue(until(() -> frames.size() == 2));
            assertArrayEquals(pushedFrame(1), frames.get(0));
            assertArrayEquals(pushedFrame(3), frames.get(1));

            video.surfaceDestroyed(holder);
            // After the surface goes, the test waits until no thread whose class ends in
            // ExternalVideo2$UiThread is still alive.
            assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().endsWith("ExternalVideo2$UiThread"))));
            // A second create and destroy right after the stop must not hang or throw.
            video.surfaceCreated(holder);
            video.surfaceDestroyed(holder);
        }
    }

    @Test(timeout = 60000)
    public void frameGetThreadReadsSplitHeadersAndBigFramesAndStopsForGood() throws Exception {
        // A 150000-byte frame takes many socket reads to arrive.
        byte[] big = new byte[150000];
        Arrays.fill(big, (byte) 7);
        byte[] first = packet(1, big);
        try (ServerSocket box = box(Arrays.copyOfRange(first, 0, 8), Arrays.copyOfRange(first, 8, first.length),
                packet(2, pushedFrame(2)))) {
            FrameGetThread thread = new FrameGetThread(new IFrameGet() {
                @Override
                public void onFrameGot(byte[] frame, int len, boolean isKey) {
                    frames.add(Arrays.copyOf(frame, len));
                }

                @Override
                public void reStart(String host) {
                    restarts.add(host);
                }
            });
            thread.setHost("127.0.0.2");
            thread.start();
            assertTrue(until(() -> frames.size() == 2));
            assertArrayEquals(big, frames.get(0));
            assertArrayEquals(pushedFrame(2), frames.get(1));

            // Lets the reader block on its next read before it is stopped. The restarts list must
            // stay empty, because stopping is not treated as a lost connection.
            Thread.sleep(300);
            thread.stopThread();
            thread.join(5000);
            assertEquals(0, restarts.size());
        }
    }

    @Test(timeout = 20000)
    public void h264ParserWaitsForAWholeFirstHeaderAndEndsOnAFailedRead() throws Exception {
        // Byte 3 set to 1 makes the payload start with the 0,0,0,1 start code.
        byte[] payload = new byte[300];
        payload[3] = 1;
        // One whole packet is followed by a header that announces 300 bytes which never come.
        byte[] stream = concat(packet(1, payload), header(2, 300));
        // Each read returns at most 5 bytes, so even the first 16-byte header takes several reads.
        InputStream trickle = new ByteArrayInputStream(stream) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 5));
            }
        };
        // Expected result: the one whole frame, then one restart when the stream runs out.
        parse(trickle);
        assertEquals(1, frames.size());
        assertArrayEquals(payload, frames.get(0));
        assertEquals(1, restarts.size());

        frames.clear();
        restarts.clear();
        // 116 bytes are the 16-byte header plus 100 of the 300 payload bytes. That is delivered in
        // one read, and the next read throws, so no frame is reported, only a restart.
        byte[] part = Arrays.copyOf(stream, 116);
        parse(new InputStream() {
            private boolean given;

            @Override
            public int read() throws IOException {
                throw new IOException("closed");
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (given) {
                    throw new IOException("closed");
                }
                given = true;
                System.arraycopy(part, 0, b, off, part.length);
                return part.length;
            }
        });
        assertEquals(0, frames.size());
        assertEquals(1, restarts.size());
    }

    @Test(timeout = 60000)
    public void aNewItemReconnectsTheViewerToItsBox() throws Exception {
        // A host meeting is not needed here; this sets up an attendee whose web URL no server in
        // this test answers.
        LoopbackEncoder.meeting("02", "http://127.0.0.1:1");
        try (LoopbackEncoder encoder = new LoopbackEncoder(); ServerSocket box = box(packet(1, pushedFrame(1)))) {
            ActivityController<VideoExternalVideo2Activity> viewer = Robolectric.buildActivity(
                    VideoExternalVideo2Activity.class, item(VideoExternalVideo2Activity.class, "127.0.0.1")).setup();
            View root = viewer.get().getWindow().getDecorView();
            surfaces(root, true);
            viewer.newIntent(item(VideoExternalVideo2Activity.class, "127.0.0.2"));
            assertTrue(until(() -> accepted.size() == 1));
            surfaces(root, false);
            viewer.destroy();
        }
    }

    @Test
    public void aReboundTileKeepsOneSurfaceCallback() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"rows\":[{\"id\":1,\"name\":\"摄像机 1\","
                + "\"ip_addr\":\"127.0.0.3\",\"matrix_id\":\"1\",\"status\":\"0\"}]}"));
        server.start();
        String url = server.url("/").toString();
        LoopbackEncoder.meeting("01", url.substring(0, url.length() - 1));
        RecyclerView tiles = Robolectric.buildActivity(VideoExternalVideoListActivity.class).setup().get()
                .findViewById(R.id.rv_data);
        assertTrue(until(() -> tiles.getChildCount() == 1));
        // Two rebinds of the same tile, idling the looper after each so layout runs.
        for (int i = 0; i < 2; i++) {
            tiles.getAdapter().notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
        }
        SurfaceView video = tiles.getChildAt(0).findViewById(R.id.ev_video);
        // After three binds the surface still has one callback, so binding must not add another
        // each time.
        assertEquals(1, shadowOf(video).getFakeSurfaceHolder().getCallbacks().size());
        server.shutdown();
    }

    @Test
    public void shareButtonsTurnToStopAndBack() throws Exception {
        LoopbackEncoder.meeting("01", "http://127.0.0.1:1");
        Config.meetingInfo.put("shareMode", "02");
        // With share mode "02", both hardware screens toggle their buttons' labels on every tap.
        View hardware = open(VideoExternalVideoActivity.class, true);
        View hardware22 = open(ExternalVideo22Activity.class, true);
        for (View screen : new View[]{hardware, hardware22}) {
            assertEquals("停止投屏全部", tap(screen, R.id.btn_all));
            assertEquals("投屏全部终端", tap(screen, R.id.btn_all));
        }
        assertEquals("停止投屏大屏", tap(hardware, R.id.btn_screen));
        assertEquals("投屏大屏终端", tap(hardware, R.id.btn_screen));

        // In share mode "01", the all, screen, all sequence ends with the all button in its stop
        // state and Config.external set to "all".
        Config.meetingInfo.put("shareMode", "01");
        View soft = open(VideoExternalVideoActivity.class, true);
        tap(soft, R.id.btn_all);
        tap(soft, R.id.btn_screen);
        assertEquals("停止投屏全部", tap(soft, R.id.btn_all));
        assertEquals("all", Config.external);

        // Opened without an item, ExternalVideo22Activity hides both share buttons.
        View noItem = open(ExternalVideo22Activity.class, false);
        assertEquals(View.GONE, noItem.findViewById(R.id.btn_all).getVisibility());
        assertEquals(View.GONE, noItem.findViewById(R.id.btn_screen).getVisibility());
    }

    private void parse(InputStream stream) throws Exception {
        // Runs the parser on the test thread. The tests rely on it returning after a failed read,
        // once notifyRestart has been called.
        new H264Parser(stream, new IFrameListener() {
            @Override
            public void onFrame(byte[] frame, int len) {
                frames.add(Arrays.copyOf(frame, len));
            }

            @Override
            public void notifyRestart() {
                restarts.add("");
            }
        }).ReadOneNaluFromBuf();
    }

    private static View open(Class<? extends android.app.Activity> screen, boolean withItem) {
        Intent intent = withItem ? item(screen, "127.0.0.3") : new Intent(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get().getWindow().getDecorView();
    }

    private static Intent item(Class<? extends android.app.Activity> screen, String ip) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("item", new Gson().fromJson(
                "{\"id\":1,\"name\":\"摄像机 1\",\"ip_addr\":\"" + ip + "\",\"matrix_id\":\"1\",\"status\":\"0\"}",
                ExternalViedeoBean.RowsBean.class));
    }

    /**
     * Returns the label as it reads right after the click.
     */
    private static String tap(View screen, int id) {
        Button button = screen.findViewById(id);
        button.performClick();
        return button.getText().toString();
    }

    /**
     * An encoder box on 127.0.0.2:6278 for one connection: after the greeting and the 8-byte init it
     * writes each part 100 ms apart; a null part waits for the client's next 8-byte request.
     */
    private ServerSocket box(byte[]... parts) throws IOException {
        ServerSocket server = new ServerSocket();
        // Reuse lets the fixed port be bound again right after an earlier test closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.2", 6278));
        new Thread(() -> {
            try (Socket s = server.accept()) {
                accepted.add(s);
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                out.write("ENCODER".getBytes());
                // Reads the client's 8-byte init after sending the greeting, just as
                // LoopbackEncoder does.
                in.readFully(new byte[8]);
                for (byte[] part : parts) {
                    Thread.sleep(100);
                    if (part == null) {
                        in.readFully(new byte[8]);
                    } else {
                        out.write(part);
                    }
                }
                // Holds the connection open until the client sends a byte or closes it.
                in.read();
            } catch (IOException | InterruptedException closed) {
            }
        }).start();
        return server;
    }

    /** A header, the frame and its 4-byte tail, as modes 7 and 6 frame them. */
    private static byte[] packet(int frameNo, byte[] frame) {
        // The tail is 20 as a little-endian int.
        return concat(header(frameNo, frame.length), frame, new byte[]{20, 0, 0, 0});
    }

    private static byte[] header(int frameNo, int length) {
        // Layout: frame number, payload length, 64 and 48 as shorts, then 1, all little-endian.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(frameNo).putInt(length)
                .putShort((short) 64).putShort((short) 48).putInt(1).array();
    }

    private static byte[] concat(byte[]... parts) {
        List<Byte> all = new ArrayList<>();
        for (byte[] part : parts) {
            for (byte b : part) {
                all.add(b);
            }
        }
        byte[] bytes = new byte[all.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = all.get(i);
        }
        return bytes;
    }
}

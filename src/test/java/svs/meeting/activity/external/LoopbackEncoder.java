package svs.meeting.activity.external;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import svs.meeting.data.Config;
import svs.meeting.util.RequestManager;

/**
 * Plays the encoder box in the external video tests. The app's clients connect to port 6278, fixed
 * in their code, so this binds 127.0.0.1:6278 (no other test uses it). Strtype 8: each 12-byte
 * request is answered with a header and a JPEG; 7 and 6: header, frame {0,0,0,1,0x65,n} and a
 * 4-byte tail pushed every 20 ms. Strtype 8 can also send each header in two pieces, stall once
 * half-way through a frame, or hang up.
 */
public class LoopbackEncoder implements Closeable {

    /** Per connection, the frame numbers its strtype-8 requests carried. */
    public final List<List<Integer>> requests = new CopyOnWriteArrayList<>();
    /** Each header goes out as two 8-byte pieces 20 ms apart, as TCP may deliver it. */
    public volatile boolean splitHeaders;
    /** Of the next frame sent, half the JPEG comes, then the rest 6 s later. */
    public volatile boolean stallOnce;
    private final AtomicBoolean stalled = new AtomicBoolean();
    private volatile boolean hungUp;
    private final ServerSocket server = new ServerSocket();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final byte[][] jpegs = {jpeg(Color.RED), jpeg(Color.BLUE)};

    public LoopbackEncoder() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 6278));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    sockets.add(s);
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public static byte[] pushedFrame(int n) {
        return new byte[]{0, 0, 0, 1, 0x65, (byte) n};
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write("ENCODER".getBytes());
            byte[] init = new byte[8];
            in.readFully(init);
            List<Integer> asked = new CopyOnWriteArrayList<>();
            if (init[7] == 8) {
                requests.add(asked);
            }
            byte[] req = new byte[12];
            for (int n = 1; ; n++) {
                if (init[7] == 8) {
                    in.readFully(req);
                    asked.add(ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    if (hungUp) {
                        hangUp(s);
                        return;
                    }
                    byte[] header = le(16).putInt(n).putInt(jpegs[n % 2].length).putShort((short) 64)
                            .putShort((short) 48).putInt(1).array();
                    int half = splitHeaders ? 8 : 16;
                    out.write(header, 0, half);
                    Thread.sleep(splitHeaders ? 20 : 0);
                    out.write(header, half, 16 - half);
                    boolean stall = stallOnce && !stalled.getAndSet(true);
                    half = stall ? jpegs[n % 2].length / 2 : jpegs[n % 2].length;
                    out.write(jpegs[n % 2], 0, half);
                    Thread.sleep(stall ? 6000 : 0);
                    out.write(jpegs[n % 2], half, jpegs[n % 2].length - half);
                } else {
                    byte[] frame = pushedFrame(n);
                    out.write(le(16 + frame.length + 4).putInt(n).putInt(frame.length).putShort((short) 64)
                            .putShort((short) 48).putInt(1).put(frame).putInt(n * 20).array());
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException closed) {
        }
    }

    /**
     * Takes no more connections; at its next request the first connection is reset and the others
     * get end of stream, their requests still read.
     */
    public void hangUp() throws IOException {
        hungUp = true;
        server.close();
    }

    private void hangUp(Socket s) throws IOException {
        if (s == sockets.get(0)) {
            s.setSoLinger(true, 0);
            s.close();
            return;
        }
        s.shutdownOutput();
        while (s.getInputStream().read() != -1) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] jpeg(Color color) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** This terminal in meeting 1 ("01" host, "02" attendee), talking to the server at webUrl. */
    public static void meeting(String devType, String webUrl) throws Exception {
        Config.WEB_URL = webUrl;
        RequestManager.getInstance().resetRequestManager();
        Config.meetingInfo = new JSONObject().put("id", "1").put("shareMode", "01");
        Config.clientInfo = new JSONObject().put("dev_type", devType).put("tid", "2").put("display_name", "张三");
        Config.videoBean = null;
        Config.external = "";
    }

    /** What the platform does to every SurfaceView under root when its surface is made or goes. */
    public static void surfaces(View root, boolean created) {
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                surfaces(((ViewGroup) root).getChildAt(i), created);
            }
        }
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}

/*
 * Runs RtmpStreamingSender against a real nginx RTMP server, started once for the class.
 * ScreenRecorder feeds the sender the way RecordService2 connects them. Results are checked
 * through nginx's /stat XML page (stream name, publishing, 320x240 H264 Baseline) and through the
 * FLV file nginx records for each stream. A plain socket that answers the handshake with a wrong
 * version checks that the sender thread ends. The per-test sender and thread are set by publish()
 * and ended by stop().
 */
package net.brivora.screenrecorder.task;

import static net.brivora.screenrecorder.task.ScreenRecorderTest.START;
import static net.brivora.screenrecorder.task.ScreenRecorderTest.cat;
import static net.brivora.screenrecorder.task.ScreenRecorderTest.info;
import static net.brivora.screenrecorder.task.ScreenRecorderTest.outputFormat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.brivora.screenrecorder.rtmp.RESFlvData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen push as RecordService2 wires it (recorder tags handed to the sender) against a real
 * RTMP server: Debian's nginx with libnginx-mod-rtmp, started here on loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpStreamingSenderTest {
    /**
     * Everything nginx needs lives under this directory. It is absolute because nginx gets it as
     * its prefix.
     */
    private static final File PREFIX = new File("target/nginx-rtmp").getAbsoluteFile();
    private static Process nginx;
    private static int rtmpPort;
    private static int httpPort;
    private RtmpStreamingSender sender;
    private Thread thread;

    @BeforeClass
    public static void startNginx() throws Exception {
        // The rec folder is emptied so a recording left by an earlier run cannot satisfy the
        // chunked test.
        new File(PREFIX, "rec").mkdirs();
        for (File old : new File(PREFIX, "rec").listFiles()) {
            old.delete();
        }
        // Each port comes from binding port 0 on loopback and closing the socket again.
        rtmpPort = freePort();
        httpPort = freePort();
        String p = PREFIX.getPath();
        File conf = new File(PREFIX, "nginx.conf");
        // daemon off and master_process off keep nginx as one foreground process that destroy()
        // ends. record all writes each stream to rec/<name>.flv. The temp paths under the prefix
        // keep nginx out of system folders, and /stat serves rtmp_stat on the HTTP port.
        Files.write(conf.toPath(), ("daemon off;\nmaster_process off;\npid " + p + "/nginx.pid;\n"
                + "error_log " + p + "/error.log info;\n"
                + "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { server { listen 127.0.0.1:" + rtmpPort + ";\n"
                + "  application live { live on; record all; record_path " + p + "/rec; } } }\n"
                + "http { access_log off; client_body_temp_path " + p + "/tmp; proxy_temp_path " + p + "/tmp;\n"
                + "  fastcgi_temp_path " + p + "/tmp; uwsgi_temp_path " + p + "/tmp; scgi_temp_path " + p + "/tmp;\n"
                + "  server { listen 127.0.0.1:" + httpPort + "; location /stat { rtmp_stat all; } } }\n")
                .getBytes(StandardCharsets.UTF_8));
        // nginx's stdout and stderr go to nginx.out, which is quoted when startup fails.
        nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", p + "/", "-e", p + "/error.log", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(PREFIX, "nginx.out")).start();
        // Tries a 500 ms connect every 100 ms until the RTMP port accepts. It fails with nginx's
        // output if the process dies or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", rtmpPort), 500);
                return;
            } catch (IOException notYet) {
                if (!nginx.isAlive() || System.currentTimeMillis() > end) {
                    fail("nginx did not start: " + new String(Files.readAllBytes(new File(PREFIX, "nginx.out").toPath())));
                }
            }
        }
    }

    @AfterClass
    public static void stopNginx() throws Exception {
        if (nginx != null) {
            nginx.destroy();
            nginx.waitFor();
        }
    }

    @Test
    public void publishesTheScreenStreamToTheServer() throws Exception {
        // 0x65 is the NAL header of an H.264 IDR slice, so this publishes a one-key-frame stream.
        publish("screen_push", new byte[]{0x65, (byte) 0x88, 0x21}, new ArrayList<>());

        awaitStat(s -> s.contains("<name>screen_push</name>") && s.contains("<publishing/>")
                && s.contains("<width>320</width>") && s.contains("<height>240</height>")
                && s.contains("<codec>H264</codec>") && s.contains("<profile>Baseline</profile>"));

        stop();
        // Once the sender stops, the stream must drop off the stat page.
        awaitStat(s -> !s.contains("<name>screen_push</name>"));
    }

    @Test
    public void aTagLongerThanTheChunkSizeArrivesWhole() throws Exception {
        byte[] idr = new byte[10000]; // more than two chunks of 4096
        // Every byte is in 1..251 and never zero, so no 00 00 01 start code can form inside the
        // frame and split it.
        for (int i = 0; i < idr.length; i++) {
            idr[i] = (byte) (i % 251 + 1);
        }
        idr[0] = 0x65;
        List<RESFlvData> tags = new ArrayList<>();
        publish("chunked", idr, tags);
        awaitStat(s -> s.contains("<name>chunked</name>"));
        stop();

        // Tag 0 is the sequence header, so tag 1 is the 10000-byte frame body.
        byte[] sent = tags.get(1).byteBuffer;
        File recording = new File(PREFIX, "rec/chunked.flv");
        // nginx writes the file as it goes, so the file is polled for up to 10 s until the whole
        // tag appears as one contiguous run.
        for (long end = System.currentTimeMillis() + 10000; !contains(recording, sent); Thread.sleep(100)) {
            assertTrue("the recording lacks the " + sent.length + "-byte tag", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void aRefusedHandshakeEndsTheSender() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            sender = new RtmpStreamingSender(320, 240);
            sender.sendStart("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/screen_push");
            thread = new Thread(sender);
            thread.start();
            try (Socket client = server.accept()) {
                client.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                // C0 is one version byte and C1 is 1536 bytes; the sender must offer version 3.
                byte[] c0c1 = new byte[1537];
                in.readFully(c0c1);
                assertEquals(3, c0c1[0]);
                client.getOutputStream().write(6); // S0: a version the sender does not speak
                // The sender must close the socket; with the 5 s timeout, a sender that hangs
                // makes read throw instead.
                assertEquals("the sender went on past the refusal", -1, in.read());
            }
            // The sender thread must end within 5 s of the refusal.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    /** Starts the sender on its thread as RecordService2 does, and hands it the recorder's tags. */
    private void publish(String stream, byte[] idr, List<RESFlvData> tags) {
        sender = new RtmpStreamingSender(320, 240);
        sender.sendStart("rtmp://127.0.0.1:" + rtmpPort + "/live/" + stream);
        thread = new Thread(sender);
        thread.start();
        // Each tag is recorded first and then handed to the sender, so tags keeps the exact bytes
        // that were sent.
        ScreenRecorder recorder = new ScreenRecorder((flvData, type) -> {
            tags.add(flvData);
            sender.sendFood(flvData, type);
        }, 320, 240, 1000000, 160, null);
        // The sequence header goes out before any frame.
        recorder.sendAVCDecoderConfigurationRecord(outputFormat());
        // A start code followed by the frame, flagged as a key frame, as an encoder would give it.
        recorder.encodeToVideoTrack(ByteBuffer.wrap(cat(START, idr)),
                info(0, START.length + idr.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME));
    }

    /** RecordService2's stopPush: sendStop, quit; the sender's thread then ends. */
    private void stop() throws InterruptedException {
        // sendStop comes before quit, as in RecordService2's stopPush; join waits up to 5 s for
        // the thread.
        sender.sendStop();
        sender.quit();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    /**
     * Fetches /stat every 100 ms for up to 10 s and returns the first page the predicate accepts.
     * Otherwise it fails, quoting the last page read.
     */
    private String awaitStat(Predicate<String> condition) throws Exception {
        String stat = "";
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (InputStream in = new URL("http://127.0.0.1:" + httpPort + "/stat").openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    out.write(b);
                }
                stat = out.toString("UTF-8");
            }
            if (condition.test(stat)) {
                return stat;
            }
        }
        throw new AssertionError("stat page never matched: " + stat);
    }

    /**
     * Brute-force search for part as a contiguous run in the file. A file that does not exist yet
     * counts as not containing it.
     */
    private static boolean contains(File file, byte[] part) throws IOException {
        if (!file.exists()) {
            return false;
        }
        byte[] all = Files.readAllBytes(file.toPath());
        outer:
        for (int i = 0; i + part.length <= all.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (all[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Binds port 0 on loopback to get a port the system reports free, then releases it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}

/*
 * Starts an in-memory Moquette broker on a free port, points LocalService at it through DBUtil
 * config, and waits until the service subscribes to its own node topic before connecting a second
 * Paho client. That client publishes six-field frames joined by SEP, and queues every message on
 * svs/#, which next filters by type. The constructor must return before publish or next are used.
 * close takes down the service, then the client, then the broker.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import svs.meeting.data.Config;
import svs.meeting.service.LocalService;
import svs.meeting.util.DBUtil;

/**
 * An embedded broker with this terminal (LocalService, at Config.CLIENT_IP) connected to it, and
 * another terminal or the server (a Paho client) that publishes framed messages and records every
 * message on "svs/#".
 */
public class OtherTerminal implements AutoCloseable {
    /**
     * The Java literal is the three characters \~^, and next quotes it because ^ and \ mean
     * something in a regex.
     */
    public static final String SEP = "\\~^";

    private final Server broker = new Server();
    private final ServiceController<LocalService> service;
    private final MqttClient other;
    /**
     * Filled on Paho's callback thread and drained by next; each entry is {topic, payload decoded
     * as UTF-8}.
     */
    private final BlockingQueue<String[]> got = new LinkedBlockingQueue<>();

    public OtherTerminal() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released before the broker binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        CountDownLatch subscribed = new CountDownLatch(1);
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        // With persistence off and the WebSocket port disabled, the broker keeps sessions only in
        // memory and listens only on the TCP port.
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        // The handler counts the latch down when a client subscribes to svs/nodes/ plus
        // Config.CLIENT_IP, which is how the wait below knows LocalService is connected.
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "state";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                if (("svs/nodes/" + Config.CLIENT_IP).equals(msg.getTopicFilter())) {
                    subscribed.countDown();
                }
            }
        }));
        // LocalService reads server, port and mobile from the local config group, so these are
        // written before it is created.
        DBUtil.putConfigVariable("local", "server", "127.0.0.1");
        DBUtil.putConfigVariable("local", "port", String.valueOf(port));
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);
        service = Robolectric.buildService(LocalService.class).create();
        // the main looper runs meanwhile, with its clock, so that LocalService's retry of a failed connect runs too
        for (long end = System.currentTimeMillis() + 20000; !subscribed.await(100, TimeUnit.MILLISECONDS); ) {
            assertTrue("this terminal subscribed", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        // Client id other, with session state kept in memory.
        other = new MqttClient("tcp://127.0.0.1:" + port, "other", new MemoryPersistence());
        other.connect();
        // The filter also matches this client's own publishes, so next can return frames sent by
        // publish.
        other.subscribe("svs/#", (topic, m) -> got.add(new String[]{topic, new String(m.getPayload(), StandardCharsets.UTF_8)}));
    }

    /** Publishes name \~^ seat \~^ type \~^ json \~^ time \~^ ip on the topic. */
    public void publish(String topic, String name, String seat, String type, String json, String ip) throws Exception {
        // The time field is filled in here, for example name A, seat 3, type T and json {} give
        // A\~^3\~^T\~^{}\~^ followed by the current millis, \~^ and the ip.
        String frame = name + SEP + seat + SEP + type + SEP + json + SEP + System.currentTimeMillis() + SEP + ip;
        // QoS 0 and not retained, so a subscriber that is not yet listening never gets it.
        other.publish(topic, frame.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /** The next message of this type on any topic, as {topic, the six fields...}, or null after 10 s. */
    public String[] next(String type) throws InterruptedException {
        String[] m;
        // Each poll waits up to 10 s, so a stream of other types keeps the loop going; null comes
        // only after 10 s with no message at all.
        while ((m = got.poll(10, TimeUnit.SECONDS)) != null) {
            // Limit -1 keeps trailing empty strings, so a frame with an empty ip still splits into
            // six fields.
            String[] f = m[1].split(Pattern.quote(SEP), -1);
            if (f.length == 6 && f[2].equals(type)) {
                // Index 0 is the topic and 1 to 6 are the fields, so the type is at index 3.
                String[] r = new String[7];
                r[0] = m[0];
                System.arraycopy(f, 0, r, 1, 6);
                return r;
            }
        }
        return null;
    }

    /** Idles the main looper until cond holds (at most 15 s). */
    public static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        // 300 rounds with a 50 ms sleep give the 15 s bound; it returns without failing if cond
        // never holds.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs whatever was posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws Exception {
        // The service goes first, while the broker is still up, and the broker is stopped last.
        service.destroy();
        other.disconnect();
        other.close();
        broker.stopServer();
    }
}

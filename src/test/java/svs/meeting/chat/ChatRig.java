/*
 * Brings up two terminals of meeting 1: this one, run by LocalService inside Robolectric, and
 * another one played by a Paho client. The constructor picks a free port, starts a Moquette broker
 * on it with an interceptor that notes when this terminal subscribes to its own node topic, serves
 * the given logins rows from a MockWebServer, fills Config and DBUtil with this terminal's
 * identity and broker address, creates LocalService and idles until that subscription happens.
 * Only then does the other client connect and subscribe, queuing every message it receives in got.
 * Tests publish frames as the other terminal with publish, take this terminal's output with next,
 * and must call close at the end.
 */
package svs.meeting.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import svs.meeting.data.Config;
import svs.meeting.service.LocalService;
import svs.meeting.util.DBUtil;
import svs.meeting.util.RequestManager;

/**
 * Two terminals of meeting 1 for the chat and service-desk tests: this one (Config, LocalService
 * on an embedded broker, do_query answered with the given logins rows) and another one played by
 * a Paho client that records what reaches it ({topic, payload}) and publishes framed messages.
 */
public class ChatRig {

    /**
     * The field separator of a frame, the literal characters \~^.
     */
    public static final String SEP = "\\~^";

    private final Server broker = new Server();
    private final MockWebServer web = new MockWebServer();
    private final ServiceController<LocalService> service;
    private final MqttClient other;
    private final String otherIp;
    /**
     * Filled on Paho's callback thread; it also receives the other client's own publications to
     * svs/all, which next() skips.
     */
    public final BlockingQueue<String[]> got = new LinkedBlockingQueue<>();

    public ChatRig(String myIp, String mySeat, String myName, String otherIp, String loginRows) throws Exception {
        int port;
        // The socket is closed before the broker binds the port, so the port is known to be free
        // only at the moment it is chosen.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Counted down once when this terminal subscribes to svs/nodes/<myIp>; the constructor
        // waits on it.
        CountDownLatch subscribed = new CountDownLatch(1);
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        // Only the plain TCP listener is opened, and nothing is persisted between rigs.
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "chat";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                // Only this terminal's node subscription counts; other subscriptions, including
                // the other client's, leave the latch alone.
                if (("svs/nodes/" + myIp).equals(msg.getTopicFilter())) {
                    subscribed.countDown();
                }
            }
        }));

        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every HTTP request, do_query included, gets the same success answer with the
                // given rows.
                return new MockResponse().setBody("{\"success\":true,\"rows\":" + loginRows + "}");
            }
        });
        web.start();
        String url = web.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();

        // this terminal has a notification sound to ring
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Config.CLIENT_IP = myIp;
        Config.clientInfo = new JSONObject().put("tid", mySeat).put("display_name", myName);
        Config.meetingInfo = new JSONObject().put("id", "1");
        // LocalService reads the broker's server, port and this terminal's address from these
        // local settings.
        DBUtil.putConfigVariable("local", "server", "127.0.0.1");
        DBUtil.putConfigVariable("local", "port", String.valueOf(port));
        DBUtil.putConfigVariable("local", "mobile", myIp);
        service = Robolectric.buildService(LocalService.class).create().bind();
        // the main looper runs meanwhile, with its clock, so that LocalService's retry of a failed connect runs too
        for (long end = System.currentTimeMillis() + 20000; !subscribed.await(100, TimeUnit.MILLISECONDS); ) {
            assertTrue("this terminal subscribed", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }

        this.otherIp = otherIp;
        // Created only after this terminal has subscribed, so nothing the other terminal publishes
        // can arrive before LocalService is listening.
        other = new MqttClient("tcp://127.0.0.1:" + port, "other", new MemoryPersistence());
        other.connect();
        // The callback is set before subscribing, so no message delivered on the subscriptions is
        // missed.
        other.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                got.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        // Broadcasts and messages to the other terminal's own node, both at QoS 0.
        other.subscribe(new String[]{"svs/all", "svs/nodes/" + otherIp}, new int[]{0, 0});
    }

    /** The other terminal publishes one framed message (time is its epoch milliseconds). */
    public void publish(String topic, String name, String seat, String type, String json, String ip) throws Exception {
        String frame = name + SEP + seat + SEP + type + SEP + json + SEP + System.currentTimeMillis() + SEP + ip;
        // QoS 0 and not retained, so only terminals already subscribed receive it.
        other.publish(topic, frame.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /** The next message ({topic, payload}) that reached the other terminal from this one, or null. */
    public String[] next(long seconds) throws InterruptedException {
        // Frames ending in the other terminal's own IP are its own broadcasts coming back and are
        // skipped; each poll waits up to the given seconds, and null means nothing else arrived in
        // time.
        String[] m;
        do {
            m = got.poll(seconds, TimeUnit.SECONDS);
        } while (m != null && m[1].endsWith(SEP + otherIp));
        return m;
    }

    /** Idles the main looper until cond holds (at most 10 s). */
    public static void idleUntil(String what, BooleanSupplier cond) throws InterruptedException {
        // The condition is checked after each idle, so one already true returns at once; after 10
        // s the assert fails with the given description.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Screens subscribe to the RxBus on an io thread: give them a moment. */
    public static void settle() throws InterruptedException {
        // The sleep lets io-thread subscriptions finish, and the idle then runs whatever they
        // posted to the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * LocalService is destroyed first, then the other client, the HTTP server and the broker they
     * both use.
     */
    public void close() throws Exception {
        service.destroy();
        other.disconnect();
        other.close();
        web.shutdown();
        broker.stopServer();
    }
}

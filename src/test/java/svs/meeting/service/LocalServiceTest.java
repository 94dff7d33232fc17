/*
 * Starts a Moquette broker on a free loopback port and points LocalService at it through the local
 * config variables. It waits until the service has subscribed its own node topic, then connects a
 * second Paho client named other. Messages the service passes on arrive on the RxBus as MQTT_MSG
 * events and are queued in received. Two tests publish from other, on svs/all and on the service's
 * node topic, and check the event's fields. The third subscribes other and checks which topic
 * MqttManagerV3.send puts a frame on.
 */
package svs.meeting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.reactivex.disposables.Disposable;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.util.DBUtil;
import svs.meeting.util.RxBus;

/**
 * LocalService and MqttManagerV3 against an embedded broker on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    private static final String MY_IP = "127.0.0.1";
    private static final String OTHER_IP = "127.0.0.9";
    /**
     * The Java literal is the three characters backslash, tilde and caret; frame puts it between
     * the six fields of a message.
     */
    private static final String SEP = "\\~^";

    private Server broker;
    private String brokerUri;
    private ServiceController<LocalService> service;
    private MqttClient other;
    private Disposable busSubscription;
    private final BlockingQueue<EventEntity> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed again so the broker
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Counted down once the service subscribes its own node topic.
        final CountDownLatch subscribed = new CountDownLatch(1);
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        // Only the TCP listener runs: no websocket port, no persistence, and clients connect
        // without credentials.
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                // Compared with the exact topic filter, so a subscription to svs/all does not
                // release the latch.
                if (("svs/nodes/" + MY_IP).equals(msg.getTopicFilter())) {
                    subscribed.countDown();
                }
            }
        }));
        brokerUri = "tcp://127.0.0.1:" + port;

        // Queues only MQTT_MSG events; any other RxBus traffic is ignored.
        busSubscription = RxBus.getInstance().toObservable().subscribe(o -> {
            if (o instanceof EventEntity && "MQTT_MSG".equals(((EventEntity) o).type)) {
                received.add((EventEntity) o);
            }
        });

        // The own IP and the broker settings must be in place before the service is created.
        Config.CLIENT_IP = MY_IP;
        DBUtil.putConfigVariable("local", "server", "127.0.0.1");
        DBUtil.putConfigVariable("local", "port", String.valueOf(port));
        DBUtil.putConfigVariable("local", "user", "sytem");
        DBUtil.putConfigVariable("local", "password", "manager");
        DBUtil.putConfigVariable("local", "mobile", MY_IP);
        service = Robolectric.buildService(LocalService.class).create().bind();
        // Without this wait, a QoS 0 message published before the service subscribes would not be
        // delivered to it, and the poll would time out.
        assertTrue("LocalService subscribed its own topic", subscribed.await(10, TimeUnit.SECONDS));

        // A second client with in-memory state, connected only after the service is ready.
        other = new MqttClient(brokerUri, "other", new MemoryPersistence());
        other.connect();
    }

    @After
    public void tearDown() throws Exception {
        // Disposing the bus subscription first keeps later events out of the queue.
        busSubscription.dispose();
        service.destroy();
        other.disconnect();
        other.close();
        broker.stopServer();
    }

    @Test
    public void broadcastReachesRxBus() throws Exception {
        publish("svs/all", frame("李四", "7", MsgType.MSG_LOGIN, "{\"action\":\"enter\",\"dev_type\":\"02\"}",
                "1700000000000", OTHER_IP));

        // Waits up to 10 seconds; null means nothing reached the bus.
        EventEntity event = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        EventEntity.MQEntity mq = event.getMqEntity();
        assertEquals(MsgType.MSG_LOGIN, mq.getMsgType());
        assertEquals("svs/all", mq.getTopic());
        assertEquals(OTHER_IP, mq.getClientId());
        // The content is the JSON followed by name, seat, time and ip, joined by semicolons. Here
        // parts[1] is 李四, parts[3] is 1700000000000 and parts[4] is the sender's IP. The whole
        // content is also expected to read as JSON with action enter.
        String[] parts = mq.getContent().split(";");
        assertEquals("enter", new JSONObject(parts[0]).getString("action"));
        assertEquals("enter", new JSONObject(mq.getContent()).getString("action"));
        assertEquals("李四", parts[1]);
        assertEquals("7", parts[2]);
        assertEquals("1700000000000", parts[3]);
        assertEquals(OTHER_IP, parts[4]);
    }

    @Test
    public void messageOnOwnTopicReachesRxBus() throws Exception {
        publish("svs/nodes/" + MY_IP, frame("李四", "7", MsgType.MSG_CHAT,
                "{\"type\":\"" + MY_IP + "\",\"strContent\":\"你好\"}", "20240101120000", OTHER_IP));

        EventEntity event = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        EventEntity.MQEntity mq = event.getMqEntity();
        assertEquals(MsgType.MSG_CHAT, mq.getMsgType());
        assertEquals("svs/nodes/" + MY_IP, mq.getTopic());
        // The third segment of svs/nodes/<ip> is this terminal's IP.
        assertEquals(MY_IP, mq.getTopic().split("/")[2]);
        assertEquals(OTHER_IP, mq.getClientId());
        // On the node topic the content is instead one JSON object with uname, seat_no, time and
        // ip, plus the sent JSON as a string under content.
        JSONObject msg = new JSONObject(mq.getContent());
        assertEquals("李四", msg.getString("uname"));
        assertEquals("7", msg.getString("seat_no"));
        assertEquals("20240101120000", msg.getString("time"));
        assertEquals(OTHER_IP, msg.getString("ip"));
        JSONObject content = new JSONObject(msg.getString("content"));
        assertEquals("你好", content.getString("strContent"));
        assertEquals(MY_IP, content.getString("type"));
    }

    @Test
    public void sendReachesAnotherSubscriber() throws Exception {
        BlockingQueue<String[]> got = new LinkedBlockingQueue<>();
        // One QoS 0 subscription per topic, each listener queuing the topic together with the
        // payload text.
        other.subscribe(new String[]{"svs/all", "svs/nodes/" + OTHER_IP}, new int[]{0, 0},
                new IMqttMessageListener[]{
                        (t, m) -> got.add(new String[]{t, text(m)}),
                        (t, m) -> got.add(new String[]{t, text(m)})});

        String toOne = frame("张三", "3", MsgType.MSG_RESPONSE, "{\"type\":\"speaker_agree\"}", "1", MY_IP);
        // Given a target IP, send publishes on that terminal's node topic, and the frame must
        // arrive unchanged.
        MqttManagerV3.getInstance().send(toOne, OTHER_IP);
        String[] first = got.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        assertEquals("svs/nodes/" + OTHER_IP, first[0]);
        assertEquals(toOne, first[1]);

        String toAll = frame("张三", "3", MsgType.MSG_INFO, "{\"action\":\"card\"}", "2", MY_IP);
        // Given an empty target, send publishes on svs/all instead.
        MqttManagerV3.getInstance().send(toAll, "");
        String[] second = got.poll(10, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals("svs/all", second[0]);
        assertEquals(toAll, second[1]);
    }

    private static String frame(String name, String seat, String type, String json, String time, String ip) {
        // For example, frame(李四, 7, type, json, time, ip) gives 李四\~^7\~^type\~^json\~^time\~^ip.
        return name + SEP + seat + SEP + type + SEP + json + SEP + time + SEP + ip;
    }

    private void publish(String topic, String text) throws Exception {
        // Published at QoS 0, not retained, as UTF-8 bytes.
        other.publish(topic, text.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    private static String text(MqttMessage m) {
        return new String(m.getPayload(), StandardCharsets.UTF_8);
    }
}

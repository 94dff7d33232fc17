/*
 * The MockWebServer dispatcher records each request as "path decodedBody". It answers with the
 * body of the first registered key contained in that text, or with an empty success list. The
 * constructor points Config.WEB_URL at that server and fills the static Config meeting and
 * terminal fields. await and next both pump the Robolectric main looper in 50 ms steps, up to 200
 * times, so main-thread callbacks run while the test waits. startMqtt is optional. stop shuts down
 * only what was started and resets static Config vote fields, so every test must call it after
 * running.
 */
package svs.meeting.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.service.LocalService;
import svs.meeting.util.DBUtil;
import svs.meeting.util.RequestManager;
import svs.meeting.util.RxBus;

/**
 * What the sign-in and vote tests share: the meeting server (answers by a text of the request),
 * the meeting and this terminal in Config, and, where a test needs it, an MQTT broker with
 * LocalService connected and a listener that collects what is published.
 */
class VoteStage {
    /**
     * Separates the six fields of a framed MQTT message: sender name, seat, type, json, time and
     * ip; next quotes it for split because it holds regex metacharacters.
     */
    static final String SEP = "\\~^";
    /**
     * The options are stored out of index order (2, 1, 3), and the start-vote test checks that
     * this string is passed on unchanged.
     */
    static final String OPTIONS = "[{\"option_name\":\"反对\",\"mx_internal_uid\":\"b\",\"index\":\"2\"},"
            + "{\"option_name\":\"赞成\",\"mx_internal_uid\":\"a\",\"index\":\"1\"},"
            + "{\"option_name\":\"弃权\",\"mx_internal_uid\":\"c\",\"index\":\"3\"}]";
    /**
     * Three terminals: tid 1 with a null terminal_type, and tids 2 and 3 of type "02".
     */
    static final String DEVICES = "{\"success\":true,\"rows\":["
            + "{\"tid\":1,\"display_name\":\"主持人\",\"terminal_type\":null},"
            + "{\"tid\":2,\"display_name\":\"张华\",\"terminal_type\":\"02\"},"
            + "{\"tid\":3,\"display_name\":\"李主任\",\"terminal_type\":\"02\"}]}";

    final MockWebServer server = new MockWebServer();
    /** "/method ql-or-form" of each request, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Insertion order decides which key wins when several match; the map is synchronized because
     * the dispatcher thread reads it while tests add to it.
     */
    private final Map<String, String> answers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * Filled by the MQTT client's callback thread and drained by next.
     */
    final BlockingQueue<String[]> published = new LinkedBlockingQueue<>();
    private Server broker;
    private ServiceController<LocalService> service;
    private MqttClient listener;

    VoteStage(boolean host) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String body;
                try {
                    // An undecodable body becomes empty, so the request is still recorded and can
                    // match on its path.
                    body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
                } catch (Exception e) {
                    body = "";
                }
                // For example, a POST to /do_query with form ql=update votes … is recorded as
                // "/do_query ql=update votes …".
                String text = request.getPath() + " " + body;
                requests.add(text);
                // Iterating a synchronized map needs the lock held by hand.
                synchronized (answers) {
                    for (Map.Entry<String, String> answer : answers.entrySet()) {
                        if (text.contains(answer.getKey())) {
                            return new MockResponse().setBody(answer.getValue());
                        }
                    }
                }
                return new MockResponse().setBody("{\"success\":true,\"rows\":[]}");
            }
        });
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.meetingInfo = new JSONObject("{\"id\":\"1\",\"name\":\"季度工作例会\",\"logo\":\"upload/logo.png\","
                + "\"color\":\"333333\",\"flatTheme\":\"blue\"}");
        Config.signSetting = new JSONObject("{\"allow_sign_again\":true,\"auto_complete\":\"true\",\"show_signed\":\"true\",\"sign_time\":\"300\"}");
        Config.meetingSignStatus = "02";
        Config.CLIENT_IP = host ? "127.0.0.1" : "127.0.0.2";
        Config.clientInfo = new JSONObject(host
                ? "{\"tid\":\"1\",\"display_name\":\"主持人\",\"dev_type\":\"01\",\"ip_addr\":\"127.0.0.1\",\"isleader\":\"00\"}"
                : "{\"tid\":\"2\",\"display_name\":\"张'华\",\"dev_type\":\"02\",\"ip_addr\":\"127.0.0.2\",\"isleader\":\"00\"}");
    }

    /** A votes row: vote id with the OPTIONS, its own sign-in (scope seats 2 and 3) or not. */
    static JSONObject vote(int id, boolean aloneSign) throws JSONException {
        // pos is id minus 1, so vote 1 sorts first; atts is a JSON string nested in the row, with
        // scope_type "02" when aloneSign is true and "01" otherwise.
        return new JSONObject().put("id", id).put("meeting_id", 1).put("pos", id - 1).put("vote_name", "议题" + id)
                .put("vote_mode", "01").put("status", "00").put("sign_status", JSONObject.NULL).put("duration", 60)
                .put("content", OPTIONS).put("sign_rate_fact", JSONObject.NULL)
                .put("atts", "{\"alone_sign\":\"" + aloneSign + "\",\"allow_sign_again\":\"true\",\"sign_time\":\"60\","
                        + "\"scope_type\":\"" + (aloneSign ? "02" : "01") + "\",\"scope_ids\":\"2,3\",\"pass_rate\":\"51\"}");
    }

    static String rows(JSONObject... rows) {
        // With no arguments this gives {"success":true,"rows":[]}, the same as the dispatcher's
        // default.
        return "{\"success\":true,\"rows\":" + new JSONArray(Arrays.asList(rows)) + "}";
    }

    static VoteBallotEntity entity(JSONObject row) {
        // Gson fills VoteBallotEntity fields from the row's keys by name.
        return new Gson().fromJson(row.toString(), VoteBallotEntity.class);
    }

    /** The view of a RecyclerView's row, laid out as on a tablet. */
    static View row(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition finds only bound holders, and RecyclerView binds them
        // during layout, so the view is measured and laid out first at 1280×800.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1280, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Requests whose text holds key are answered with body. */
    void answer(String key, String body) {
        // Putting an existing key replaces its body but keeps its place in the match order.
        answers.put(key, body);
    }

    /** The first request holding text, or null. */
    String request(String text) {
        synchronized (requests) {
            for (String r : requests) {
                if (r.contains(text)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 × 50 ms, about 10 s, without failing, so the caller's next assertion
        // reports the timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs once more even when the condition already held, so work posted during the last
        // check is done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An MQTT message as LocalService puts it on the RxBus. */
    static void receive(String msgType, String json, String seat, String ip) {
        EventEntity.MQEntity mq = new EventEntity.MQEntity();
        mq.setMsgType(msgType);
        mq.setTopic("svs/all");
        mq.setClientId(ip);
        // LocalService's content layout: json, name, seat, time and ip joined by semicolons; the
        // seat and ip are the parts the sign-in screen reads for the signer.
        mq.setContent(json + ";name;" + seat + ";1700000000000;" + ip);
        EventEntity event = new EventEntity("MQTT_MSG", json);
        event.setMqEntity(mq);
        RxBus.getInstance().send(event);
    }

    /** A broker on a free port, LocalService connected to it, and a listener on every topic. */
    void startMqtt() throws Exception {
        int port;
        // Binds port 0 to get a free port number, then frees it for the broker.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        // No websocket port, no persistence, and anonymous access, so the local clients connect
        // without credentials.
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
        listener = new MqttClient("tcp://127.0.0.1:" + port, "listener", new MemoryPersistence());
        listener.connect();
        // The listener records every svs/ topic with its UTF-8 payload into published.
        listener.subscribe("svs/#", (topic, m) -> published.add(new String[]{topic, new String(m.getPayload(), StandardCharsets.UTF_8)}));
        // Written before the service is built, so LocalService finds this broker and this
        // terminal's ip when it starts.
        DBUtil.putConfigVariable("local", "server", "127.0.0.1");
        DBUtil.putConfigVariable("local", "port", String.valueOf(port));
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);
        // A one-element array, because the lambda can only write to an effectively final
        // reference.
        final boolean[] connected = {false};
        // Subscribed before the service is created, so the "connected" event cannot be missed.
        io.reactivex.disposables.Disposable watch = RxBus.getInstance().toObservable().subscribe(o -> {
            if (o instanceof EventEntity && "connected".equals(((EventEntity) o).value)) {
                connected[0] = true;
            }
        });
        service = Robolectric.buildService(LocalService.class).create();
        await(() -> connected[0]);
        watch.dispose();
    }

    /** The host (seat 1) sends every terminal a message of this MQTT type, framed as the app frames it. */
    void publish(String msgType, String json) throws Exception {
        String framed = "主持人" + SEP + "1" + SEP + msgType + SEP + json + SEP + System.currentTimeMillis() + SEP + "127.0.0.1";
        listener.publish("svs/all", new MqttMessage(framed.getBytes(StandardCharsets.UTF_8)));
    }

    /** The next message published with this MQTT type (within 10 s): {topic, content json}, or null. */
    String[] next(String msgType) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] m = published.poll(50, TimeUnit.MILLISECONDS);
            // Limit -1 keeps trailing empty fields, so the field count stays six even when the
            // last one is empty.
            String[] f = m == null ? null : m[1].split(java.util.regex.Pattern.quote(SEP), -1);
            // Messages of other types are taken off the queue and dropped, so a later next call
            // never sees them.
            if (f != null && f.length == 6 && f[2].equals(msgType)) {
                return new String[]{m[0], f[3]};
            }
        }
        return null;
    }

    void stop() throws Exception {
        // These Config fields are static, so they are reset for the next test in the same process.
        Config.vote_statu = 0;
        Config.meetingSignStatus = "";
        Config.timeVoteId = "";
        // service is set only by startMqtt, which also sets the listener and broker, so all three
        // are closed together.
        if (service != null) {
            service.destroy();
            listener.disconnect();
            listener.close();
            broker.stopServer();
        }
        server.shutdown();
    }
}

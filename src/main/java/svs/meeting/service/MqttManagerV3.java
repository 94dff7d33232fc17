package svs.meeting.service;

import android.text.TextUtils;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.util.LogUtils;

/**
 * Sends and (un)subscribes on the MQTT connection LocalService holds. Messages for everyone go to
 * "svs/all", messages for one terminal to "svs/nodes/&lt;its IP&gt;"; a terminal listens on both.
 * Messages are framed by the callers: name \~^ seat \~^ type \~^ content \~^ time \~^ IP.
 * (Not an INetManager: that interface's send takes the target first and asks for a listener,
 * start/stop and relay members nobody calls.)
 */
public class MqttManagerV3 {

    private static final String TAG = "MqttManagerV3";
    public static final String TOPIC_ALL = "svs/all";
    public static final String TOPIC_NODES = "svs/nodes/";
    public static final String SEPARATOR = "\\~^";

    private static MqttManagerV3 instance;

    private MqttAsyncClient client;
    private final Set<String> subscribed = new LinkedHashSet<>();

    public static synchronized MqttManagerV3 getInstance() {
        if (instance == null) {
            instance = new MqttManagerV3();
        }
        return instance;
    }

    /** Set by LocalService when it opens its connection, null when it closes it. */
    synchronized void setClient(MqttAsyncClient client) {
        this.client = client;
        subscribed.clear();
    }

    /** target "" or null: everyone; else the IP of one terminal. */
    public void send(String message, String target) {
        String topic = TextUtils.isEmpty(target) ? TOPIC_ALL : TOPIC_NODES + target;
        try {
            connected().publish(topic, message.getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            LogUtils.e(TAG, "send to " + topic + " failed: " + e);
        }
    }

    /** Listens on "svs/all" and, while Config.CLIENT_IP is set, on this terminal's topic. */
    public synchronized void subscribe() throws MqttException {
        Set<String> topics = new LinkedHashSet<>();
        topics.add(TOPIC_ALL);
        if (!TextUtils.isEmpty(Config.CLIENT_IP)) {
            topics.add(TOPIC_NODES + Config.CLIENT_IP);
        }
        connected().subscribe(topics.toArray(new String[0]), new int[topics.size()]);
        subscribed.addAll(topics);
    }

    /** Drops every topic subscribe() took. */
    public synchronized void unsubscribe() throws MqttException {
        if (subscribed.isEmpty()) {
            return;
        }
        connected().unsubscribe(subscribed.toArray(new String[0]));
        subscribed.clear();
    }

    /** Drops the topic of the terminal with this IP. */
    public synchronized void unsubscribeWhat(String ip) throws MqttException {
        String topic = TOPIC_NODES + ip;
        connected().unsubscribe(topic);
        subscribed.remove(topic);
    }

    /** Tells everyone that the seat of this IP is free again (MSG_LOGIN "unbind_ip"). */
    public void sendUnbindIp(String ip) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "unbind_ip");
            send(Config.clientInfo.optString("display_name") + SEPARATOR + Config.clientInfo.optString("tid")
                    + SEPARATOR + MsgType.MSG_LOGIN + SEPARATOR + json.toString()
                    + SEPARATOR + new Date().getTime() + SEPARATOR + ip, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized MqttAsyncClient connected() throws MqttException {
        if (client == null || !client.isConnected()) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        return client;
    }
}

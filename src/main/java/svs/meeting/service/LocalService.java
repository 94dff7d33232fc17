/*
 * onCreate reads the broker settings, builds the client, hands it to MqttManagerV3 and starts
 * connect. A connect failure, a connect exception or a lost connection each schedules one more
 * connect attempt after RETRY_DELAY on the main-thread handler. onDestroy sets destroyed first,
 * cancels pending retries, detaches the client from MqttManagerV3, then disconnects and closes it.
 * messageArrived turns each payload of six or more fields into an RxBus event and a broadcast.
 */
package svs.meeting.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.util.DBUtil;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RxBus;

/**
 * Holds the MQTT connection, with the broker settings stored under DBUtil group "local"
 * (server, port, user, password, mobile). Each message received goes on the RxBus as
 * EventEntity("MQTT_MSG") with its MQEntity, and is announced by a broadcast of ACTION
 * (int extra "msgid"). Connection state goes on the RxBus as "MQTT_STATUS" ("connected" /
 * "closed"), and each (re)connect as "mqttClient". A lost connection is retried until the
 * service ends.
 */
public class LocalService extends Service {

    private static final String TAG = "LocalService";
    public static final String ACTION = LocalService.class.getName();
    /**
     * Milliseconds, so five seconds between attempts.
     */
    private static final long RETRY_DELAY = 5000;

    /**
     * Retries are posted to the main looper, whatever thread the failure was reported on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MqttAsyncClient client;
    private MqttConnectOptions options;
    /**
     * volatile because onDestroy sets it on the main thread while client callback threads read it.
     */
    private volatile boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        String server = DBUtil.getConfigVariable("local", "server");
        String port = DBUtil.getConfigVariable("local", "port");
        String user = DBUtil.getConfigVariable("local", "user");
        String password = DBUtil.getConfigVariable("local", "password");
        String mobile = DBUtil.getConfigVariable("local", "mobile");
        options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions, so subscribe is repeated after
        // every successful connect.
        options.setCleanSession(true);
        // Credentials are sent only when a user is set; a null password becomes an empty one.
        if (!TextUtils.isEmpty(user)) {
            options.setUserName(user);
            options.setPassword(password == null ? new char[0] : password.toCharArray());
        }
        try {
            // With a mobile number the client id stays the same across starts; without one a new
            // random id is made each time.
            String clientId = TextUtils.isEmpty(mobile) ? MqttAsyncClient.generateClientId() : "svs_" + mobile;
            // An unusable URI or id ends in the catch below, leaving client null. No connection is
            // then tried and none is retried.
            client = new MqttAsyncClient("tcp://" + server + ":" + port, clientId, new MemoryPersistence());
            client.setCallback(callback);
            // Handed over before connecting, so MqttManagerV3 already has the client when
            // onSuccess calls subscribe.
            MqttManagerV3.getInstance().setClient(client);
            connect();
        } catch (IllegalArgumentException | MqttException e) {
            LogUtils.e(TAG, "no MQTT client for " + server + ":" + port + ": " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The Binder exposes no methods.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        // Set before anything else, so callbacks that arrive during teardown schedule no new
        // retry.
        destroyed = true;
        // Drops any connect attempt already queued by retryLater.
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            // Detached first, so MqttManagerV3 does not keep a client that is about to be closed.
            MqttManagerV3.getInstance().setClient(null);
            try {
                if (client.isConnected()) {
                    // No quiesce time, and at most 1000 ms to finish disconnecting.
                    client.disconnectForcibly(0, 1000);
                }
                client.close(true);
            } catch (MqttException e) {
                LogUtils.e(TAG, "close: " + e);
            }
        }
        super.onDestroy();
    }

    private void connect() {
        // Also stops a retry that was queued but ran after onDestroy.
        if (destroyed) {
            return;
        }
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // A failed subscribe is only logged; the status below is still reported as
                        // connected.
                        MqttManagerV3.getInstance().subscribe();
                    } catch (MqttException e) {
                        LogUtils.e(TAG, "subscribe: " + e);
                    }
                    RxBus.getInstance().send(new EventEntity("MQTT_STATUS", "connected"));
                    RxBus.getInstance().send(new EventEntity("mqttClient", client.getServerURI()));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LogUtils.e(TAG, "connect to " + client.getServerURI() + " failed: " + exception);
                    RxBus.getInstance().send(new EventEntity("MQTT_STATUS", "closed"));
                    // Each failed attempt queues exactly one retry, so attempts never pile up.
                    retryLater();
                }
            });
        } catch (MqttException e) {
            LogUtils.e(TAG, "connect: " + e);
            // connect can also throw synchronously; that case is retried the same way.
            retryLater();
        }
    }

    private void retryLater() {
        if (!destroyed) {
            handler.postDelayed(this::connect, RETRY_DELAY);
        }
    }

    private final MqttCallback callback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            LogUtils.e(TAG, "connection lost: " + cause);
            RxBus.getInstance().send(new EventEntity("MQTT_STATUS", "closed"));
            retryLater();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            // A limit of -1 keeps trailing empty fields, so a payload ending in an empty IP still
            // has six fields. Pattern.quote makes the separator match literally.
            String[] f = payload.split(Pattern.quote(MqttManagerV3.SEPARATOR), -1);
            // Fields beyond the sixth are ignored.
            if (f.length < 6) {
                LogUtils.e(TAG, "not a message of six fields on " + topic + ": " + payload);
                return;
            }
            EventEntity.MQEntity mqEntity = new EventEntity.MQEntity();
            mqEntity.setMsgType(f[2]);
            mqEntity.setTopic(topic);
            // f[5] is the sender's address, the last field MsgFragment.sendReply writes.
            mqEntity.setClientId(f[5]);
            // Chat and service messages get JSON with named fields; every other type is flattened
            // into a semicolon-joined string with the content first.
            if (MsgType.MSG_CHAT.equals(f[2]) || MsgType.MSG_SERVICE.equals(f[2])) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("uname", f[0]);
                    json.put("seat_no", f[1]);
                    json.put("time", f[4]);
                    json.put("ip", f[5]);
                    json.put("content", f[3]);
                    mqEntity.setContent(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // For example, fields "A", "12", type, "vote", "1000", "ip1" give
                // "vote;A;12;1000;ip1".
                mqEntity.setContent(f[3] + ";" + f[0] + ";" + f[1] + ";" + f[4] + ";" + f[5]);
            }
            // The event carries the raw payload together with the parsed MQEntity.
            EventEntity event = new EventEntity("MQTT_MSG", payload);
            event.setMqEntity(mqEntity);
            RxBus.getInstance().send(event);
            sendBroadcast(new Intent(ACTION).putExtra("msgid", message.getId()));
        }

        // Nothing to do once a sent message is delivered.
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };
}

package svs.meeting.activity.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static svs.meeting.activity.external.LoopbackEncoder.surfaces;
import static svs.meeting.activity.external.LoopbackEncoder.until;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.reactivex.disposables.Disposable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.LocalService;
import svs.meeting.util.DBUtil;
import svs.meeting.util.RxBus;

/**
 * Pushing a source to the big screen and to everyone over MQTT (an embedded broker, this terminal
 * connected through LocalService), read as the receivers read it; an attendee's viewer closing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalVideoPushTest {

    /**
     * Embedded broker that LocalService connects to; it is stopped in tearDown after the service
     * is destroyed.
     */
    private Server broker;
    private ServiceController<LocalService> service;
    private MockWebServer server;
    private LoopbackEncoder encoder;
    private Disposable bus;
    private final BlockingQueue<EventEntity.MQEntity> received = new LinkedBlockingQueue<>();
    private String webUrl;
    private int brokerPort;
    private ActivityController<ExternalVideoListActivity> list;
    /** The videos the server lists; the second row has no sharer (matrix) id. */
    private static final String VIDEOS = ExternalVideoListActivityTest.VIDEOS.replace("\"matrix_id\":\"2\",", "");

    @Before
    public void setUp() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so the broker
        // can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            brokerPort = s.getLocalPort();
        }
        // Counted down on the first SUBSCRIBE the broker sees, which comes from LocalService once
        // it has connected.
        CountDownLatch subscribed = new CountDownLatch(1);
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(brokerPort));
        // Websocket listener off, no persistence and anonymous logins allowed, so the service
        // connects over plain TCP without credentials.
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
                subscribed.countDown();
            }
        }));
        // Only EventEntity objects of type MQTT_MSG are queued; every other bus event is ignored.
        bus = RxBus.getInstance().toObservable().subscribe(o -> {
            if (o instanceof EventEntity && "MQTT_MSG".equals(((EventEntity) o).type)) {
                received.add(((EventEntity) o).getMqEntity());
            }
        });
        // These config values make the service dial the broker on loopback at brokerPort.
        Config.CLIENT_IP = "127.0.0.1";
        Config.sign_statu = 1;
        DBUtil.putConfigVariable("local", "server", "127.0.0.1");
        DBUtil.putConfigVariable("local", "port", String.valueOf(brokerPort));
        DBUtil.putConfigVariable("local", "mobile", "127.0.0.1");
        service = Robolectric.buildService(LocalService.class).create().bind();
        // Waits at most 10 s for the service's subscription; publishing before it exists could
        // drop messages.
        assertTrue(subscribed.await(10, TimeUnit.SECONDS));

        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests whose body mentions meeting_devices get one big screen (dev_type 04,
                // matrix_id 7); every other request gets the VIDEOS list.
                if (request.getBody().readUtf8().contains("meeting_devices")) { // the big screens
                    return new MockResponse().setBody("{\"success\":true,\"rows\":[{\"ip_addr\":\"127.0.0.7\",\"dev_type\":\"04\",\"matrix_id\":\"7\"}]}");
                }
                return new MockResponse().setBody(VIDEOS);
            }
        });
        server.start();
        String url = server.url("/").toString();
        webUrl = url.substring(0, url.length() - 1);
        encoder = new LoopbackEncoder();
    }

    @After
    public void tearDown() throws Exception {
        // Runs surfaceDestroyed on every SurfaceView in the list, as the platform would, before
        // the servers they read from are shut down.
        if (list != null) {
            surfaces(list.get().findViewById(R.id.rv_data), false);
        }
        bus.dispose();
        service.destroy();
        broker.stopServer();
        encoder.close();
        server.shutdown();
    }

    /** The next MSG_BROADCAST_VIDEO as the receivers split it: [0] the source's JSON or "", [3] the target. */
    private String[] next() throws InterruptedException {
        // Fails if nothing arrives within 10 s.
        EventEntity.MQEntity mq = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(mq);
        assertEquals(MsgType.MSG_BROADCAST_VIDEO, mq.getMsgType());
        assertEquals("svs/all", mq.getTopic());
        // The content is split on ";"; field 0 is the source JSON or "" for a stop, and field 3 is
        // the target, either "all" or the dev type "04".
        return mq.getContent().split(";");
    }

    /** The next MSG_THROW_SCREEN's JSON, idling the main looper meanwhile; other messages before it are passed over. */
    private JSONObject nextThrow() throws Exception {
        EventEntity.MQEntity[] mq = new EventEntity.MQEntity[1];
        // Each pass of until idles the main looper and takes at most one message; messages of
        // other types are discarded. The one-slot array lets the lambda hand back the message it
        // matched.
        assertTrue(until(() -> (mq[0] = received.poll()) != null && MsgType.MSG_THROW_SCREEN.equals(mq[0].getMsgType())));
        return new JSONObject(mq[0].getContent().split(";")[0]);
    }

    /** Clicks the first tile's button; the screen then reloads its tiles, and the old tiles' surfaces go. */
    private void click(ActivityController<?> list, int id) throws InterruptedException {
        RecyclerView rv = list.get().findViewById(R.id.rv_data);
        // Waits until both VIDEOS rows are bound as tiles.
        assertTrue(until(() -> rv.getChildCount() == 2));
        View old = rv.getChildAt(0);
        old.findViewById(id).performClick();
        // After the click the list reloads, so the old tiles' surfaces are destroyed here, as the
        // platform would do.
        surfaces(rv, false);
        // The reload is done when the first child is a different view object and two children are
        // bound again.
        assertTrue(until(() -> rv.getChildCount() == 2 && rv.getChildAt(0) != old));
    }

    private static String label(ActivityController<?> list, int id) {
        RecyclerView rv = list.get().findViewById(R.id.rv_data);
        return ((Button) rv.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void hostPushesASourceToTheBigScreenAndToEveryoneAndStops() throws Exception {
        LoopbackEncoder.meeting("01", webUrl);
        list = Robolectric.buildActivity(ExternalVideoListActivity.class).setup();

        // One click produces two broadcasts. The first is a stop to "all" (empty source). The
        // second carries the first source and targets the big screens, "04".
        click(list, R.id.btn_screen);
        String[] stopAll = next();
        assertEquals("", stopAll[0]);
        assertEquals("all", stopAll[3]);
        String[] toBigScreen = next();
        ExternalViedeoBean.RowsBean source = new Gson().fromJson(toBigScreen[0], ExternalViedeoBean.RowsBean.class);
        assertEquals("127.0.0.1", source.getIp_addr());
        assertEquals("摄像机 1", source.getName());
        assertEquals("04", toBigScreen[3]);
        // Config.external tracks the live target: "04" for the big screens, "all" for everyone,
        // and "" when nothing is pushed.
        assertEquals("04", Config.external);
        assertEquals("停止投屏大屏", label(list, R.id.btn_screen));

        // A second click on the same button stops the big-screen push and clears Config.external.
        click(list, R.id.btn_screen);
        String[] stopBigScreen = next();
        assertEquals("", stopBigScreen[0]);
        assertEquals("04", stopBigScreen[3]);
        assertEquals("", Config.external);

        assertEquals("投屏全部终端", label(list, R.id.btn_all));
        click(list, R.id.btn_all);
        String[] toAll = next();
        assertEquals("127.0.0.1", new JSONObject(toAll[0]).getString("ip_addr"));
        assertEquals("all", toAll[3]);
        assertEquals("all", Config.external);

        assertEquals("停止投屏全部", label(list, R.id.btn_all));
        click(list, R.id.btn_all);
        String[] stopToAll = next();
        assertEquals("", stopToAll[0]);
        assertEquals("all", stopToAll[3]);
        assertEquals("", Config.external);

        assertEquals("投屏全部终端", label(list, R.id.btn_all));
    }

    @Test
    public void hostLeavingTheListStopsThePushThoughTheMeetingHasNoShareMode() throws Exception {
        LoopbackEncoder.meeting("01", webUrl);
        // Removing shareMode checks that leaving still sends the stop when the key is absent.
        Config.meetingInfo.remove("shareMode");
        list = Robolectric.buildActivity(ExternalVideoListActivity.class).setup();

        click(list, R.id.btn_all);
        assertEquals("all", next()[3]);
        // Leaving through the exit button while pushing to all must first broadcast a stop to
        // "all" and then finish the activity.
        list.get().findViewById(R.id.iv_exit).performClick();
        String[] stopToAll = next();
        assertEquals("", stopToAll[0]);
        assertEquals("all", stopToAll[3]);
        assertTrue(list.get().isFinishing());
    }

    /** In sharer mode ("02") the buttons start and stop the matrix: to all with the source's id, to the big screens with pairs. */
    @Test
    public void hostSwitchesTheMatrixInSharerMode() throws Exception {
        LoopbackEncoder.meeting("01", webUrl);
        // Share mode "02" sends MSG_THROW_SCREEN matrix commands instead of broadcasts.
        Config.meetingInfo.put("shareMode", "02");
        ActivityController<ExternalVideoList2Activity> list2 = Robolectric.buildActivity(ExternalVideoList2Activity.class).setup();
        RecyclerView rv = list2.get().findViewById(R.id.rv_data);
        assertTrue(until(() -> rv.getChildCount() == 2));
        switchesTheMatrix(() -> rv.getChildAt(0));
        // The second row has no matrix_id, so its button only shows a toast, and no message is
        // published within 1 s.
        rv.getChildAt(1).findViewById(R.id.btn_all).performClick();
        assertEquals("操作失败，无有效共享器ID!", ShadowToast.getTextOfLatestToast());
        assertNull(received.poll(1, TimeUnit.SECONDS));
        surfaces(rv, false);

        ExternalViedeoBean.RowsBean source = new Gson().fromJson(
                new JSONObject(VIDEOS).getJSONArray("rows").getString(0), ExternalViedeoBean.RowsBean.class);
        ActivityController<ExternalVideoActivity> one = Robolectric.buildActivity(ExternalVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExternalVideoActivity.class).putExtra("item", source)).setup();
        switchesTheMatrix(() -> one.get().getWindow().getDecorView());
        surfaces(one.get().getWindow().getDecorView(), false);
    }

    private void switchesTheMatrix(Supplier<View> root) throws Exception {
        // Each step lists the button, the expected action, the expected matrix_ids and the label
        // after the click. "1,7" pairs the source's matrix id 1 with the big screen's 7 from the
        // device response. A null means the STOP command has no matrix_ids key, because optString
        // with a null default returns null when the key is missing.
        String[][] steps = {{"btn_all", "START", "1", "停止投屏全部"}, {"btn_all", "STOP", null, "投屏全部终端"},
                {"btn_screen", "START", "1,7", "停止投屏大屏"}, {"btn_screen", "STOP", null, "投屏大屏终端"}};
        for (String[] step : steps) {
            int id = step[0].equals("btn_all") ? R.id.btn_all : R.id.btn_screen;
            // The supplier is asked for the view on every step, so the tile bound at that moment
            // is clicked.
            root.get().findViewById(id).performClick();
            JSONObject json = nextThrow();
            assertEquals(step[1], json.getString("action"));
            assertEquals(step[2], json.optString("matrix_ids", null));
            // The label may change after the message goes out, so the looper is idled until it
            // matches.
            assertTrue(until(() -> ((Button) root.get().findViewById(id)).getText().toString().equals(step[3])));
        }
    }

    @Test
    public void attendeesViewerClosesWhenThePushStops() throws Exception {
        LoopbackEncoder.meeting("02", webUrl);
        ExternalViedeoBean.RowsBean source = new Gson().fromJson(
                new JSONObject(ExternalVideoListActivityTest.VIDEOS).getJSONArray("rows").getString(0),
                ExternalViedeoBean.RowsBean.class);
        // Sets the state of an attendee who is already watching a push to all.
        Config.external = "all";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoExternalVideo2Activity.class)
                .putExtra("item", source).putExtra("flag", 1);
        ActivityController<VideoExternalVideo2Activity> viewer =
                Robolectric.buildActivity(VideoExternalVideo2Activity.class, open).setup();
        // Creates the viewer's surfaces, as the platform would once the screen is shown.
        surfaces(viewer.get().getWindow().getDecorView(), true);

        // A separate client plays the host and publishes a raw message straight to svs/all.
        MqttClient host = new MqttClient("tcp://127.0.0.1:" + brokerPort, "host", new MemoryPersistence());
        host.connect();
        // Fields are joined by the literal backslash-tilde-caret sequence. The source field is
        // empty and the target is "all", so the message is a stop.
        host.publish("svs/all", ("me\\~^1\\~^" + MsgType.MSG_BROADCAST_VIDEO + "\\~^\\~^all\\~^parent")
                .getBytes(StandardCharsets.UTF_8), 0, false);
        // The viewer must finish on that stop and clear Config.external.
        assertTrue(until(() -> viewer.get().isFinishing()));
        assertEquals("", Config.external);
        host.disconnect();
        host.close();
        viewer.destroy();
    }
}

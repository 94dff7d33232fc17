package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.trycatch.mysnackbar.TSnackbar;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.activity.ServiceActivity;
import svs.meeting.activity.ShowCheckInActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.data.Config;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.SharePreferenceUtil;

/** The start: the server address, the settings, and the screen a tablet goes on to. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * func_config as the server sends it: btns02 holds two labels, and the main-screen test
     * expects 呼叫服务 (enabled "02") to read false and 即时交流 (enabled "01") true in
     * Config.clientButtons.
     */
    private static final String FUNC = "{\"func_02\":{\"btns01\":[],\"btns05\":[],"
            + "\"btns02\":[{\"label\":\"呼叫服务\",\"enabled\":\"02\"},{\"label\":\"即时交流\",\"enabled\":\"01\"}]}}";
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher adds to it on the server's threads while the test thread
     * reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every splash started, so tearDown can destroy them all.
     */
    private final List<ActivityController<SplashActivity>> opened = new ArrayList<>();
    /** The server's view of this tablet: its seat's dev_type (null: no seat bound to its MAC), its login_type (null: none). */
    private String devType;
    /**
     * When null, the logins query returns no rows.
     */
    private String loginType;
    /** The address of the seat bound to this MAC. */
    private String seatIp = "127.0.0.1";

    @Before
    public void setUp() throws Exception {
        // Each request is recorded before it is answered, so tests can check both the order and
        // the text of what was sent.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    String text = request.getPath() + " " + URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
                    requests.add(text);
                    return new MockResponse().setBody(answer(text));
                } catch (Exception e) {
                    // Any failure in building an answer turns into an HTTP 500 instead of an
                    // exception on the server thread.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8888);
        // No client IP, buttons or video flags are carried over from an earlier test.
        Config.CLIENT_IP = null;
        Config.clientButtons = null;
        Config.receiveVideo = Config.receiveExtVideo = false;
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<SplashActivity> splash : opened) {
            splash.pause().stop().destroy();
        }
        server.shutdown();
        // func_config and clientButtons are set by the splash from the settings answer, so they
        // are cleared as well.
        Config.func_config = null;
        Config.clientButtons = null;
    }

    /** As the server answers: settings only for a known seat IP, the seat bound to this MAC, its login. */
    private String answer(String text) throws JSONException {
        // Default answer: success with empty rows, which is what any query the cases below do not
        // match receives.
        JSONObject res = new JSONObject().put("success", true).put("rows", new JSONArray());
        if (text.startsWith("/get_settings")) {
            res.put("meeting", new JSONObject().put("id", 1).put("name", "例会").put("sign_status", "02").put("logo", "logo.png")
                    .put("pause", "00"));
            if (!text.contains("ip=127.0.0.1")) {
                return res.put("success", false).put("message", "无效终端:null").toString();
            }
            String sign = "{\"allow_sign_again\":true,\"auto_complete\":\"true\"}";
            res.put("sign_setting", sign).put("config", new JSONObject().put("buffer_time", "3").put("func_config", FUNC)
                    .put("video_config", "{\"is_accept\":\"true\"}").put("video_play_config", "{\"is_accept\":\"true\"}"));
            // For the known IP, the client object carries the current devType, so the same answer
            // describes a nameplate, a service desk or a seat with none.
            return res.put("client", new JSONObject().put("id", "2").put("tid", "2").put("display_name", "张华")
                    .put("ip_addr", "127.0.0.1").put("dev_type", devType).put("isleader", "00")
                    .put("display_atts", new JSONObject().put("cardName", "张华"))).toString();
        }
        // The device lookup returns the seat bound to this MAC (tid 2, address seatIp) only when
        // devType is set; otherwise the tablet counts as unbound.
        if (text.contains("from meeting_devices") && devType != null) {
            res.put("rows", new JSONArray().put(new JSONObject().put("tid", 2).put("ip_addr", seatIp).put("dev_type", devType)));
        } else if (text.contains("from logins") && loginType != null) {
            res.put("rows", new JSONArray().put(new JSONObject().put("seat_no", 2).put("login_type", loginType)));
        }
        return res.toString();
    }

    /** A first start: the popup asks for the server; the address is typed and OK pressed. */
    private SplashActivity typeHost(String host) {
        // Started without an intent and with no host stored, the splash shows the popup that asks
        // for the server address.
        SplashActivity splash = start(null);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) pop.findViewById(R.id.et_msg)).setText(host);
        pop.findViewById(R.id.tv_ok).performClick();
        return splash;
    }

    /** A later start (the server address stored), with the extras given. */
    private SplashActivity restart(Intent intent) {
        // Stores the host, points WEB_URL at the server and resets RequestManager so it picks up
        // that URL, as a later start would find them.
        SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setHost("127.0.0.1");
        Config.WEB_URL = "http://127.0.0.1:8888";
        RequestManager.getInstance().resetRequestManager();
        return start(intent);
    }

    private SplashActivity start(Intent intent) {
        // Focus is given after setup, as a shown window gets it; the controller is kept for
        // tearDown.
        opened.add(Robolectric.buildActivity(SplashActivity.class, intent).setup().windowFocusChanged(true));
        return opened.get(opened.size() - 1).get();
    }

    private Intent next(SplashActivity splash) throws InterruptedException {
        // A one-element array, so the lambda can hand the started intent back out.
        Intent[] next = new Intent[1];
        OtherTerminal.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Sets the server's view of this tablet, restarts and returns the class of the screen the
     * splash opens.
     */
    private String bound(String kind, String login) throws InterruptedException {
        devType = kind;
        loginType = login;
        return next(restart(null)).getComponent().getClassName();
    }

    @Test
    public void firstStartAsksForTheServerAndOpensTheSeatChoiceOfAnUnboundTablet() throws Exception {
        SplashActivity splash = typeHost("127.0.0.1");
        assertEquals(ShowCheckInActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("127.0.0.1", SharePreferenceUtil.getInstance(splash).getHost());
        // The first request is the settings query for terminal type 02, the second the device
        // lookup by this tablet's MAC address.
        assertTrue(requests.get(0).startsWith("/get_settings") && requests.get(0).contains("terminal_type=02"));
        assertTrue(requests.get(1).contains("from meeting_devices where meeting_id='1 'and bind_ip='"
                + LogUtils.getMacAddress(splash) + " '"));
    }

    @Test
    public void aMalformedAddressIsRefused() {
        // 256 is out of range for an octet, so the address is refused: a toast, the popup kept
        // open, no host stored and no request sent.
        typeHost("192.168.1.256");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("IP地址不合法,请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        assertEquals("", SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getHost());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aServiceDeskOpensTheServiceDesk() throws Exception {
        // dev_type "03" leads to the service desk whatever the login.
        assertEquals(ServiceActivity.class.getName(), bound("03", null));
    }

    @Test
    public void aSignedInTabletOpensTheMainScreenWithTheButtonsTheSettingsAllow() throws Exception {
        assertEquals(MainActivity.class.getName(), bound("02", "01"));
        assertFalse(Config.clientButtons.getBoolean("呼叫服务"));
        assertTrue(Config.clientButtons.getBoolean("即时交流"));
        // Both video flags follow from is_accept "true" in video_config and video_play_config.
        assertTrue(Config.receiveVideo && Config.receiveExtVideo); // the host's shared videos and external sources reach it
    }

    @Test
    public void theFocusComingBackStartsNothingAgain() throws Exception {
        devType = "02";
        loginType = "01";
        SplashActivity splash = restart(null);
        // Losing and regaining focus must not start the sequence again: still one screen opened
        // and exactly two settings requests.
        opened.get(0).windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertEquals(2, requests.stream().filter(r -> r.startsWith("/get_settings")).count());
    }

    @Test
    public void aSeatWithoutAnAddressIsAnInvalidTerminal() throws Exception {
        devType = "02";
        // A bound seat whose address is empty: the splash shows the failure in a snackbar instead
        // of opening a screen.
        seatIp = "";
        SplashActivity splash = restart(null);
        ViewGroup content = splash.findViewById(android.R.id.content);
        // A snackbar is added as the last child of the content view, so the test idles until that
        // child is a SnackbarLayout.
        OtherTerminal.idleUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof TSnackbar.SnackbarLayout);
        TSnackbar.SnackbarLayout bar = (TSnackbar.SnackbarLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals("无效终端:null", bar.getMessageView().getText().toString());
        // Exactly the two requests made before the failure, with no retry.
        assertEquals(2, requests.size());
    }

    @Test
    public void aTabletNotSignedInOpensTheNameplate() throws Exception {
        assertEquals(ShowDesktopActivity.class.getName(), bound("02", null));
    }

    @Test
    public void afterAnUnbindTheStartGoesStraightToTheSeatChoice() throws Exception {
        // With openrecyclerview set, the splash goes straight to the seat choice without
        // contacting the server.
        Intent unbound = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("openrecyclerview", true);
        assertEquals(ShowCheckInActivity.class.getName(), next(restart(unbound)).getComponent().getClassName());
        assertEquals(0, server.getRequestCount());
    }
}

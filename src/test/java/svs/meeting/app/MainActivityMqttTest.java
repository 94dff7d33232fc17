/*
 * Drives MainActivity through MQTT messages published by a second terminal and checks which screen
 * each message opens and with which extras. signIn writes the settings and static Config the way
 * the splash screen would leave them; open then starts the broker client and the activity in that
 * order. A local HTTP server answers every request with an empty rows list and keeps the requests,
 * so database calls can be checked by their SQL. started() drains the started-activity queue until
 * the wanted screen appears. setUp gives each case a fresh RxBus and tearDown clears the share
 * state left behind.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import svs.meeting.activity.CheckResultActivity;
import svs.meeting.activity.EndActivity;
import svs.meeting.activity.OtherTerminal;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.StartVoteBallotActivity;
import svs.meeting.activity.SuspendActivity;
import svs.meeting.activity.TransparentActivity;
import svs.meeting.activity.external.ExternalVideoList2Activity;
import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.data.Config;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.Friend;
import svs.meeting.data.MsgType;
import svs.meeting.util.RequestManager;
import svs.meeting.util.SharePreferenceUtil;
import org.robolectric.util.ReflectionHelpers;
import svs.meeting.util.RxBus;

/**
 * MainActivity's MQTT reactions: a signed-in terminal (seat 2, 张华, or the host, seat 1) and the
 * host or another attendee publishing on the broker. Each message must open its screen with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMqttTest {
    private MockWebServer web;
    private OtherTerminal other;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // A new bus: screens that earlier tests left open (Robolectric destroys none) stay on the old one
        // and neither hear nor act on this test's messages.
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        // Every request gets the same successful empty answer, so no query fails whatever its
        // path.
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"success\":true,\"rows\":[]}");
            }
        });
        web.start();
        String url = web.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        Config.WEB_HOST = Config.WEB_URL.substring("http://".length());
        // The rtmp URLs asserted below use 127.0.0.1.
        Config.LOCAL_HOST = "127.0.0.1";
        RequestManager.getInstance().resetRequestManager();
    }

    @After
    public void tearDown() throws Exception {
        // Both are null checked because a case can fail before open has run.
        if (main != null) main.pause().stop().destroy();
        if (other != null) other.close();
        web.shutdown();
        Config.isPushScreen = 0; // the shares these messages started are over
        // Cleared together with isPushScreen, since the external-video message sets it.
        Config.external = null;
    }

    /** This terminal as SplashActivity leaves it for MainActivity: the settings answer kept, signed in. */
    public static void signIn(String devType, String ip) throws Exception {
        // dev_type "01" gives the host, seat 1 named 主持人; any other value gives seat 2 named 张华.
        JSONObject client = new JSONObject().put("id", "2").put("tid", devType.equals("01") ? "1" : "2")
                .put("display_name", devType.equals("01") ? "主持人" : "张华").put("ip_addr", ip).put("dev_type", devType)
                .put("isleader", "00").put("display_atts", new JSONObject().put("cardName", "张华"));
        JSONObject meeting = new JSONObject().put("id", 1).put("name", "例会").put("content", "").put("font", "宋体")
                .put("size", 48).put("content_size", 28).put("color", "000000").put("content_color", "000000")
                .put("logo", "upload/logo.png").put("pause", "00").put("sign_status", "02").put("shareOpen", "02")
                .put("flatTheme", "blue").put("postion", new JSONObject("{\"x1\":0.1,\"y1\":0.3,\"x2\":0.1,\"y2\":0.5}"));
        // The same sign setting is stored inside config and at the top level of the settings
        // answer.
        String signSetting = "{\"allow_sign_again\":true,\"auto_complete\":\"true\"}";
        // One button set is reused for func_01, func_02 and func_05.
        String buttons = "{\"btns01\":[{\"index\":1,\"label\":\"视频播放\",\"enabled\":\"01\"}],\"btns02\":[{\"index\":2,"
                + "\"label\":\"即时交流\",\"enabled\":\"01\"},{\"index\":3,\"label\":\"呼叫服务\",\"enabled\":\"01\"}],\"btns05\":[]}";
        JSONObject config = new JSONObject().put("buffer_time", "3").put("sign_setting", signSetting)
                .put("func_config", "{\"func_01\":" + buttons + ",\"func_02\":" + buttons + ",\"func_05\":" + buttons + "}");
        JSONObject settings = new JSONObject().put("success", true).put("meeting", meeting).put("client", client)
                .put("config", config).put("sign_setting", signSetting);
        // The settings JSON is saved to shared preferences, and the same values are also set
        // directly on Config below.
        SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setMeetingInfo(settings.toString());
        Config.meetingInfo = meeting;
        Config.clientInfo = client;
        Config.signSetting = new JSONObject(signSetting);
        Config.CLIENT_IP = ip;
        Config.meetingSignStatus = "02";
        Config.sign_statu = 1;
        Config.receiveVideo = true;    // the settings' video_play_config and video_config accept shared videos
        Config.receiveExtVideo = true;
        // The function buttons are built from the same config object that was saved above.
        Config.setFuncConfig(config);
    }

    private void open(String devType, String ip) throws Exception {
        // Settings come first, so the activity sees them from its first lifecycle step. The other
        // terminal is made before the activity so it is ready to publish.
        signIn(devType, ip);
        other = new OtherTerminal();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300); // the screen subscribes to the RxBus on an io thread
    }

    /** The next screen of this class that MainActivity opens (others are passed over), within 15 s. */
    private Intent started(Class<?> screen) throws InterruptedException {
        // A one-element array holds the match, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        OtherTerminal.idleUntil(() -> {
            Intent i;
            // Each queued start is taken off as it is read, so screens of other classes are
            // dropped. If none matches, false lets idleUntil run the loopers and try again.
            while ((i = shadowOf(main.get()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // A timeout ends with found[0] still null and fails here, naming the screen.
        assertNotNull(screen.getSimpleName() + " opened", found[0]);
        return found[0];
    }

    private void fromHost(String type, String json) throws Exception {
        // Publishes as 主持人, seat 1, on the all-terminals topic. The last argument is the sender's
        // address, which replies are sent to, as the first case shows.
        other.publish("svs/all", "主持人", "1", type, json, "127.0.0.2");
    }

    @Test
    public void anAttendeesRequestReachesTheHostAndTheAnswerGoesBack() throws Exception {
        open("01", "127.0.0.2");
        other.publish("svs/nodes/127.0.0.2", "张华", "2", MsgType.MSG_REQUEST, "{\"type\":\"shareScreen\"}", "127.0.0.1");
        Intent request = started(TransparentActivity.class);
        // The request reaches the approval screen as the body, the sender's name and seat, and
        // more fields, joined by semicolons.
        assertTrue(request.getStringExtra("str").startsWith("{\"type\":\"shareScreen\"};张华;2;"));

        // Robolectric only records started activities, so the approval screen is built by hand
        // from the recorded intent.
        TransparentActivity approval = Robolectric.buildActivity(TransparentActivity.class, request).setup().get();
        // The dialog fragment is added asynchronously, so the case waits for its tag.
        OtherTerminal.idleUntil(() -> approval.getSupportFragmentManager().findFragmentByTag("NotifyViews") != null);
        ((DialogFragment) approval.getSupportFragmentManager().findFragmentByTag("NotifyViews"))
                .getView().findViewById(R.id.btn_tips_cancel).performClick();
        String[] answer = other.next(MsgType.MSG_RESPONSE);
        assertNotNull(answer);
        assertEquals("svs/nodes/127.0.0.1", answer[0]);
        assertEquals("shareScreen_refuse", new JSONObject(answer[4]).getString("type"));
    }

    @Test
    public void aVoteSignInEndsWithTheVoteIdQuotedAndAMalformedMessageIsPassedOver() throws Exception {
        open("01", "127.0.0.2");
        // The first message is cut off mid-JSON. The asserts below show that later messages are
        // still handled after it.
        other.publish("svs/all", "张华", "2", MsgType.MSG_VOTE_LOGIN, "{\"action\":", "127.0.0.1");
        other.publish("svs/all", "张华", "2", MsgType.MSG_VOTE_LOGIN, "{\"action\":\"start\",\"data\":{\"id\":\"7\",\"vote_name\":\"议题一\"}}", "127.0.0.1");
        other.publish("svs/all", "张华", "2", MsgType.MSG_VOTE_LOGIN, "{\"action\":\"sign\"}", "127.0.0.1");
        // The vote id from the start message is quoted in both statements.
        assertEquals("select * from vote_logins where login_type<>'02' and vote_id='7'", ql("/do_query", "vote_logins"));
        assertEquals("update votes set sign_status='02'  where id='7'", ql("/endSign", "votes"));
    }

    /** The SQL (form field ql) of the first request to this path whose SQL holds the text, the main looper running meanwhile. */
    private String ql(String path, String text) throws Exception {
        // Up to 150 rounds of 100 ms, about 15 s, running the main looper each round. Each request
        // taken that does not match is dropped for good.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest r = web.takeRequest(100, TimeUnit.MILLISECONDS);
            // The regex keeps only the ql field's value, which is then URL-decoded. With no
            // request, ql is an empty string and nothing matches.
            String ql = r == null ? "" : URLDecoder.decode(r.getBody().readUtf8().replaceAll(".*ql=([^&]*).*", "$1"), "UTF-8");
            if (r != null && r.getPath().equals(path) && ql.contains(text)) {
                return ql;
            }
        }
        // A null here makes the caller's assertEquals fail and show the expected SQL.
        return null;
    }

    @Test
    public void theHostsMessagesOpenTheAttendeesScreens() throws Exception {
        // Here this terminal is seat 2, an attendee at 127.0.0.1.
        open("02", "127.0.0.1");
        String vote = new JSONObject().put("id", "7").put("status", "01").put("vote_mode", "01").put("vote_name", "议题一")
                .put("duration", "90").put("content", "赞成,反对,弃权").put("atts", "{\"pass_rate\":\"60\",\"alone_sign\":\"false\"}")
                .put("meeting_id", "1").put("sign_rate_fact", "100").toString();
        fromHost(MsgType.MSG_VOTE, "{\"action\":\"start\",\"data\":" + vote + "}"); // duration: seconds, as the host's timer counts them
        Intent ballot = started(StartVoteBallotActivity.class);
        assertEquals("议题一", ballot.getStringExtra("title"));
        // duration "90" reaches the ballot as the int extra time.
        assertEquals(90, ballot.getIntExtra("time", 0));
        assertEquals("7", ((VoteBallotEntity) ballot.getSerializableExtra("voteballot")).getId());

        // Closing the same vote opens its result screen, with the vote id and type 1.
        fromHost(MsgType.MSG_VOTE, "{\"action\":\"close\",\"data\":" + vote + "}");
        Intent result = started(CheckResultActivity.class);
        assertEquals("7", result.getStringExtra("id"));
        assertEquals(1, result.getIntExtra("type", 0));

        fromHost(MsgType.MSG_BOARD, "{\"action\":\"start\"}");
        started(PublicPaletteActivity.class);

        fromHost(MsgType.MSG_INFO, "{\"action\":\"show\",\"text\":\"会议暂停...\"}");
        assertEquals("会议暂停...", started(SuspendActivity.class).getStringExtra("text"));

        // A screen share (shareMode 01) opens the player on an rtmp URL that ends in videoName,
        // with flag 1.
        fromHost(MsgType.MSG_SHARE, "{\"action\":\"START\",\"shareMode\":\"01\",\"videoName\":\"screen_push\",\"width\":1280,"
                + "\"height\":800,\"userLabel\":\"主持人\"}");
        Intent screen = started(LivePlayerDemoActivity.class);
        assertEquals("rtmp://127.0.0.1/live/screen_push", screen.getStringExtra("playUrl"));
        assertEquals(1, screen.getIntExtra("flag", 0));

        fromHost(MsgType.MSG_VIDEO_SHARE, "{\"action\":\"START\",\"videoName\":\"video_3\",\"width\":1280,\"height\":720,"
                + "\"userLabel\":\"主持人\",\"pid\":\"3\"}");
        Intent video = started(LivePlayerDemoActivity.class);
        assertEquals("rtmp://127.0.0.1/live/video_3", video.getStringExtra("playUrl"));
        // A video share opens the same player with flag 2, so one screen class serves both and
        // flag tells them apart.
        assertEquals(2, video.getIntExtra("flag", 0));

        // the host's external-video screen sends it to every terminal
        ExternalVideoList2Activity.sendExternalVideo("", new Gson().fromJson(
                "{\"name\":\"摄像机1\",\"ip_addr\":\"127.0.0.9\",\"matrix_id\":\"1\",\"status\":\"0\"}", ExternalViedeoBean.RowsBean.class), "all");
        Intent external = started(VideoExternalVideo2Activity.class);
        assertEquals("127.0.0.9", ((ExternalViedeoBean.RowsBean) external.getSerializableExtra("item")).getIp_addr());
        // The external video screen gets the camera row itself and flag 1.
        assertEquals(1, external.getIntExtra("flag", 0));

        other.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"strContent\":\"大家好\",\"type\":\"all\"}", "127.0.0.3");
        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat shows up as a notification rather than a new screen, so the case waits for one
        // to be posted.
        OtherTerminal.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification chat = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("即时交流", shadowOf(chat).getContentTitle().toString());
        // Tapping it reopens MainActivity with the sender as the friend extra.
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("赵敏", ((Friend) tap.getSerializableExtra("friend")).getUname());

        // An end action in a settings-change message opens the end screen.
        fromHost(MsgType.MSG_SETTING_CHANGE, "{\"action\":\"end\"}");
        started(EndActivity.class);
    }
}

/*
 * Drives the seat chooser on a tablet that has no bound seat, against a stubbed server and message
 * broker. The seat list loads, the first seat is clicked and its confirm prompt accepted, and the
 * activity must then move on to the nameplate screen. The test then checks what that bind left
 * behind: the bind request for the chosen tid, Config.CLIENT_IP taken from the seat row, and the
 * login and terminal-config messages. It also checks the buttons and video plan applied from the
 * settings answer. Last, a malformed seat message must be skipped while the next valid one still
 * triggers a seat reload.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.util.LogUtils;
import svs.meeting.widgets.TipsDialogFragment;

/** A tablet no seat is bound to chooses its seat: the seat is bound to its MAC and it goes on. */
@RunWith(RobolectricTestRunner.class)
public class ShowCheckInActivityTest {
    private VoteStage stage;

    /**
     * JUnit runs this even when the test fails, so the static Config fields filled from the
     * settings answer are nulled before the next test reads them.
     */
    @After
    public void tearDown() throws Exception {
        stage.stop();
        Config.func_config = null;
        Config.clientButtons = null;
        Config.video_plan = null;
    }

    /**
     * Builds one seat row as JSON text with bind_ip set to JSON null, so each seat starts unbound;
     * the name is spliced in unescaped, so it must not hold a quote or backslash.
     */
    private static String seat(int tid, String name, String ip) {
        return "{\"tid\":" + tid + ",\"display_name\":\"" + name + "\",\"ip_addr\":\"" + ip + "\",\"dev_type\":\"02\",\"bind_ip\":null}";
    }

    @Test
    public void choosingASeatBindsTheTabletAndGoesOn() throws Exception {
        // The flag is false here as in the other attendee-side tests, while the host-side tests
        // pass true.
        stage = new VoteStage(false);
        // With no client IP and no client info, the activity treats the tablet as having no seat.
        Config.CLIENT_IP = null;
        Config.clientInfo = null;
        Config.video_plan = null;
        stage.startMqtt();
        // Read through the same utility the app uses, so the bind request and the terminal-config
        // message can be compared with it exactly.
        String mac = LogUtils.getMacAddress(RuntimeEnvironment.getApplication());
        // Two seats are listed, and row 0, which the test clicks, is tid 4.
        stage.answer("devices.mac is not null", "{\"success\":true,\"rows\":[" + seat(4, "赵敏", "127.0.0.3") + ","
                + seat(5, "孙强", "0.0.0.0") + "]}");
        stage.answer("update meeting_devices", "{\"success\":true,\"count\":1}");
        // This is the answer for the lookup of the chosen seat by tid; its ip_addr is what
        // Config.CLIENT_IP must hold afterwards.
        stage.answer("tid='4'", "{\"success\":true,\"rows\":[" + seat(4, "赵敏", "127.0.0.3") + "]}");
        JSONObject client = new JSONObject(seat(4, "赵敏", "127.0.0.3")).put("id", "4").put("isleader", "00")
                .put("display_atts", new JSONObject().put("cardName", "赵敏"));
        // Only btns02 carries a button, and Config.clientButtons is expected to map that label to
        // false once the settings are applied.
        String func = "{\"func_02\":{\"btns01\":[],\"btns02\":[{\"label\":\"呼叫服务\",\"enabled\":\"02\"}],\"btns03\":[],\"btns04\":[],\"btns05\":[]}}";
        // The settings answer reuses Config.meetingInfo as it currently stands and carries
        // video_plan "02", which is asserted below.
        stage.answer("/get_settings", new JSONObject().put("success", true).put("meeting", Config.meetingInfo).put("client", client)
                .put("sign_setting", "{\"allow_sign_again\":true}").put("config", new JSONObject().put("func_config", func).put("video_plan", "02")).toString());

        ActivityController<ShowCheckInActivity> screen = Robolectric.buildActivity(ShowCheckInActivity.class).setup();
        ShowCheckInActivity seats = screen.get();
        RecyclerView grid = seats.findViewById(R.id.rv_data);
        // The seat list loads asynchronously, so the test polls until the adapter holds both rows.
        stage.await(() -> grid.getAdapter().getItemCount() == 2);
        VoteStage.row(grid, 0).findViewById(R.id.ll_show).performClick();
        // Running the main looper lets the dialog fragment attach, so its view is not null when it
        // is read next.
        shadowOf(Looper.getMainLooper()).idle();
        View prompt = TipsDialogFragment.fragmentM.getView();
        assertEquals("我是( 赵敏 )?", ((TextView) prompt.findViewById(R.id.tv_tips_message)).getText().toString());
        prompt.findViewById(R.id.btn_tips_ok).performClick();

        // A one-element array lets the polling lambda hand the started intent back out.
        Intent[] next = new Intent[1];
        stage.await(() -> (next[0] = shadowOf(seats).getNextStartedActivity()) != null);
        assertEquals(ShowDesktopActivity.class.getName(), next[0].getComponent().getClassName());
        // The bind update is found by its prefix, and its where clause must select tid 4, the
        // clicked seat.
        String bind = stage.request("ql=update meeting_devices set terminal_type='02' , bind_ip='" + mac + "'");
        assertTrue(bind.endsWith("and tid='4'"));
        assertEquals("127.0.0.3", Config.CLIENT_IP);
        // Each entry from stage.next is a pair of topic and content, and index 1 is the content.
        assertEquals("{\"action\":\"bind_ip\"}", stage.next(MsgType.MSG_LOGIN)[1]);
        JSONObject regist = new JSONObject(stage.next(MsgType.MSG_TERMINAL_CONFIG)[1]);
        assertEquals("127.0.0.3", regist.getString("registId"));
        assertEquals(mac, regist.getString("mac"));
        assertFalse(Config.clientButtons.getBoolean("呼叫服务"));
        assertEquals("02", Config.video_plan); // the settings answer's video plan, which a host's video share follows

        // a seat message that is not JSON is passed over, and the next one still reloads the seats
        VoteStage.receive(MsgType.MSG_LOGIN, "{\"action\"", "5", "0.0.0.0");
        // Two seat-list requests means the first load plus exactly one reload, so the malformed
        // message caused none.
        VoteStage.receive(MsgType.MSG_LOGIN, "{\"action\":\"unbind_ip\"}", "5", "0.0.0.0");
        stage.await(() -> stage.requests.stream().filter(r -> r.contains("devices.mac is not null")).count() == 2);
        assertEquals(2, stage.requests.stream().filter(r -> r.contains("devices.mac is not null")).count());
        screen.pause().stop().destroy();
    }
}

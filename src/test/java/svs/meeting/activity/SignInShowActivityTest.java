/*
 * Tests the host's sign-in monitor. The meeting row has no sign-in status, so the screen offers to
 * start one; pressing the button must clear earlier logins, set the status to "01", start a
 * 300-second timer and broadcast a start with the duration in minutes. A sign message from seat 2
 * must then raise the signed count, drop that seat from the grid, and leave the total unchanged.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.service.TimerService;

/** The host starts the meeting's sign-in and watches the attendees sign in. */
@RunWith(RobolectricTestRunner.class)
public class SignInShowActivityTest {
    private VoteStage stage;

    @After
    public void tearDown() throws Exception {
        stage.stop();
    }

    @Test
    public void hostWatchesTheMeetingSignIn() throws Exception {
        // true selects the host side, as in the other host tests.
        stage = new VoteStage(true);
        stage.startMqtt();
        // sign_status is null, so the button is expected to read as the start label rather than
        // the running one.
        stage.answer("from meeting where id='1'", "{\"success\":true,\"rows\":[{\"id\":1,\"sign_status\":null}]}");
        stage.answer("from meeting_devices", VoteStage.DEVICES);
        SignInShowActivity activity = Robolectric.buildActivity(SignInShowActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_data);
        TextView sign = activity.findViewById(R.id.tv_sign);
        TextView signed = activity.findViewById(R.id.tv_qd_count);
        // All three devices are listed before anyone signs in, and the signed count becomes 1 as
        // soon as the sign-in starts.
        stage.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 && "启动签到".equals(sign.getText().toString()));

        sign.performClick();
        stage.await(() -> "1".equals(signed.getText().toString()) && "签到中".equals(sign.getText().toString()));
        assertNotNull(stage.request("ql=delete from logins where meeting_id='1'"));
        assertNotNull(stage.request("ql=update meeting set sign_status='01' where id='1'"));
        assertEquals("01", Config.meetingSignStatus);
        Intent timer = shadowOf(activity).getNextStartedService();
        assertEquals(TimerService.class.getName(), timer.getComponent().getClassName());
        // 300 seconds is the same timer that the broadcast carries as 5 in durationMinute.
        assertEquals(300, timer.getIntExtra("time", 0));
        String[] start = stage.next(MsgType.MSG_LOGIN);
        assertNotNull(start);
        assertEquals("svs/all", start[0]);
        JSONObject content = new JSONObject(start[1]);
        assertEquals("start", content.getString("action"));
        assertEquals(5, content.getInt("durationMinute"));

        VoteStage.receive(MsgType.MSG_LOGIN, "{\"action\":\"sign\"}", "2", "127.0.0.2");
        stage.await(() -> "2".equals(signed.getText().toString()));
        assertEquals("2", signed.getText().toString());
        // After the second sign-in the grid holds one row while the total stays 3, so signed seats
        // drop out of the grid.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_all_count)).getText().toString());
    }
}

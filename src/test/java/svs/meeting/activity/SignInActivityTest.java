/*
 * Tests the attendee sign-in screen. The first test goes from the nameplate, which opens the
 * sign-in when the host's start message arrives, through a meeting sign-in and then a vote
 * sign-in. Each sign-in press must lead to MainActivitySec and send one request and one broadcast.
 * The second test opens the screen with auto sign-in on and a refused login. The button must stay
 * usable, an end message must change its label, and after a malformed message a new start must
 * restore the sign-in label.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import svs.meeting.app.MainActivitySec;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;

/** Seat 2 signs in to the meeting from the nameplate, and then to a vote as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private VoteStage stage;

    /**
     * The second test sets isSign to "02", so it is put back to "01" for later tests.
     */
    @After
    public void tearDown() throws Exception {
        stage.stop();
        Config.isSign = "01";
    }

    /** Opens the sign-in with this intent, presses 签到 and answers the screen it goes on to. */
    private Intent signIn(Intent intent) throws InterruptedException {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        SignInActivity screen = controller.get();
        TextView sign = screen.findViewById(R.id.tv_sign);
        // The button must be enabled before the click, otherwise the press would do nothing and
        // the wait below would time out.
        assertTrue(sign.isEnabled());
        sign.performClick();
        Intent[] next = new Intent[1];
        stage.await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(MainActivitySec.class.getName(), next[0].getComponent().getClassName());
        // The screen is torn down so the next call builds a fresh one, and the started intent is
        // returned for the caller to inspect.
        controller.pause().stop().destroy();
        return next[0];
    }

    @Test
    public void signingInToTheMeetingAndToAVote() throws Exception {
        stage = new VoteStage(false);
        // These keys are added to the shared meetingInfo object in place rather than to a new
        // object.
        Config.meetingInfo.put("size", 48).put("meeting_time", "2025-06-18 09:00").put("sign_status", "02");
        Config.display_atts = new JSONObject().put("cardName", "张华");
        Config.isSign = "01";
        Config.sign_statu = 0;
        // The broker connection starts before the nameplate is built, so the start message
        // published below can reach it.
        stage.startMqtt();

        // The start opens the nameplate for a seat with no sign-in; the host then starts the sign-in.
        ShowDesktopActivity nameplate = Robolectric.buildActivity(ShowDesktopActivity.class).setup().get();
        stage.publish(MsgType.MSG_LOGIN, "{\"action\":\"start\"}");
        Intent[] opened = new Intent[1];
        stage.await(() -> (opened[0] = shadowOf(nameplate).getNextStartedActivity()) != null);
        assertEquals(SignInActivity.class.getName(), opened[0].getComponent().getClassName());
        // stage.next returns the start message itself, which shows it went out on the MSG_LOGIN
        // type.
        assertEquals("{\"action\":\"start\"}", stage.next(MsgType.MSG_LOGIN)[1]);

        assertEquals(1, signIn(opened[0]).getIntExtra("sendFlag", 0));
        String login = stage.request("/do_login");
        // The login request must carry the seat number, the meeting id and this tablet's address.
        assertTrue(login.contains("seat_no=2") && login.contains("meeting_id=1") && login.contains("ip_addr=127.0.0.2"));
        // A successful login sets sign_statu to 1, so the nameplate will no longer hand this seat
        // over.
        assertEquals(1, Config.sign_statu);
        assertEquals("{\"action\":\"sign\"}", stage.next(MsgType.MSG_LOGIN)[1]);

        // flag "2" together with a name takes the vote path, which the test expects to send
        // /do_vote_login with vote_id 2.
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("flag", "2").putExtra("name", "议题2"));
        assertTrue(stage.request("/do_vote_login").contains("vote_id=2"));
        assertEquals(2, new JSONObject(stage.next(MsgType.MSG_VOTE_LOGIN)[1]).getInt("vote_id"));
    }

    @Test
    public void aRefusedAutoSignInLeavesTheButtonAndANewRoundSignsIn() throws Exception {
        stage = new VoteStage(false);
        Config.meetingInfo.put("size", 48).put("meeting_time", "2025-06-18 09:00").put("sign_status", "01");
        Config.display_atts = new JSONObject().put("cardName", "张华");
        // isSign "02" with meeting sign_status "01" makes the screen try a sign-in on its own as
        // it opens.
        Config.isSign = "02";
        Config.sign_statu = 0;
        stage.answer("/do_login", "{\"success\":false}");
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        TextView sign = screen.findViewById(R.id.tv_sign);
        // The test waits until the automatic login request has gone out, then checks that the
        // refusal left the button enabled.
        stage.await(() -> stage.request("/do_login") != null);
        assertTrue(sign.isEnabled());

        // the sign-in ends; after a message that is not JSON, a new sign-in starts and the button signs in
        VoteStage.receive(MsgType.MSG_LOGIN, "{\"action\":\"end\"}", "1", "127.0.0.1");
        stage.await(() -> "申请补签".equals(sign.getText().toString()));
        // The malformed message must be skipped without stopping the handling of the start message
        // that follows.
        VoteStage.receive(MsgType.MSG_LOGIN, "{\"action\"", "1", "127.0.0.1");
        VoteStage.receive(MsgType.MSG_LOGIN, "{\"action\":\"start\"}", "1", "127.0.0.1");
        stage.await(() -> "签到".equals(sign.getText().toString()));
        assertEquals("签到", sign.getText().toString());
    }
}

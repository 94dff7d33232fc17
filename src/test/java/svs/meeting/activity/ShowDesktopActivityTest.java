/*
 * Checks the nameplate screen in three setups that share static Config. With sign-in status "02"
 * it shows the card name, and the meeting name in the configured colour, hides the tip, and
 * finishes on back. With status "01" and an intent marking a seat that has left, it shows the
 * left-meeting tip, starts nothing and ignores back. With status "01" and a plain intent, it hands
 * over to SignInActivity and finishes.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svs.meeting.app.R;
import svs.meeting.data.Config;

@RunWith(RobolectricTestRunner.class)
public class ShowDesktopActivityTest {

    @Test
    public void nameplateShowsCardNameAndTitleAndHandsOverToARunningSignIn() throws Exception {
        Config.meetingSignStatus = "02";
        // 0 marks the seat as not signed in, which is the case the later handover depends on.
        Config.sign_statu = 0;
        // The colour has no leading '#', so the screen must add one before parsing, as the colour
        // assertion below shows.
        Config.meetingInfo = new JSONObject("{\"name\":\"季度工作例会\",\"logo\":\"upload/logo.png\",\"size\":48,\"color\":\"1e3a5f\"}");
        Config.clientInfo = new JSONObject("{\"tid\":\"2\",\"display_name\":\"张华\",\"display_atts\":{\"cardName\":\"张华 财务部\"}}");

        ShowDesktopActivity menu = Robolectric.buildActivity(ShowDesktopActivity.class).setup().get();
        TextView title = menu.findViewById(R.id.tv_title);
        assertEquals("张华 财务部", ((TextView) menu.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("季度工作例会", title.getText().toString());
        assertEquals(Color.parseColor("#1e3a5f"), title.getCurrentTextColor());
        assertEquals(View.GONE, menu.findViewById(R.id.tv_tips).getVisibility());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());

        // From here on the meeting's sign-in runs: only a seat that hasn't signed in is handed over.
        Config.meetingSignStatus = "01";
        // flag "1" with isEnd true is the intent a seat gets after leaving the meeting.
        Intent left = new Intent(RuntimeEnvironment.getApplication(), ShowDesktopActivity.class)
                .putExtra("flag", "1").putExtra("isEnd", true);
        ShowDesktopActivity afterLeave = Robolectric.buildActivity(ShowDesktopActivity.class, left).setup().get();
        TextView tips = afterLeave.findViewById(R.id.tv_tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("您已离开会议，签到已结束", tips.getText().toString());
        // No handover happens here even though sign-in is running, because the seat has left.
        assertNull(shadowOf(afterLeave).getNextStartedActivity());
        afterLeave.onBackPressed();
        assertFalse(afterLeave.isFinishing());

        // A plain intent with sign_statu still 0 must start SignInActivity and pass on status
        // "01".
        ShowDesktopActivity waiting = Robolectric.buildActivity(ShowDesktopActivity.class).setup().get();
        Intent signIn = shadowOf(waiting).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("01", signIn.getStringExtra("sign_status"));
        assertTrue(waiting.isFinishing());
        // meetingSignStatus is static, so it is cleared for the tests that follow.
        Config.meetingSignStatus = "";
    }
}

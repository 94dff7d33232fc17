/*
 * Puts a meeting name and logo into Config.meetingInfo, opens EndActivity, and checks that it
 * shows the meeting name and an ended message, and that pressing back leaves it open.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import svs.meeting.app.R;
import svs.meeting.data.Config;

@RunWith(RobolectricTestRunner.class)
public class EndActivityTest {

    @Test
    public void endScreenShowsTheMeetingIsOverAndKeepsBack() throws Exception {
        // This is set before setup, and the title assertion below shows the screen reads the name
        // from here.
        Config.meetingInfo = new JSONObject().put("name", "季度工作例会").put("logo", "upload/logo.png");
        EndActivity screen = Robolectric.buildActivity(EndActivity.class).setup().get();
        assertEquals("季度工作例会", ((TextView) screen.findViewById(R.id.tv_mett_title)).getText().toString());
        assertEquals("会议已结束", ((TextView) screen.findViewById(R.id.tv_mett_msg)).getText().toString());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }
}

/*
 * Tests the host's answer screen for a request passed in as one string of json, name, seat, time
 * and ip separated by semicolons. A speaking request from another seat must show a confirm dialog,
 * and accepting it must finish the screen and send a speaker_agree reply to the requester's node
 * topic. Two requests that cannot be answered, one from this terminal's own seat and address and
 * one whose first field is not JSON, must finish the screen at once.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;

@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {

    @Test
    public void hostAgreesAndTheRequesterIsTold() throws Exception {
        Config.CLIENT_IP = "127.0.0.2";
        // This terminal is the host, tid 1, so a request carrying seat 1 and this address comes
        // from itself.
        Config.clientInfo = new JSONObject("{\"tid\":\"1\",\"display_name\":\"主持人\",\"dev_type\":\"01\"}");
        try (OtherTerminal attendee = new OtherTerminal()) {
            // MSG_REQUEST content as LocalService hands it on: json;name;seat;time;ip
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransparentActivity.class)
                    .putExtra("str", "{\"type\":\"speaker\"};张华;2;1700000000000;127.0.0.1");
            TransparentActivity screen = Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
            // Running the main looper lets the dialog fragment attach before it is looked up by
            // its tag.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NotifyViews");
            assertNotNull(dialog);
            assertEquals("张华申请发言，是否同意？",
                    ((TextView) dialog.getView().findViewById(R.id.tv_tips_message)).getText().toString());
            dialog.getView().findViewById(R.id.btn_tips_ok).performClick();
            assertTrue(screen.isFinishing());

            String[] reply = attendee.next(MsgType.MSG_RESPONSE);
            assertNotNull(reply);
            // The reply goes to the node topic built from the request's last field, the
            // requester's ip.
            assertEquals("svs/nodes/127.0.0.1", reply[0]);
            assertEquals("主持人", reply[1]);
            // The reply type is the request type with "_agree" appended.
            assertEquals("speaker_agree", new JSONObject(reply[4]).getString("type"));
        }
    }

    @Test
    public void aRequestThereIsNothingToAnswerForClosesTheScreen() throws Exception {
        Config.CLIENT_IP = "127.0.0.2";
        Config.clientInfo = new JSONObject("{\"tid\":\"1\",\"display_name\":\"主持人\",\"dev_type\":\"01\"}");
        // The first string carries this terminal's own seat and address, and the second has a
        // plain word where the json field should be.
        for (String str : new String[]{"{\"type\":\"speaker\"};主持人;1;1700000000000;127.0.0.2", "speaker;张华;2;1700000000000;127.0.0.1"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransparentActivity.class).putExtra("str", str);
            TransparentActivity screen = Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
            assertTrue(str, screen.isFinishing());
        }
    }
}

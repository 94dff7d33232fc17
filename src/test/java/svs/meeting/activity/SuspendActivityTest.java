/*
 * Checks the pause screen opened with a pause text. It shows the meeting name and the text and
 * stays open when back is pressed. A broadcast info message that is not JSON is skipped. A
 * following quit message with a text replaces the shown text, and the screen finishes only after a
 * delay of about two seconds.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;

@RunWith(RobolectricTestRunner.class)
public class SuspendActivityTest {

    @Test
    public void pauseScreenStaysUntilTheMeetingGoesOn() throws Exception {
        Config.CLIENT_IP = "127.0.0.1";
        Config.meetingInfo = new JSONObject().put("name", "季度工作例会").put("logo", "upload/logo.png");
        // The try-with-resources block closes the other terminal even when an assertion fails.
        try (OtherTerminal host = new OtherTerminal()) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuspendActivity.class)
                    .putExtra("text", "会议暂停...").putExtra("action", "show");
            SuspendActivity screen = Robolectric.buildActivity(SuspendActivity.class, intent).setup().get();
            TextView msg = screen.findViewById(R.id.tv_mett_msg);
            assertEquals("季度工作例会", ((TextView) screen.findViewById(R.id.tv_mett_title)).getText().toString());
            assertEquals("会议暂停...", msg.getText().toString());
            // A full back press, down then up, is sent so the key handling sees a complete press.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(screen.isFinishing());

            // a message that is not JSON is passed over, and the next one still ends the pause
            host.publish("svs/all", "主持人", "1", MsgType.MSG_INFO, "会议继续进行...", "127.0.0.2");
            // A quit message must first replace the shown text with its text field, not close the
            // screen at once.
            host.publish("svs/all", "主持人", "1", MsgType.MSG_INFO, "{\"action\":\"quit\",\"text\":\"会议继续进行...\"}", "127.0.0.2");
            OtherTerminal.idleUntil(() -> "会议继续进行...".equals(msg.getText().toString()));
            assertEquals("会议继续进行...", msg.getText().toString());
            assertFalse(screen.isFinishing());
            // The screen is still open right after the text changes and is finishing once 2100 ms
            // of looper time have passed, so the close is delayed by less than that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertTrue(screen.isFinishing());
        }
    }
}

/*
 * Drives AuthService with three auth_rep messages published on svs/all from an OtherTerminal. A
 * show message puts up an overlay holding the detail text, and a normal message removes it. An
 * exit message opens a showExitView dialog in the running EndActivity, whose OK button kills the
 * process and finishes the activity. The overlay is found by scanning the views the shadow window
 * manager holds, and each step waits through idleUntil before asserting.
 */
package svs.meeting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import svs.meeting.activity.EndActivity;
import svs.meeting.activity.OtherTerminal;
import svs.meeting.app.R;
import svs.meeting.data.Config;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    @Test
    public void overlayShowsHidesAndExitEndsTheApp() throws Exception {
        // Client IP, sign-in state and meeting info are set before the service is created.
        Config.CLIENT_IP = "127.0.0.1";
        Config.sign_statu = 1;
        Config.meetingInfo = new JSONObject().put("name", "季度工作例会").put("logo", "upload/logo.png");
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The terminal is closed by try-with-resources, after the service has been destroyed at
        // the end of the block.
        try (OtherTerminal server = new OtherTerminal()) {
            // The exit dialog is later looked up in this activity's fragment manager.
            EndActivity screen = Robolectric.buildActivity(EndActivity.class).setup().get();
            ServiceController<AuthService> auth = Robolectric.buildService(AuthService.class).create();

            server.publish("svs/all", "server", "0", "server_rep",
                    "{\"action\":\"auth_rep\",\"type\":\"show\",\"detail\":\"授权将于3天后到期\",\"extra\":null}", "127.0.0.1");
            // The message arrives through the broker, so the check waits for the overlay rather
            // than asserting at once.
            OtherTerminal.idleUntil(() -> banner(wm) != null);
            assertEquals("授权将于3天后到期", ((TextView) banner(wm)).getText().toString());

            server.publish("svs/all", "server", "0", "server_rep",
                    "{\"action\":\"auth_rep\",\"type\":\"normal\",\"extra\":null}", "127.0.0.1");
            // After a normal message, no window view holding show_text remains.
            OtherTerminal.idleUntil(() -> banner(wm) == null);
            assertNull(banner(wm));

            server.publish("svs/all", "server", "0", "server_rep",
                    "{\"action\":\"auth_rep\",\"type\":\"exit\",\"detail\":\"授权已过期\",\"extra\":null}", "127.0.0.1");
            OtherTerminal.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("showExitView") != null);
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showExitView");
            assertNotNull(dialog);
            assertEquals("授权已过期", ((TextView) dialog.getView().findViewById(R.id.tv_tips_message)).getText().toString());
            dialog.getView().findViewById(R.id.btn_tips_ok).performClick();
            // Pressing OK is expected both to kill this process and to finish the activity.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
            assertTrue(screen.isFinishing());
            auth.destroy();
        }
    }

    /** The overlay's text view, while the overlay is on the screen. */
    private static View banner(WindowManager wm) {
        // Returns the show_text view of the first added window view that holds one, or null when
        // none does.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View text = v.findViewById(R.id.show_text);
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}

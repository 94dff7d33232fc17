/*
 * Opens the privacy terms with KEY_TITLE set to "unAuto" and checks their three buttons.
 * btn_cancel and btn_back each finish the screen without starting anything or storing a time;
 * btnOk finishes it, starts SplashActivity and stores a time above zero. Each press uses a fresh
 * activity from open().
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svs.meeting.util.SharePreferenceUtil;

/** The privacy terms, opened from the main screen's "my" menu: agree, disagree and back. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private PrivacyActivity open() {
        // The "unAuto" title extra is the one passed when the terms are opened from the main
        // screen's menu.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).putExtra("KEY_TITLE", "unAuto");
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    }

    @Test
    public void agreeingIsRecordedAndGoesToTheStartWhileDisagreeAndBackOnlyClose() {
        SharePreferenceUtil prefs = SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        // Both closing buttons are checked before the agree button, since the stored time stays
        // set once btnOk has been pressed.
        for (int button : new int[]{R.id.btn_cancel, R.id.btn_back}) {
            PrivacyActivity privacy = open();
            // In this mode the btn_tousu button is hidden.
            assertEquals(View.GONE, privacy.findViewById(R.id.btn_tousu).getVisibility());
            privacy.findViewById(button).performClick();
            assertTrue(privacy.isFinishing());
            assertNull(shadowOf(privacy).getNextStartedActivity());
            // A stored time of 0 means nothing was recorded as agreed.
            assertEquals(0, prefs.getTime());
        }

        PrivacyActivity privacy = open();
        privacy.findViewById(R.id.btnOk).performClick();
        assertTrue(privacy.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getTime() > 0);
    }
}

/*
 * Types a note into NotesActivity, takes the screen through pause, stop and destroy, then opens a
 * fresh NotesActivity and expects the same text back in et_notes.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import svs.meeting.app.R;
import svs.meeting.data.Config;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    @Test
    public void notesAreKeptWhenTheScreenIsLeft() throws Exception {
        // Set before either screen is built, so both instances see meeting id 1.
        Config.meetingInfo = new JSONObject().put("id", "1");
        ActivityController<NotesActivity> first = Robolectric.buildActivity(NotesActivity.class).setup();
        ((EditText) first.get().findViewById(R.id.et_notes)).setText("预算：下季度增加10%");
        first.pause().stop().destroy();

        NotesActivity again = Robolectric.buildActivity(NotesActivity.class).setup().get();
        assertEquals("预算：下季度增加10%", ((EditText) again.findViewById(R.id.et_notes)).getText().toString());
    }
}

/*
 * Keeps one free-text note per meeting in the private "notes" SharedPreferences file. onCreate
 * builds a key from the current meeting id and fills the editor from it, and onPause writes the
 * editor text back under the same key, so the note survives leaving the screen.
 */
package svs.meeting.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import svs.meeting.app.R;
import svs.meeting.data.Config;

/**
 * Meeting notes ("会议笔记"): one text per meeting, kept on the device whenever the screen is left
 * and shown again when it is opened.
 */
public class NotesActivity extends BaseActivity {
    private EditText mEtNotes;
    private SharedPreferences mNotes;
    private String mKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("会议笔记");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEtNotes = findViewById(R.id.et_notes);
        mNotes = getSharedPreferences("notes", MODE_PRIVATE);
        // The key is fixed once here, so the text read in onCreate and the text written in onPause
        // always use the same entry.
        mKey = "meeting_" + Config.meetingInfo.optString("id");
        mEtNotes.setText(mNotes.getString(mKey, ""));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // apply() stores the text without blocking the pause, and onPause also runs when the home
        // button calls finish().
        mNotes.edit().putString(mKey, mEtNotes.getText().toString()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

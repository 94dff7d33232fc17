package svs.meeting.activity;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.data.Config;

/**
 * 公共白板: the meeting's shared whiteboard, opened when a MSG_BOARD "start" arrives (or by the
 * attendee who starts it). It is FilesShowOfPublic on a blank public board (the documents under uid
 * "00"), or on the document a "dataInfo" names with FilesShowOfPublic's keys. Closing it clears
 * Config.isBroadStart, so the next start opens it again.
 */
public class PublicPaletteActivity extends FilesShowOfPublic {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        JSONObject dataInfo = new JSONObject();
        if (intent.hasExtra("dataInfo")) {
            try {
                dataInfo = new JSONObject(intent.getStringExtra("dataInfo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra("file_id", dataInfo.optString("file_id", "0"));
        intent.putExtra("file_name", dataInfo.optString("file_name", "公共白板"));
        intent.putExtra("file_path", dataInfo.optString("file_path", "blank"));
        intent.putExtra("page_count", dataInfo.optString("page_count", "1"));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Config.isBroadStart = 0;
        super.onDestroy();
    }
}

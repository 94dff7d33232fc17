/*
 * Checks the older file screen's two tabs against a local server that answers every query with a
 * JSON rows list. The server decodes each form body and returns one file only for a query on
 * file_type '00', and an empty list for anything else. The test waits for the public tab to show
 * that one row, then switches to the private tab and waits for the list to empty. The static
 * Config is pointed at the server and filled in before the activity is built.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.data.Config;
import svs.meeting.util.RequestManager;

/** The older 会议资料 screen of seat 2 of meeting 1: the meeting's files, then the seat's own (none). */
@RunWith(RobolectricTestRunner.class)
public class FilesActivityBackUuPTest {

    @Test
    public void anEmptyTabShowsNoRows() throws Exception {
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The form body is URL-decoded before the check, because the quotes and equals
                // sign in file_type='00' arrive encoded.
                String rows = URLDecoder.decode(request.getBody().readUtf8(), StandardCharsets.UTF_8).contains("file_type='00'")
                        ? "[{\"id\":2,\"file_name\":\"notice.pdf\",\"file_path\":\"upload/files/notice.pdf\",\"file_ext\":\"pdf\","
                        + "\"upload_time\":\"2025-06-17 16:05:00\",\"father_id\":null,\"document_id\":null}]" : "[]";
                // The success flag and rows array are wrapped the same way for both answers, so
                // the only difference is the row count.
                return new MockResponse().setBody("{\"success\":true,\"rows\":" + rows + "}");
            }
        });
        web.start();
        String url = web.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        // The request manager is reset only after WEB_URL has been pointed at this server.
        RequestManager.getInstance().resetRequestManager();
        Config.meetingId = 1;
        Config.meetingInfo = new JSONObject().put("id", 1).put("name", "季度工作例会");
        Config.clientInfo = new JSONObject().put("tid", "2").put("dev_type", "02");
        ActivityController<FilesActivityBackUuP> controller = Robolectric.buildActivity(FilesActivityBackUuP.class).setup();
        try {
            ListView list = controller.get().findViewById(R.id.listview1);
            // The list fills after an asynchronous answer, so the test waits for it before
            // asserting.
            OtherTerminal.idleUntil(() -> list.getCount() == 1);
            assertEquals(1, list.getCount());
            // The seat's own tab sends a query without file_type='00', so the server answers it
            // with an empty list.
            controller.get().findViewById(R.id.tv_private).performClick();
            OtherTerminal.idleUntil(() -> list.getCount() == 0);
            assertEquals(0, list.getCount());
        } finally {
            // The activity is destroyed before the server shuts down, in finally, so a failed
            // assert still releases both.
            controller.pause().stop().destroy();
            web.shutdown();
        }
    }
}

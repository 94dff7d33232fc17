/*
 * Runs the file screen against a local server that acts as both the query API and a file server.
 * Queries get one file named by path and body, or, when rootRows is set, a fixed root list with
 * empty folders. Requests for agenda.pdf are served by byte range from a fixed 50000-byte array.
 * setUp points the static Config and the request manager at the server and builds the activity.
 * The cases then switch tabs, open rows and folders, and download a file through the same list
 * view. All of them read rows through row(), which first runs the main looper.
 */
package svs.meeting.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import svs.meeting.activity.FilesShowOfPerson;
import svs.meeting.activity.FilesShowOfPublic;
import svs.meeting.activity.OtherTerminal;
import svs.meeting.list.FileItem;
import svs.meeting.util.RequestManager;

/**
 * 会议资料 of seat 2 of meeting 1: the public, private and download lists, and a download.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {

    /**
     * The body served for agenda.pdf; the downloaded file is compared against it byte for byte.
     */
    private static final byte[] PDF = new byte[50000];

    static {
        // The values repeat every 251 bytes, which is odd and so does not line up with
        // power-of-two chunk sizes. A part written at the wrong offset therefore changes the bytes
        // compared at the end.
        for (int i = 0; i < PDF.length; i++) {
            PDF[i] = (byte) (i % 251);
        }
    }

    private MockWebServer web;
    private ActivityController<FilesActivity> controller;
    private FilesActivity files;
    private ListView list;
    /** The rows of the lists at the root, when a case gives them (a folder's list is then empty). */
    private volatile String rootRows;

    @Before
    public void setUp() throws Exception {
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read once here, because the branches below may all need it.
                String body = request.getBody().readUtf8();
                if (request.getPath().equals("/upload/files/agenda.pdf")) {
                    // as a file server answers: "Range: bytes=a-[b]" with 206 and that part
                    String[] range = request.getHeader("Range").substring(6).split("-", -1);
                    int from = Integer.parseInt(range[0]);
                    // An open end means up to the last byte. "bytes=0-" gives 0 to 49999, so all
                    // 50000 bytes come back in one response.
                    int to = range[1].isEmpty() ? PDF.length - 1 : Integer.parseInt(range[1]);
                    return new MockResponse().setResponseCode(206).setHeader("Content-Type", "application/pdf")
                            .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + PDF.length)
                            .setBody(new Buffer().write(PDF, from, to - from + 1));
                }
                // rootRows is volatile because the test thread sets it while this dispatcher runs
                // on the server's thread. A query naming a father_id with a digit is a folder's
                // contents and gets an empty list.
                if (rootRows != null) {
                    return new MockResponse().setBody("{\"success\":true,\"rows\":" + (body.matches(".*father_id=[0-9].*") ? "[]" : rootRows) + "}");
                }
                // The download list path gets agenda.pdf, a file_type=11 query (the private tab)
                // gets plan.pdf, and any other query gets notice.pdf.
                String name = request.getPath().equals("/get_soure_file_list") ? "agenda.pdf"
                        : body.contains("file_type=11") ? "plan.pdf" : "notice.pdf";
                return new MockResponse().setBody("{\"success\":true,\"rows\":[{\"id\":2,\"file_name\":\"" + name
                        + "\",\"file_path\":\"upload/files/" + name + "\",\"file_ext\":\"pdf\",\"file_type\":\"00\","
                        + "\"upload_time\":\"2025-06-17 16:05:00\",\"page_count\":2,\"password\":null}]}");
            }
        });
        web.start();
        String url = web.url("/").toString();
        svs.meeting.data.Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        svs.meeting.data.Config.meetingId = 1;
        svs.meeting.data.Config.meetingInfo = new JSONObject().put("id", 1).put("name", "季度工作例会");
        svs.meeting.data.Config.clientInfo = new JSONObject().put("tid", "2").put("dev_type", "02").put("isleader", "00");
        // setup takes the activity through create, start and resume, so the first tab's query is
        // already sent when a test begins.
        controller = Robolectric.buildActivity(FilesActivity.class).setup();
        files = controller.get();
        list = files.findViewById(R.id.listview1);
    }

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed before the server shuts down, after each case.
        controller.pause().stop().destroy();
        web.shutdown();
    }

    @Test
    public void tabsListTheirFiles() throws Exception {
        // The public list arrives asynchronously, so the case waits for its first row.
        OtherTerminal.idleUntil(() -> "notice.pdf".equals(row(0).getFile_name()));
        assertEquals("notice.pdf", row(0).getFile_name());
        list.performItemClick(null, 0, 0);
        // A row on the public tab opens the public viewer.
        assertEquals(FilesShowOfPublic.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
        // The private tab's query carries file_type=11, so its only row is plan.pdf.
        files.findViewById(R.id.tv_private).performClick();
        OtherTerminal.idleUntil(() -> "plan.pdf".equals(row(0).getFile_name()));
        assertEquals("plan.pdf", row(0).getFile_name());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(FilesShowOfPerson.class.getName(), open.getComponent().getClassName());
        // The viewer is handed the row's server-relative path, not a full URL.
        assertEquals("upload/files/plan.pdf", open.getStringExtra("file_path"));
    }

    @Test
    public void foldersOpenAndCloseAfterTheShareButton() throws Exception {
        OtherTerminal.idleUntil(() -> "notice.pdf".equals(row(0).getFile_name()));
        // The share button is pressed before the folder list is loaded.
        files.findViewById(R.id.btn_pmgx).performClick();
        // rootRows is set before the tab switch, so the coming root query returns two folders, the
        // second with password 1234.
        rootRows = "[{\"id\":7,\"file_name\":\"资料\",\"file_ext\":\"catalog\",\"upload_time\":\"2025-06-17 16:05:00\"},"
                + "{\"id\":8,\"file_name\":\"保密\",\"file_ext\":\"catalog\",\"upload_time\":\"2025-06-17 16:05:00\",\"password\":\"1234\"}]";
        files.findViewById(R.id.tv_private).performClick();
        OtherTerminal.idleUntil(() -> "资料".equals(row(0).getFile_name()));
        assertEquals("资料", row(0).getFile_name());
        // Opening a folder sends a query with its father_id, which the server answers empty, so
        // the empty view appears.
        list.performItemClick(null, 0, 0);
        OtherTerminal.idleUntil(() -> files.findViewById(R.id.empty).getVisibility() == View.VISIBLE); // the folder's answer is in
        // Going back reloads the root, which again holds both folders.
        files.findViewById(R.id.folder_back).performClick();
        OtherTerminal.idleUntil(() -> list.getCount() == 2);
        // The second folder has a password, so opening it asks for one in a dialog first.
        list.performItemClick(null, 1, 1);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("1234");
        // After the right password the folder opens. It too is empty, and the back button stays
        // shown because the screen is inside a folder.
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OtherTerminal.idleUntil(() -> files.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, files.findViewById(R.id.folder_back).getVisibility());
    }

    @Test
    public void downloadTabFetchesTheFileAndOpensIt() throws Exception {
        // granted at the main screen's first start, as Aria needs
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Aria checks the free space first
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The download tab's list comes from /get_soure_file_list, so its one row is agenda.pdf.
        files.findViewById(R.id.tv_download).performClick();
        OtherTerminal.idleUntil(() -> "agenda.pdf".equals(row(0).getFile_name()));
        // The row starts at process "0", meaning nothing has been fetched yet.
        assertEquals("0", row(0).getProcess());
        // Tapping a file that has not been downloaded starts the download, served by the Range
        // branch above.
        list.performItemClick(null, 0, 0);
        // The wait ends once the row shows "100".
        OtherTerminal.idleUntil(() -> "100".equals(row(0).getProcess()));
        // The saved file must hold exactly the 50000 served bytes.
        assertArrayEquals(PDF, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "meeting/agenda.pdf").toPath()));
        // Once the download is complete, the screen hands the file to a viewer as application/pdf.
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    /** The row's item as the list's adapter holds it now (an empty one while the list is empty). */
    private FileItem row(int i) {
        // Idling first lets adapter updates that were posted to the main thread land before the
        // count is read. Returning an empty item, not throwing, lets idleUntil predicates compare
        // names while the list is still empty.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getCount() > i ? (FileItem) list.getAdapter().getItem(i) : new FileItem();
    }
}

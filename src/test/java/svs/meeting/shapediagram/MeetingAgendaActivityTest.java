/*
 * Opens MeetingAgendaActivity against a MockWebServer that holds one agenda answer. The first test
 * checks the query the activity sends, the toolbar title with the total time, the rows, and the
 * link to FilesActivity. The second gives a dev_type 04 terminal a function config whose btns02
 * holds 会议议程, and an item whose speak_time is null. Both tests set WEB_URL, meeting info and
 * client info as static Config fields before building the activity.
 */
package svs.meeting.shapediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.app.FilesActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.RequestManager;

@RunWith(RobolectricTestRunner.class)
public class MeetingAgendaActivityTest {

    @Test
    public void agendaListsTheItemsWithTheirTotalTime() throws Exception {
        MockWebServer server = new MockWebServer();
        // One response is queued, for the agenda query.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"rows\":["
                + "{\"name\":\"开场致辞\",\"speaker\":\"王明\",\"begin_time\":\"09:00\",\"end_time\":\"09:10\",\"speak_time\":10},"
                + "{\"name\":\"季度工作总结\",\"speaker\":\"李主任\",\"begin_time\":\"09:10\",\"end_time\":\"09:50\",\"speak_time\":40},"
                + "{\"name\":\"预算方案表决\",\"speaker\":\"张华\",\"begin_time\":\"09:50\",\"end_time\":\"10:30\",\"speak_time\":40}]}"));
        server.start();
        String url = server.url("/").toString();
        // Drops the trailing slash; the query's path is then expected to be /do_query.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.meetingId = 1;
        Config.meetingInfo = new JSONObject().put("id", 1).put("flatTheme", "blue");
        Config.clientInfo = new JSONObject().put("dev_type", "02").put("isleader", "00");
        try {
            MeetingAgendaActivity agenda = Robolectric.buildActivity(MeetingAgendaActivity.class).setup().get();
            RecordedRequest query = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("/do_query", query.getPath());
            // The body is form-encoded, so it is decoded before the SQL text is matched.
            assertTrue(URLDecoder.decode(query.getBody().readUtf8(), "UTF-8").contains("from agendas where meeting_id =1 "));
            Toolbar toolbar = agenda.findViewById(R.id.toolbar);
            OtherTerminal.idleUntil(() -> toolbar.getTitle() != null);
            // 10 + 40 + 40 = 90 minutes of speak_time, shown as 1.5 hours.
            assertEquals("会议议程安排  （预计需要时间1.5小时)", toolbar.getTitle().toString());

            RecyclerView list = agenda.findViewById(R.id.agenda_recyclerView);
            // Measured and laid out at 1280 by 800, so view holders exist for the rows read below.
            list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1280, 800);
            assertEquals(3, list.getAdapter().getItemCount());
            View second = list.findViewHolderForAdapterPosition(1).itemView;
            // Row numbers are one-based: position 1 shows 2, its times joined by ~, and its
            // speak_time of 40 followed by 分钟.
            assertEquals("2", ((TextView) second.findViewById(R.id.agenda_text1)).getText().toString());
            assertEquals("09:10~09:50", ((TextView) second.findViewById(R.id.agenda_text2)).getText().toString());
            assertEquals("季度工作总结", ((TextView) second.findViewById(R.id.agenda_text3)).getText().toString());
            assertEquals("40分钟", ((TextView) second.findViewById(R.id.agenda_text5)).getText().toString());

            agenda.findViewById(R.id.to_file_activity).performClick();
            // The files button is expected to start FilesActivity.
            assertEquals(FilesActivity.class.getName(), shadowOf(agenda).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void bigScreenOpensTheAgendaWithAnItemWithoutSpeakingTime() throws Exception {
        MockWebServer server = new MockWebServer();
        // The second item's speak_time is null.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"rows\":["
                + "{\"name\":\"开场致辞\",\"speaker\":\"王明\",\"begin_time\":\"09:00\",\"end_time\":\"09:30\",\"speak_time\":30},"
                + "{\"name\":\"自由讨论\",\"speaker\":\"全体\",\"begin_time\":\"09:30\",\"end_time\":\"10:00\",\"speak_time\":null}]}"));
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.meetingId = 1;
        Config.meetingInfo = new JSONObject().put("id", 1).put("flatTheme", "blue");
        // dev_type 04, with a config whose only button, 会议议程, is under btns02.
        Config.clientInfo = new JSONObject().put("dev_type", "04").put("isleader", "00");
        String buttons = "{\"btns01\":[],\"btns02\":[{\"label\":\"会议议程\"}],\"btns05\":[]}";
        Config.func_config = new JSONObject("{\"func_01\":" + buttons + ",\"func_02\":" + buttons + ",\"func_05\":" + buttons + "}");
        try {
            MeetingAgendaActivity agenda = Robolectric.buildActivity(MeetingAgendaActivity.class).setup().get();
            Toolbar toolbar = agenda.findViewById(R.id.toolbar);
            OtherTerminal.idleUntil(() -> toolbar.getTitle() != null);
            // 30 minutes from the first item and nothing from the null one give 0.5 hours.
            assertEquals("会议议程安排  （预计需要时间0.5小时)", String.valueOf(toolbar.getTitle()));
            // The item without speaking time is still listed.
            assertEquals(2, ((RecyclerView) agenda.findViewById(R.id.agenda_recyclerView)).getAdapter().getItemCount());
        } finally {
            // Reset so that the static config does not carry over into other tests.
            Config.func_config = null;
            server.shutdown();
        }
    }
}

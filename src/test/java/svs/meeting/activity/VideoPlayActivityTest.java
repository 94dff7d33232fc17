/*
 * Tests sharing a listed video with all terminals. As host with video_plan "02", the pick must ask
 * the server to transcode the file and then start the live player on an rtmp URL built from
 * LOCAL_HOST and the returned videoName. Once built, that player announces the stream to the other
 * terminal. As an attendee, the pick must first send a videoPlay request to the host, skip a reply
 * that is not JSON, and play the file URL once an agree reply arrives. Static Config fields and
 * the mock server are reset in finally blocks.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import svs.meeting.app.LivePlayerDemoActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.util.RequestManager;
import svs.meeting.widgets.TipsDialogFragment;

/** The host shares a meeting video: the server transcodes it and the live player announces the stream. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    @Test
    public void hostSharesAVideoAsALiveStream() throws Exception {
        // The dispatcher runs on the mock server's threads while the test reads the list, so a
        // copy-on-write list keeps those reads consistent.
        List<String> requests = new CopyOnWriteArrayList<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body;
                try {
                    // Form bodies are URL-decoded, so the assertions can match plain text such as
                    // path=upload/video/meeting.mp4.
                    body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                requests.add(request.getPath() + " " + body);
                // The transcode call answers pid 5 and videoName video_5, which reappear in
                // Config.PID, the play URL and the START message.
                if (request.getPath().equals("/ffmpegVideo")) {
                    return new MockResponse().setBody("{\"success\":true,\"pid\":\"5\",\"videoName\":\"video_5\"}");
                }
                // A query that names meeting_videos gets the one video row, and any other query
                // gets the two device rows.
                String rows = body.contains("meeting_videos")
                        ? "{\"id\":1,\"file_name\":\"会议回顾.mp4\",\"file_path\":\"upload/video/meeting.mp4\",\"file_ext\":\"mp4\",\"upload_time\":\"2025-06-17\"}"
                        : "{\"tid\":\"1\",\"ip_addr\":\"127.0.0.2\",\"dev_type\":\"01\"},{\"tid\":\"2\",\"ip_addr\":\"127.0.0.1\",\"dev_type\":\"02\"}";
                return new MockResponse().setBody("{\"success\":true,\"rows\":[" + rows + "]}");
            }
        });
        server.start();
        String url = server.url("/").toString();
        // The trailing slash is cut off because the paths that follow it start with a slash.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.LOCAL_HOST = "127.0.0.1";
        Config.CLIENT_IP = "127.0.0.2";
        Config.meetingId = 1;
        Config.meetingInfo = new JSONObject().put("id", 1).put("shareOpen", "02");
        Config.clientInfo = new JSONObject().put("tid", "1").put("display_name", "主持人").put("dev_type", "01").put("isleader", "00");
        Config.receiveVideo = true;
        Config.video_plan = "02"; // the settings' choice: shared videos go out transcoded, as live streams
        try (OtherTerminal attendee = new OtherTerminal()) {
            VideoPlayActivity list = playTheListedVideoForAll();

            Intent[] live = new Intent[1];
            OtherTerminal.idleUntil(() -> (live[0] = shadowOf(list).getNextStartedActivity()) != null);
            // The request log is the failure message, so a failed match shows what was actually
            // sent.
            assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/ffmpegVideo ") && r.contains("path=upload/video/meeting.mp4")
                    && r.contains("execType=start")));
            assertEquals(LivePlayerDemoActivity.class.getName(), live[0].getComponent().getClassName());
            assertEquals("rtmp://127.0.0.1/live/video_5", live[0].getStringExtra("playUrl"));
            assertEquals(2, live[0].getIntExtra("flag", 0));
            assertEquals("04", live[0].getStringExtra("shareType"));
            // The pid from the transcode answer is kept in Config, and finally clears it.
            assertEquals("5", Config.PID);

            // Building the player is what sends the START announcement that the attendee reads
            // next.
            Robolectric.buildActivity(LivePlayerDemoActivity.class, live[0]).setup();
            String[] share = attendee.next(MsgType.MSG_VIDEO_SHARE);
            assertNotNull(share);
            assertEquals("svs/nodes/127.0.0.1", share[0]);
            JSONObject start = new JSONObject(share[4]);
            assertEquals("START", start.getString("action"));
            assertEquals("video_5", start.getString("videoName"));
            assertEquals("5", start.getString("pid"));
        } finally {
            server.shutdown();
            Config.PID = ""; // the share is over
            Config.video_plan = null;
        }
    }

    @Test
    public void anAttendeesVideoPlaysWhenTheHostAgrees() throws Exception {
        // A single queued answer serves the video list request, which is the only server request
        // this path is expected to make.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"rows\":[{\"id\":1,\"file_name\":\"会议回顾.mp4\","
                + "\"file_path\":\"upload/video/meeting.mp4\",\"file_ext\":\"mp4\",\"upload_time\":\"2025-06-17\"}]}"));
        server.start();
        String url = server.url("/").toString();
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.CLIENT_IP = "127.0.0.2";
        Config.meetingId = 1;
        // The current meetingInfo is saved here and put back in finally, because the test nulls
        // it.
        JSONObject meeting = Config.meetingInfo;
        Config.meetingInfo = null; // the screen opens before the meeting's settings are in
        Config.clientInfo = new JSONObject().put("tid", "2").put("display_name", "张华").put("dev_type", "02").put("isleader", "00");
        Config.receiveVideo = true;
        try (OtherTerminal host = new OtherTerminal()) {
            VideoPlayActivity list = playTheListedVideoForAll();
            // An attendee's pick first raises a confirm prompt, and accepting it sends the request
            // to the host.
            OtherTerminal.idleUntil(() -> TipsDialogFragment.fragmentM.getView() != null);
            TipsDialogFragment.fragmentM.getView().findViewById(R.id.btn_tips_ok).performClick();
            assertEquals("videoPlay", new JSONObject(host.next(MsgType.MSG_REQUEST)[4]).getString("type"));

            // an answer that is not JSON is passed over, and the host's agreement still starts the video
            host.publish("svs/nodes/127.0.0.2", "主持人", "1", MsgType.MSG_RESPONSE, "videoPlay_agree", "127.0.0.1");
            // The agree reply carries playType "04", and the play URL must end with the row's
            // file_path.
            host.publish("svs/nodes/127.0.0.2", "主持人", "1", MsgType.MSG_RESPONSE, "{\"type\":\"videoPlay_agree\",\"playType\":\"04\"}", "127.0.0.1");
            Intent[] play = new Intent[1];
            OtherTerminal.idleUntil(() -> (play[0] = shadowOf(list).getNextStartedActivity()) != null);
            assertEquals(PlayVideoActivity.class.getName(), play[0].getComponent().getClassName());
            assertTrue(play[0].getStringExtra("playUrl").endsWith("/upload/video/meeting.mp4"));
        } finally {
            server.shutdown();
            Config.meetingInfo = meeting;
        }
    }

    /** Opens the video list, waits for its one row, and plays that video for all terminals. */
    private static VideoPlayActivity playTheListedVideoForAll() throws InterruptedException {
        VideoPlayActivity list = Robolectric.buildActivity(VideoPlayActivity.class).setup().get();
        RecyclerView videos = list.findViewById(R.id.rv_data);
        OtherTerminal.idleUntil(() -> videos.getAdapter().getItemCount() == 1);
        // The RecyclerView creates view holders only once it has been measured and laid out, so
        // without these calls findViewHolderForAdapterPosition would return null.
        videos.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        videos.layout(0, 0, 1280, 800);
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the row opens a popup, where the all-terminals option is chosen and then
        // confirmed.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.rb_all).performClick();
        pop.findViewById(R.id.tv_ok).performClick();
        return list;
    }
}

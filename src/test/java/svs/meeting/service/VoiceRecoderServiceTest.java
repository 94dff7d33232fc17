/*
 * Creates VoiceRecoderService with LOCAL_HOST set and a meeting id of 1, then binds it by calling
 * onBind directly. It mutes through the returned PlayBinder, unbinds, and reads what the player
 * logged under the NodePlayer tag. The expected log is play, audio off, then stop, each on the
 * record stream URL built from the local host and the meeting id.
 */
package svs.meeting.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import svs.meeting.data.Config;

/** The meeting's voice broadcast: bound, it plays the meeting's record stream; its binder mutes it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecoderServiceTest {

    @Test
    public void playsTheMeetingRecordStreamAndMutesThroughItsBinder() throws Exception {
        Config.LOCAL_HOST = "127.0.0.1";
        Config.meetingInfo = new JSONObject("{\"id\":\"1\"}");
        ServiceController<VoiceRecoderService> controller = Robolectric.buildService(VoiceRecoderService.class).create();
        Intent intent = new Intent();
        VoiceRecoderService.PlayBinder binder = (VoiceRecoderService.PlayBinder) controller.get().onBind(intent);
        binder.setVoiceEnable(false);
        controller.get().onUnbind(intent);
        // Runs work the service posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> player = ShadowLog.getLogsForTag("NodePlayer").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("play rtmp://127.0.0.1/record/1", "audio off rtmp://127.0.0.1/record/1",
                "stop rtmp://127.0.0.1/record/1"), player);
    }
}

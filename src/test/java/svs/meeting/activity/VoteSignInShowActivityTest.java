/*
 * Runs the sign-in screen for vote 2, whose atts give it its own sign-in limited to seats 2 and 3.
 * The first test answers the devices query with those two seats and waits for the grid and the
 * start label. It clicks start, which must send an update setting sign_status to '01'. It then
 * feeds MSG_VOTE_LOGIN events onto the RxBus, shaped as LocalService would send them, and checks
 * that seat 2 leaves the unsigned grid and enters the signed count. The second test turns
 * show_signed off in Config.signSetting and checks that the sign-in still starts. VoteStage's
 * constructor replaces Config.signSetting, so that change lasts only for one test.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;

/** The host runs a vote's sign-in: an attendee's sign-in shows in the counts. */
@RunWith(RobolectricTestRunner.class)
public class VoteSignInShowActivityTest {
    private VoteStage stage;

    @After
    public void tearDown() throws Exception {
        stage.stop();
    }

    @Test
    public void attendeesSignInsShowInTheCounts() throws Exception {
        stage = new VoteStage(true);
        JSONObject vote = VoteStage.vote(2, true);
        // The vote row is served by id and also passed in the intent, so both copies describe the
        // same vote.
        stage.answer("from votes where id=2", VoteStage.rows(vote));
        // Answers are tried in insertion order, so a request holding both this text and "from
        // meeting_devices" gets no rows instead of the device list below.
        stage.answer("dev_type='04'", VoteStage.rows());
        // Only seats 2 and 3, the vote's scope_ids, are listed as devices.
        stage.answer("from meeting_devices", "{\"success\":true,\"rows\":[{\"tid\":2,\"display_name\":\"张华\",\"terminal_type\":\"02\"},"
                + "{\"tid\":3,\"display_name\":\"李主任\",\"terminal_type\":\"02\"}]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteSignInShowActivity.class)
                .putExtra("voteId", "2").putExtra("voteballot", VoteStage.entity(vote));
        VoteSignInShowActivity activity = Robolectric.buildActivity(VoteSignInShowActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_data);
        TextView sign = activity.findViewById(R.id.tv_sign);
        TextView signed = activity.findViewById(R.id.tv_qd_count);
        // The adapter is null until data arrives, so it is checked before the item count.
        stage.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2 && sign.getText().toString().equals("启动签到"));
        // The total count is the two devices in scope.
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_all_count)).getText().toString());

        sign.performClick();
        stage.await(() -> "签到中".equals(sign.getText().toString()));
        // The key keeps the two spaces before "where" because the recorded text must contain it
        // exactly.
        assertNotNull(stage.request("ql=update votes set sign_status='01'  where id=2"));
        // a message that is not JSON is passed over, and the next one still counts
        VoteStage.receive(MsgType.MSG_VOTE_LOGIN, "{\"action\"", "3", "127.0.0.3");
        VoteStage.receive(MsgType.MSG_VOTE_LOGIN, "{\"action\":\"sign\",\"vote_id\":2}", "2", "127.0.0.2");
        stage.await(() -> "1".equals(signed.getText().toString()));

        assertEquals("1", signed.getText().toString());
        // After seat 2 signs, only seat 3 remains in the unsigned grid.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("李主任", ((TextView) VoteStage.row(grid, 0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void theSignInStartsWithTheSignedListHidden() throws Exception {
        stage = new VoteStage(true);
        // Set after the VoteStage constructor, which would otherwise replace signSetting with
        // show_signed "true".
        Config.signSetting.put("show_signed", "false");
        JSONObject vote = VoteStage.vote(2, true);
        stage.answer("from votes where id=2", VoteStage.rows(vote));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteSignInShowActivity.class)
                .putExtra("voteId", "2").putExtra("voteballot", VoteStage.entity(vote));
        VoteSignInShowActivity activity = Robolectric.buildActivity(VoteSignInShowActivity.class, intent).setup().get();
        TextView sign = activity.findViewById(R.id.tv_sign);
        stage.await(() -> sign.getText().toString().equals("启动签到"));

        sign.performClick();
        stage.await(() -> "签到中".equals(sign.getText().toString()));
        assertNotNull(stage.request("ql=update votes set sign_status='01'  where id=2"));
    }
}

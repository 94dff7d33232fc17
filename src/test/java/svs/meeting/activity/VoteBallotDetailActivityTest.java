/*
 * Checks the sign-in detail screen against VoteStage's stubbed server. The logins answer lists
 * seats 1 and 2 as signed, and the devices answer lists three terminals, so seat 3 is the only one
 * left unsigned. The test waits for the unsigned RecyclerView to hold that one row, then reads the
 * signed ListView and the two counts.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svs.meeting.app.R;

/** The meeting's sign-in detail: the signed attendees and the ones still missing. */
@RunWith(RobolectricTestRunner.class)
public class VoteBallotDetailActivityTest {
    private VoteStage stage;

    @After
    public void tearDown() throws Exception {
        stage.stop();
    }

    @Test
    public void listsSignedAndUnsignedAttendees() throws Exception {
        stage = new VoteStage(true);
        // The key must appear in the query text exactly as sent, including the login_type<>'02'
        // filter and meeting id 1 from Config.meetingInfo.
        stage.answer("from logins where login_type<>'02' and meeting_id='1'",
                "{\"success\":true,\"rows\":[{\"seat_no\":1,\"uname\":\"主持人\"},{\"seat_no\":2,\"uname\":\"张华\"}]}");
        stage.answer("from meeting_devices", VoteStage.DEVICES);
        // The activity takes its mode from the "type" extra; this test uses 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteBallotDetailActivity.class).putExtra("type", 2);
        VoteBallotDetailActivity activity = Robolectric.buildActivity(VoteBallotDetailActivity.class, intent).setup().get();
        RecyclerView unsigned = activity.findViewById(R.id.rv_data);
        // The unsigned list fills only after the server replies, so the looper is idled until it
        // holds its one row.
        stage.await(() -> unsigned.getAdapter().getItemCount() == 1);

        ListView signed = activity.findViewById(R.id.listview);
        // Both login rows are listed as signed, the host's seat 1 included.
        assertEquals(2, signed.getAdapter().getCount());
        // getView with no convertView inflates the row straight from the adapter, so no layout
        // pass is needed.
        View second = signed.getAdapter().getView(1, null, signed);
        assertEquals("张华", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("已签到", ((TextView) second.findViewById(R.id.tv_statu)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_qd_count)).getText().toString());
        // Seat 3 is the only DEVICES entry missing from the logins rows.
        assertEquals("李主任", ((TextView) VoteStage.row(unsigned, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_wqd_count)).getText().toString());
    }
}

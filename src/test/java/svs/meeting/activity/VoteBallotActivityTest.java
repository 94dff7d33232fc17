/*
 * Drives the host's vote list against VoteStage's stubbed meeting server, which returns two votes:
 * vote 1 without its own sign-in and vote 2 with one. Each test clicks one row's start button. One
 * test checks that the click opens the sign-in screen with the vote passed in the intent extras.
 * The other starts an MQTT broker and checks two things: the status update reaches the server, and
 * a start message is published to every terminal. Each test must assign stage before calling
 * startButton, and tearDown stops it.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.MsgType;

/** The host's vote list: a vote with its own sign-in starts the sign-in, another vote starts at once. */
@RunWith(RobolectricTestRunner.class)
public class VoteBallotActivityTest {
    private VoteStage stage;
    private VoteBallotActivity activity;

    /**
     * Builds the list and returns the start button of one row; position 0 gives the vote without
     * its own sign-in and position 1 the vote with one.
     */
    private Button startButton(int position) throws Exception {
        // Registered before the activity is built, so the list's first votes query already finds
        // this answer.
        stage.answer("from votes where meeting_id='1'", VoteStage.rows(VoteStage.vote(1, false), VoteStage.vote(2, true)));
        activity = Robolectric.buildActivity(VoteBallotActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_data);
        // The rows appear only after the server reply is handled, so the main looper is idled
        // until both are bound.
        stage.await(() -> rv.getAdapter().getItemCount() == 2);
        return VoteStage.row(rv, position).findViewById(R.id.btn_start);
    }

    @After
    public void tearDown() throws Exception {
        stage.stop();
    }

    @Test
    public void hostStartsAVotesSignIn() throws Exception {
        stage = new VoteStage(true);
        // Position 1 is vote 2, built with alone_sign true, so its button starts the sign-in
        // rather than the vote.
        Button start = startButton(1);
        assertEquals("发起签到投票", start.getText().toString());
        start.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoteSignInShowActivity.class.getName(), next.getComponent().getClassName());
        // The vote id travels as a string, so row id 2 arrives as "2".
        assertEquals("2", next.getStringExtra("voteId"));
        assertEquals("议题2", ((VoteBallotEntity) next.getSerializableExtra("voteballot")).getVote_name());
    }

    @Test
    public void hostStartsTheVote() throws Exception {
        stage = new VoteStage(true);
        // The start message goes out through LocalService, so the broker and service must be
        // connected before the click; startMqtt waits for that.
        stage.startMqtt();
        Button start = startButton(0);
        assertEquals("直接发起投票", start.getText().toString());
        start.performClick();

        // The update is sent off the main thread, so the test polls the recorded requests until it
        // appears.
        stage.await(() -> stage.request("ql=update votes set status='02' where id='1'") != null);
        // The recorded text is the request path followed by the decoded form body, so the update
        // went to /do_query.
        assertTrue(stage.request("ql=update votes set status='02'").startsWith("/do_query "));
        // Returns {topic, content json}, with the content cut from the fourth field of the framed
        // message.
        String[] message = stage.next(MsgType.MSG_VOTE);
        assertNotNull(message);
        assertEquals("svs/all", message[0]);
        JSONObject content = new JSONObject(message[1]);
        assertEquals("start", content.getString("action"));
        assertEquals("02", content.getJSONObject("data").getString("status"));
        assertEquals(VoteStage.OPTIONS, content.getJSONObject("data").getString("content"));
    }
}

/*
 * Opens CheckResultActivity while a VoteStage answers the vote_result count query, then checks the
 * tally rows in the recycler view and the pass line. The open helper builds the intent with a vote
 * entity whose pass rate each case sets, so one canned reply can be judged against two rates. Each
 * test must assign stage, because tearDown stops it.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;

/** A vote's result: every option with its ballots, in the options' order, one nobody chose with 0; passed or not by its pass rate. */
@RunWith(RobolectricTestRunner.class)
public class CheckResultActivityTest {
    /**
     * Assigned in each test before anything else, since tearDown calls stop on it.
     */
    private VoteStage stage;

    @After
    public void tearDown() throws Exception {
        stage.stop();
    }

    /**
     * Builds vote 1 from VoteStage, overrides its pass rate with the given string, and starts the
     * screen with title, id, type 1 and the vote under the voteballot extra.
     */
    private CheckResultActivity open(String passRate) throws Exception {
        VoteBallotEntity vote = VoteStage.entity(VoteStage.vote(1, false));
        vote.setPass_rate(passRate);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckResultActivity.class)
                .putExtra("title", "议题1").putExtra("id", "1").putExtra("type", 1).putExtra("voteballot", vote);
        return Robolectric.buildActivity(CheckResultActivity.class, intent).setup().get();
    }

    @Test
    public void theResultShowsTheTallyAndWhetherTheVotePassed() throws Exception {
        stage = new VoteStage(true);
        // The reply gives result 2 once and result 1 twice, in that order, yet the rows below come
        // out in the options' order.
        stage.answer("from vote_result", "{\"success\":true,\"rows\":[{\"result\":\"2\",\"total\":1},{\"result\":\"1\",\"total\":2}]}");
        CheckResultActivity activity = open("60");
        RecyclerView rv = activity.findViewById(R.id.rv_data);
        TextView outcome = activity.findViewById(R.id.tv_outcome);
        // The query is answered off the main thread, so this waits until all three option rows are
        // bound.
        stage.await(() -> rv.getAdapter().getItemCount() == 3);

        // The request must carry this exact grouped count for vote 1.
        assertNotNull(stage.request("ql=select result, count(*) as total from vote_result where vote_id='1' group by result"));
        String[] expected = {"赞成  2", "反对  1", "弃权  0"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) VoteStage.row(rv, i).findViewById(R.id.tv_text)).getText().toString());
        }
        // 赞成 has 2 of the 3 ballots: 66.7% reaches a pass rate of 60, not one of 67
        assertEquals("通过", outcome.getText().toString());
        // A second screen on the same stage with rate 67, which 2 of 3 ballots does not reach.
        TextView second = open("67").findViewById(R.id.tv_outcome);
        stage.await(() -> second.getText().length() > 0);
        assertEquals("未通过", second.getText().toString());
    }
}

/*
 * Tests the ballot screen opened for vote 1 with a 60-second limit. An attendee who picks the
 * second option and submits must send an insert through /do_query and have Config.vote_statu set
 * to 1. Submitting with no option chosen must only show a toast and send no request. On the host
 * side, driving the countdown listener to zero must close the vote through /endVoteBallot,
 * broadcast a close with status "03", and reset vote_statu to 0.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.service.TimeIntentService;
import svs.meeting.util.ActivitysManager;

/** The ballot: an attendee votes; no choice records nothing; the host's ballot closes the vote when the time is up. */
@RunWith(RobolectricTestRunner.class)
public class StartVoteBallotActivityTest {
    private VoteStage stage;

    /**
     * Every test opens the ballot with the same title, a 60-second limit and vote 1.
     */
    private StartVoteBallotActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartVoteBallotActivity.class)
                .putExtra("title", "议题1").putExtra("time", 60).putExtra("voteballot", VoteStage.entity(VoteStage.vote(1, false)));
        return Robolectric.buildActivity(StartVoteBallotActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        stage.stop();
    }

    @Test
    public void attendeeCastsABallot() throws Exception {
        stage = new VoteStage(false);
        stage.answer("insert into vote_result", "{\"success\":true,\"count\":1}");
        StartVoteBallotActivity activity = open();
        Intent countdown = shadowOf(activity).getNextStartedService();
        assertEquals(TimeIntentService.class.getName(), countdown.getComponent().getClassName());
        assertEquals(60, countdown.getIntExtra("time", 0));
        // 60 seconds shows as "01:00", minutes and seconds with two digits each.
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        RadioGroup options = activity.findViewById(R.id.rg_options);
        assertEquals("赞成", ((RadioButton) options.getChildAt(0)).getText().toString());
        assertEquals("弃权", ((RadioButton) options.getChildAt(2)).getText().toString());

        // The middle of the three options is picked before submitting.
        options.getChildAt(1).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        stage.await(() -> "投票成功,请等待投票结束".equals(ShadowToast.getTextOfLatestToast()));

        String ballot = stage.request("insert into vote_result");
        assertTrue(ballot, ballot.startsWith("/do_query "));
        // The voter's name appears with its single quote doubled, which is how a quote is escaped
        // inside a SQL string literal.
        assertTrue(ballot, ballot.contains("values ('1','2','张''华','127.0.0.2','2',"));
        assertEquals(1, Config.vote_statu);
    }

    @Test
    public void anOptionNotChosenRecordsNothing() throws Exception {
        stage = new VoteStage(false);
        StartVoteBallotActivity activity = open();
        activity.findViewById(R.id.btn_submit).performClick();
        // The pause gives any stray request time to reach the server before the test asserts that
        // there were none.
        Thread.sleep(300);

        assertEquals("请选择投票选项", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stage.server.getRequestCount());
    }

    @Test
    public void theHostsBallotClosesTheVoteWhenTheTimeIsUp() throws Exception {
        stage = new VoteStage(true);
        stage.startMqtt();
        StartVoteBallotActivity activity = open();
        // Calling the static listener with 0 stands for the countdown running out, without waiting
        // the full 60 seconds.
        TimeIntentService.listener.onUpdate(0);

        stage.await(() -> stage.request("ql=update votes set status='03' where id='1'") != null);
        // The close must go through /endVoteBallot, not the general query path.
        assertTrue(stage.request("ql=update votes set status='03'").startsWith("/endVoteBallot "));
        String[] message = stage.next(MsgType.MSG_VOTE);
        assertNotNull(message);
        assertEquals("svs/all", message[0]);
        JSONObject content = new JSONObject(message[1]);
        assertEquals("close", content.getString("action"));
        assertEquals("03", content.getJSONObject("data").getString("status"));
        assertEquals(0, Config.vote_statu);
        // what the main screen does on MSG_VOTE close
        ActivitysManager.getInstance().finishActivityclass(StartVoteBallotActivity.class);
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks that four list adapters fill their rows from plain data objects, with no server or broker
 * involved. The first case feeds a vote row, a home-grid tile and two file rows and reads the
 * bound views back. The file case also hands one row's view back in for a second item, so any
 * state the first bind left must be overwritten. The second case adds chat messages in order and
 * looks one up by its time. Both cases use the Robolectric application as the only context.
 */
package svs.meeting.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgEntity;
import svs.meeting.list.FileItem;
import svs.meeting.list.FileItemListAdapter;

/** The lists' rows bound from plain data: vote rows, the home grid, file rows and the service chat. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * Every adapter and parent view in this class is built on this one application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rowsBindFromWhatTheyAreGiven() {
        // a vote with its own sign-in, not yet signed, once the meeting's sign-in has ended
        VoteBallotEntity vote = new VoteBallotEntity();
        // Config fields are static, so this case sets each value the vote row reads, including the
        // meeting-wide sign status, rather than relying on defaults.
        vote.setVote_mode("01");
        vote.setStatus("00");
        vote.setAtts("{\"alone_sign\":\"true\"}");
        Config.meetingSignStatus = "02";
        // The adapter is given only the row layout and a one-element list, so position 0 is the
        // only valid position.
        VoteBallot2Adapter votes = new VoteBallot2Adapter(R.layout.item_vote_ballot, Collections.singletonList(vote));
        // The row is created and bound by hand, as a RecyclerView would do, with a throwaway
        // FrameLayout as the parent and view type 0.
        com.chad.library.adapter.base.BaseViewHolder row = votes.onCreateViewHolder(new FrameLayout(context), 0);
        votes.onBindViewHolder(row, 0);
        assertEquals("待签到", ((TextView) row.itemView.findViewById(R.id.tv_sign_statu)).getText().toString());

        // the home grid before this terminal's settings are known
        Config.clientInfo = null;
        MineGridViewAdpter grid = new MineGridViewAdpter(context, Collections.singletonList(new HomeBean("呼叫服务", R.drawable.task_fill)));
        // A null convertView makes the adapter inflate a new tile.
        View tile = grid.getView(0, null, new FrameLayout(context));
        assertEquals(View.GONE, tile.findViewById(R.id.tv_count).getVisibility());

        // a downloaded file's row taken again for one not downloaded
        ListView listView = new ListView(context);
        // The list view is passed both to the constructor and to getView, as the adapter's parent.
        FileItemListAdapter files = new FileItemListAdapter(context, listView, null);
        ArrayList<FileItem> items = new ArrayList<>();
        // The first item is at process "100" and the second at "0", so the second bind must undo
        // whatever the first one showed.
        for (String process : new String[]{"100", "0"}) {
            FileItem item = new FileItem();
            item.setPubOrPra("download");
            item.setFile_ext("pdf");
            item.setFile_name("议程" + process + ".pdf");
            item.setPassword("null");
            item.setProcess(process);
            items.add(item);
        }
        files.setList(items);
        // The row built for item 0 is passed in as convertView for item 1. Both asserts below then
        // catch any progress text or delete button left over from the downloaded row.
        View fileRow = files.getView(1, files.getView(0, null, listView), listView);
        assertEquals("未下载", ((TextView) fileRow.findViewById(R.id.file_progress)).getText().toString());
        assertEquals(View.INVISIBLE, fileRow.findViewById(R.id.file_delete).getVisibility());
    }

    @Test
    public void serviceChatFindsAMessageByItsTime() {
        // The click listener passed in does nothing, since no click is tested.
        ServerChatAdapter chat = new ServerChatAdapter(context, v -> { });
        for (String time : new String[]{"2026-05-08 09:00:00", "2026-05-08 09:05:00"}) {
            MsgEntity message = new MsgEntity();
            message.setMsg_time(time);
            message.setType(2);
            chat.addMessage(message);
        }
        // addMessage appends in call order, so the 09:05 message is at index 1. A lookup by that
        // time must return its index, not the first row's.
        assertEquals(1, chat.findPosition("2026-05-08 09:05:00"));
    }
}

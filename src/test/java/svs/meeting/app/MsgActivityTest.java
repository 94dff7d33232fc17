/*
 * Drives the instant-messaging screen under Robolectric against a ChatRig: an embedded MQTT
 * broker, an HTTP server that answers every request with the two login rows below, and a Paho
 * client playing seat 4 at 127.0.0.3. setUp builds the rig before the activity, so Config, the
 * local database settings and LocalService are in place when the screen loads its contacts. Each
 * test either sends through the screen's edit box and button and reads what the other client
 * received with rig.next, or publishes a framed message with rig.publish and idles the main looper
 * until an adapter changes. Stored messages are checked through DBDaoImpl queries keyed by seat
 * "2", MSG_CHAT and meeting "1".
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import svs.meeting.chat.ChatRig;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.util.RxBus;

/**
 * 即时交流 (MsgActivity) on seat 2 (127.0.0.1), with 赵敏 (seat 4, 127.0.0.3) as the other terminal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class MsgActivityTest {

    private static final String LOGINS = "[{\"id\":1,\"ip_addr\":\"127.0.0.1\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"2\",\"uname\":\"张华\"},"
            + "{\"id\":2,\"ip_addr\":\"127.0.0.3\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"4\",\"uname\":\"赵敏\"}]";

    /**
     * Recreated for each test and closed in tearDown, after the activity is destroyed.
     */
    private ChatRig rig;
    private ActivityController<MsgActivity> controller;
    private MsgActivity activity;
    /**
     * The contact list (R.id.rv_name) and the conversation (R.id.rc_view); tests count their
     * adapter items and find rows in their attached child views.
     */
    private RecyclerView contacts;
    private RecyclerView chat;

    @Before
    public void setUp() throws Exception {
        // Must come before the activity is built: the rig sets Config, the broker address and
        // LocalService, which the screen uses as soon as it is created.
        rig = new ChatRig("127.0.0.1", "2", "张华", "127.0.0.3", LOGINS);
        controller = Robolectric.buildActivity(MsgActivity.class).setup();
        activity = controller.get();
        contacts = activity.findViewById(R.id.rv_name);
        chat = activity.findViewById(R.id.rc_view);
        // The contact list fills asynchronously from the logins query; two items are expected
        // before any test clicks a contact by name.
        ChatRig.idleUntil("contacts loaded", () -> contacts.getAdapter().getItemCount() == 2);
        // The screen subscribes to the RxBus on an io thread, so incoming messages can be lost if
        // a test publishes before this pause.
        ChatRig.settle();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is taken down first, so it no longer receives anything while the broker,
        // the service and the HTTP server are closing.
        controller.pause().stop().destroy();
        rig.close();
    }

    @Test
    public void chatWithEveryone() throws Exception {
        send("大家好");
        String[] sent = rig.next(10);
        assertNotNull(sent);
        assertEquals("svs/all", sent[0]);
        // The regex matches the literal separator \~^; in a frame
        // name\~^seat\~^type\~^json\~^time\~^ip, element 3 is the JSON body.
        JSONObject content = new JSONObject(sent[1].split("\\\\~\\^")[3]);
        assertEquals("all", content.getString("type"));
        assertEquals("大家好", content.getString("strContent"));
        assertEquals("大家好", stored("all").get(0).getMsg());
        // Clicking a row showing this terminal's own message must not switch to another
        // conversation, so the list still holds exactly one item.
        row(chat, 0).performClick(); // one's own message: the everyone chat stays
        assertEquals(1, chat.getAdapter().getItemCount());

        rig.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"收到\"}", "127.0.0.3");
        ChatRig.idleUntil("broadcast shown", () -> chat.getAdapter().getItemCount() == 2);
        assertEquals("收到", ((TextView) row(chat, 1).findViewById(R.id.tv_message)).getText().toString());
        // The received broadcast is the second stored row under topic "all", and its type field
        // reads 2.
        assertEquals(2, stored("all").get(1).getType());
    }

    @Test
    public void chatWithOneAttendee() throws Exception {
        // Selecting 赵敏 switches to a private conversation, so the next send goes to that seat's
        // node topic.
        clickContact("赵敏");
        send("会后留一下");
        String[] sent = rig.next(10);
        assertNotNull(sent);
        assertEquals("svs/nodes/127.0.0.3", sent[0]);
        // In a private message the JSON type field carries the peer's IP rather than "all".
        assertEquals("127.0.0.3", new JSONObject(sent[1].split("\\\\~\\^")[3]).getString("type"));
        // Private messages are looked up by the peer's seat "4" together with this terminal's seat
        // and IP.
        List<MsgEntity> mine = new DBDaoImpl(activity).findMsgByDId("2", "127.0.0.1", "4", MsgType.MSG_CHAT, "1");
        assertEquals("会后留一下", mine.get(0).getMsg());
        // Switching back to 所有人 must leave that entry at the top of the contact list.
        clickContact("所有人");
        assertEquals("所有人", ((TextView) row(contacts, 0).findViewById(R.id.tv_recent_name)).getText().toString());
    }

    @Test
    public void aMessageDuringAContactReloadIsKept() throws Exception {
        // Triggers a contact reload through the RxBus; the broadcast is published straight after,
        // so it arrives while the reload is still running.
        RxBus.getInstance().send(new EventEntity("refresh_contact", "refresh_contact"));
        rig.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"收到\"}", "127.0.0.3");
        // A real sleep rather than idling, so the message is received while the reload is pending
        // and has to wait for it.
        Thread.sleep(1000); // it waits on the main thread behind the reload, before the contacts come back
        ChatRig.idleUntil("message shown", () -> chat.getAdapter().getItemCount() == 1);
        // A second message after the reload shows that the screen still receives, not only that
        // the first message was held back.
        rig.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"第二条\"}", "127.0.0.3");
        ChatRig.idleUntil("next message shown", () -> chat.getAdapter().getItemCount() == 2);
    }

    @Test
    public void unreadCountRisesAndClears() throws Exception {
        // A private message to this terminal's node topic while the everyone chat is open: it
        // raises 赵敏's badge but adds no row to the conversation.
        rig.publish("svs/nodes/127.0.0.1", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"127.0.0.1\",\"strContent\":\"在吗\"}", "127.0.0.3");
        ChatRig.idleUntil("badge shown", () -> badge("赵敏").getVisibility() == View.VISIBLE);
        assertEquals("1", badge("赵敏").getText().toString());
        assertEquals(0, chat.getAdapter().getItemCount());

        // Opening the conversation shows the waiting message, hides the badge and marks the stored
        // message read ("1").
        clickContact("赵敏");
        ChatRig.idleUntil("conversation shown", () -> chat.getAdapter().getItemCount() == 1);
        assertEquals(View.INVISIBLE, badge("赵敏").getVisibility());
        assertEquals("1", new DBDaoImpl(activity).findMsgByDId("2", "127.0.0.1", "4", MsgType.MSG_CHAT, "1").get(0).getIsRead());
    }

    @Test
    public void ownMessagesAreIgnored() throws Exception {
        rig.publish("svs/all", "张华", "2", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"回声\"}", "127.0.0.1");
        rig.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"第二条\"}", "127.0.0.3");
        ChatRig.idleUntil("other's message shown", () -> chat.getAdapter().getItemCount() > 0);
        // After the wait, exactly one row and one stored message, both 赵敏's, mean the echo was
        // dropped.
        assertEquals(1, chat.getAdapter().getItemCount());
        assertEquals(1, stored("all").size());
        assertEquals("第二条", stored("all").get(0).getMsg());
    }

    /**
     * Types the text and presses send, then waits until the conversation shows at least one row;
     * callers assert on the transport and the database afterwards.
     */
    private void send(String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.edit_msg)).setText(text);
        Button send = activity.findViewById(R.id.btn_chat_send);
        // The send button must be visible at this point, or the click would not reach it.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        ChatRig.idleUntil("message shown", () -> chat.getAdapter().getItemCount() > 0);
    }

    private List<MsgEntity> stored(String topic) {
        // Everyone-chat messages are looked up by topic (for example "all") for this terminal's
        // seat "2" in meeting "1".
        return new DBDaoImpl(activity).findMsgByPId("2", topic, MsgType.MSG_CHAT, "1");
    }

    /**
     * Searches only the rows the RecyclerView currently has attached, matching tv_recent_name
     * exactly; a contact scrolled out of view counts as missing.
     */
    private View contactRow(String name) {
        for (int i = 0; i < contacts.getChildCount(); i++) {
            View row = contacts.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_recent_name)).getText().toString())) {
                return row;
            }
        }
        // A missing contact fails the test here rather than with a null pointer later.
        throw new AssertionError("no contact " + name);
    }

    /**
     * The unread-count view in the contact's row, read for its visibility and its text.
     */
    private TextView badge(String name) {
        return contactRow(name).findViewById(R.id.dpv_num);
    }

    private void clickContact(String name) throws InterruptedException {
        contactRow(name).performClick();
        // Pauses after the click so the newly selected conversation's RxBus subscription is in
        // place before the test goes on.
        ChatRig.settle();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
     * assert names the missing row.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }
}

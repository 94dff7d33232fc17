/*
 * Runs ServiceActivity as the service desk against a ChatRig standing in for an attendee, with
 * LOGINS as the meeting's sign-ins. Tests that start from an earlier call write it with storeCall
 * before openDesk, so the desk finds the call when it loads. Other tests publish calls through the
 * rig after the desk is open. The contact list and the conversation are read from two
 * RecyclerViews, and reply types a text, sends it and checks what reached the rig. Each test
 * builds its own rig, since the address it passes differs between tests.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.chat.ChatRig;
import svs.meeting.data.Friend;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.fragments.ContactFragment;
import svs.meeting.shapediagram.MyMeetingMap;

/**
 * The service desk (ServiceActivity, seat 6, 127.0.0.4): the attendees who called it, the
 * conversation with one of them, new calls, and its seat map. 张华 (seat 2, 127.0.0.1) and 赵敏
 * (seat 4, 127.0.0.3) are signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ServiceDeskTest {

    /**
     * Three sign-ins: attendees on seats 2 and 4 and the desk itself on seat 6. Only those who
     * called are expected as contacts.
     */
    private static final String LOGINS = "[{\"id\":1,\"ip_addr\":\"127.0.0.1\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"2\",\"uname\":\"张华\"},"
            + "{\"id\":2,\"ip_addr\":\"127.0.0.3\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"4\",\"uname\":\"赵敏\"},"
            + "{\"id\":3,\"ip_addr\":\"127.0.0.4\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"6\",\"uname\":\"会务服务台\"}]";

    private ChatRig rig;
    private ActivityController<ServiceActivity> controller;
    private ServiceActivity desk;

    @After
    public void tearDown() throws Exception {
        // controller is still null when a test fails before openDesk.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        rig.close();
    }

    @Test
    public void deskSeesTheCallAndReplies() throws Exception {
        rig = new ChatRig("127.0.0.4", "6", "会务服务台", "127.0.0.1", LOGINS);
        storeCall("请给我一杯白开水");
        openDesk();
        ChatRig.idleUntil("callers loaded", () -> contacts().getAdapter().getItemCount() == 1);
        // Clicking the only caller opens the conversation, which starts with the stored call shown
        // as a received request.
        contacts().findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatRig.idleUntil("conversation open", () -> chat().getAdapter().getItemCount() == 1);
        TextView request = chat().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sever_receive_btn);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals("请给我一杯白开水", request.getText().toString());

        // The reply goes to the caller's own node topic and carries the desk's seat 6 and type
        // reply.
        String[] f = reply("马上送到", "svs/nodes/127.0.0.1");
        assertEquals("6", f[1]);
        assertEquals("reply", new JSONObject(f[3]).getString("type"));
        // The desk keeps the conversation under svs/all and the caller's seat 2: the stored call
        // first, the reply second.
        List<MsgEntity> conversation = new DBDaoImpl(desk).findMsgById("svs/all", "2", MsgType.MSG_SERVICE, "1");
        assertEquals(2, conversation.size());
        assertEquals("马上送到", conversation.get(1).getMsg());
        ChatRig.idleUntil("reply shown", () -> chat().getAdapter().getItemCount() == 2);

        // a new call from the attendee whose conversation is open goes into it
        rig.publish("svs/all", "张华", "2", MsgType.MSG_SERVICE, "{\"strContent\":\"请给我一支笔\",\"type\":\"call\"}", "127.0.0.1");
        // The third row shows that the new call joined the open conversation and did not open a
        // separate one.
        ChatRig.idleUntil("new call shown", () -> chat().getAdapter().getItemCount() == 3);
    }

    @Test
    public void onlyAttendeesWhoCalledAreListed() throws Exception {
        rig = new ChatRig("127.0.0.4", "6", "会务服务台", "127.0.0.1", LOGINS);
        storeCall("请帮我呼叫工作人员");
        openDesk();
        ChatRig.idleUntil("callers loaded", () -> contacts().getAdapter().getItemCount() == 1);
        // Seat 4 and the desk's own row are left out, because only seat 2 has a stored call.
        List<Friend> callers = ContactFragment.getFriendsListAdapter().getDatas();
        assertEquals("张华", callers.get(0).getUname());
        assertEquals("127.0.0.1", callers.get(0).getIp_addr());
    }

    @Test
    public void aCallFromANewAttendeeAddsAContactTheReplyReaches() throws Exception {
        rig = new ChatRig("127.0.0.4", "6", "会务服务台", "127.0.0.3", LOGINS);
        openDesk();
        ChatRig.settle();
        // a call whose body is not JSON is passed over, and the next one still arrives
        rig.publish("svs/all", "赵敏", "4", MsgType.MSG_SERVICE, "请给我一支笔", "127.0.0.3");
        rig.publish("svs/all", "赵敏", "4", MsgType.MSG_SERVICE, "{\"strContent\":\"请给我一支笔\",\"type\":\"call\"}", "127.0.0.3");
        ChatRig.idleUntil("caller added", () -> contacts().getAdapter().getItemCount() == 1);
        Friend caller = ContactFragment.getFriendsListAdapter().getDatas().get(0);
        assertEquals("赵敏", caller.getUname());
        // getNum is 1 and one row is stored, since the body that is not JSON counted for nothing.
        assertEquals(1, caller.getNum());
        assertEquals(1, new DBDaoImpl(desk).findMsgById("svs/all", "4", MsgType.MSG_SERVICE, "1").size());

        contacts().findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatRig.idleUntil("conversation open", () -> chat().getAdapter().getItemCount() == 1);
        reply("好的", "svs/nodes/127.0.0.3");
    }

    @Test
    public void theSeatMapOpensFromTheDesk() throws Exception {
        rig = new ChatRig("127.0.0.4", "6", "会务服务台", "127.0.0.1", LOGINS);
        openDesk();
        // The seat-map button starts MyMeetingMap.
        desk.findViewById(R.id.fenbutu).performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyMeetingMap.class.getName(), map.getComponent().getClassName());
    }

    private void openDesk() {
        controller = Robolectric.buildActivity(ServiceActivity.class).setup();
        desk = controller.get();
    }

    /** Types and sends a reply; answers the fields of what reached the attendee on this topic. */
    private String[] reply(String text, String topic) throws Exception {
        ((EditText) desk.findViewById(R.id.edit_msg)).setText(text);
        desk.findViewById(R.id.btn_chat_send).performClick();
        String[] sent = rig.next(10);
        assertNotNull(sent);
        assertEquals(topic, sent[0]);
        // Fields are split on the literal \~^ separator: [1] is the sender's seat, [2] the message
        // type and [3] the JSON content.
        String[] f = sent[1].split("\\\\~\\^");
        assertEquals(MsgType.MSG_SERVICE, f[2]);
        assertEquals(text, new JSONObject(f[3]).getString("strContent"));
        return f;
    }

    private RecyclerView contacts() {
        return desk.findViewById(R.id.rv_contact);
    }

    private RecyclerView chat() {
        return desk.findViewById(R.id.rc_view);
    }

    /** A call from 张华 as ServiceActivity stores it. */
    private void storeCall(String text) {
        // Builds the row as a received service call from seat 2 on svs/all with type 2 in meeting
        // 1, and writes it straight to the app's database before the desk opens.
        MsgEntity e = new MsgEntity();
        e.setPid("2");
        e.setMsg_time("2025-06-18 09:30:00");
        e.setMsg_type(MsgType.MSG_SERVICE);
        e.setMsg(text);
        e.setTopic("svs/all");
        e.setFrom_name("张华");
        e.setFrom_seat("2");
        e.setMeeting_id("1");
        e.setSid("1750210200000");
        e.setOid("");
        e.setType(2);
        new DBDaoImpl(RuntimeEnvironment.getApplication()).addMsgInfo(e);
    }
}

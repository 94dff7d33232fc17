package svs.meeting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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

/**
 * The service desk (seat 6, 127.0.0.4): its callers (ContactFragment) and the conversation with one
 * of them (MsgFragment), hosted as ServiceActivity hosts them. 张华 (seat 2, 127.0.0.1) is the
 * other terminal; 赵敏 (seat 4) is signed in but never called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ServiceDeskTest {

    private static final String LOGINS = "[{\"id\":1,\"ip_addr\":\"127.0.0.1\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"2\",\"uname\":\"张华\"},"
            + "{\"id\":2,\"ip_addr\":\"127.0.0.3\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"4\",\"uname\":\"赵敏\"},"
            + "{\"id\":3,\"ip_addr\":\"127.0.0.4\",\"login_type\":\"01\",\"meeting_id\":1,\"seat_no\":\"6\",\"uname\":\"会务服务台\"}]";

    private ChatRig rig;
    private ActivityController<DeskHost> controller;
    private DeskHost desk;

    @Before
    public void setUp() throws Exception {
        rig = new ChatRig("127.0.0.4", "6", "会务服务台", "127.0.0.1", LOGINS);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        rig.close();
    }

    @Test
    public void deskSeesTheCallAndReplies() throws Exception {
        storeCall("请给我一杯白开水");
        openDesk();
        contacts().findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatRig.idleUntil("conversation open", () -> chat().getAdapter().getItemCount() == 1);
        TextView request = chat().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sever_receive_btn);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals("请给我一杯白开水", request.getText().toString());

        ((EditText) desk.findViewById(R.id.edit_msg)).setText("马上送到");
        desk.findViewById(R.id.btn_chat_send).performClick();
        String[] sent = rig.next(10);
        assertNotNull(sent);
        assertEquals("svs/nodes/127.0.0.1", sent[0]);
        String[] f = sent[1].split("\\\\~\\^");
        assertEquals(MsgType.MSG_SERVICE, f[2]);
        assertEquals("6", f[1]);
        JSONObject content = new JSONObject(f[3]);
        assertEquals("马上送到", content.getString("strContent"));
        assertEquals("reply", content.getString("type"));
        List<MsgEntity> conversation = new DBDaoImpl(desk).findMsgById("svs/all", "2", MsgType.MSG_SERVICE, "1");
        assertEquals(2, conversation.size());
        assertEquals("马上送到", conversation.get(1).getMsg());
        ChatRig.idleUntil("reply shown", () -> chat().getAdapter().getItemCount() == 2);

        // ServiceActivity hands on a new call from the attendee whose conversation is open
        MsgFragment.changeEntity(call("请给我一支笔"));
        ChatRig.idleUntil("new call shown", () -> chat().getAdapter().getItemCount() == 3);
    }

    @Test
    public void onlyAttendeesWhoCalledAreListed() throws Exception {
        storeCall("请帮我呼叫工作人员");
        openDesk();
        List<Friend> callers = ContactFragment.getFriendsListAdapter().getDatas();
        assertEquals(1, callers.size());
        assertEquals("张华", callers.get(0).getUname());
        assertEquals("127.0.0.1", callers.get(0).getIp_addr());
    }

    private void openDesk() throws InterruptedException {
        controller = Robolectric.buildActivity(DeskHost.class).setup();
        desk = controller.get();
        ChatRig.idleUntil("callers loaded", () -> ContactFragment.getFriendsListAdapter() != null
                && ContactFragment.getFriendsListAdapter().getItemCount() > 0);
    }

    private RecyclerView contacts() {
        return desk.findViewById(R.id.rv_contact);
    }

    private RecyclerView chat() {
        return desk.findViewById(R.id.rc_view);
    }

    /** A call from 张华 as ServiceActivity stores it. */
    private MsgEntity call(String text) {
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
        return e;
    }

    private void storeCall(String text) {
        new DBDaoImpl(RuntimeEnvironment.getApplication()).addMsgInfo(call(text));
    }
}

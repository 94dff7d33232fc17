/*
 * Runs ServerActivity, the call-service screen, against a ChatRig that plays the service desk. It
 * checks what each call publishes, what the list shows and what the local message table keeps.
 * setUp builds the activity and settles before each test, and tearDown destroys the activity
 * before closing the rig. assertCallSent reads the next published message and checks that it is a
 * call on svs/all with the expected text.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.chat.ChatRig;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDaoImpl;

/**
 * 呼叫服务 (ServerActivity) on seat 2 (127.0.0.1); the service desk (seat 6, 127.0.0.4) is the
 * other terminal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ServerActivityTest {

    private ChatRig rig;
    private ActivityController<ServerActivity> controller;
    private ServerActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        rig = new ChatRig("127.0.0.1", "2", "张华", "127.0.0.4", "[]");
        controller = Robolectric.buildActivity(ServerActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listview);
        ChatRig.settle();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        rig.close();
    }

    @Test
    public void callWithPreset() throws Exception {
        // Checking a preset radio button and pressing call sends that preset's text, and the
        // empty-list placeholder is hidden.
        activity.findViewById(R.id.rb_bks).performClick();
        activity.findViewById(R.id.btn_call).performClick();

        assertCallSent("请给我一杯白开水");
        assertEquals(View.GONE, activity.findViewById(R.id.tv_null).getVisibility());
        assertEquals("请给我一杯白开水", ((MsgEntity) list.getAdapter().getItem(0)).getMsg());
        // The sent call is stored once with type 1, while a reply received from the desk is stored
        // with type 2.
        List<MsgEntity> stored = new DBDaoImpl(activity).findMsgById("127.0.0.1", "2", MsgType.MSG_SERVICE, "1");
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).getType());

        // a changed choice sends the one checked last
        activity.findViewById(R.id.rb_bi).performClick();
        activity.findViewById(R.id.rb_cs).performClick();
        activity.findViewById(R.id.btn_call).performClick();
        assertCallSent("请给我一杯茶水");
    }

    @Test
    public void callWithFreeTextButNotEmpty() throws Exception {
        // An empty text must publish nothing and add no row. The non-empty text that follows is
        // sent and listed as the only entry.
        typeInPopup("");
        assertNull(rig.next(1));
        assertEquals(0, list.getAdapter().getCount());

        typeInPopup("请把空调调高一点");
        assertCallSent("请把空调调高一点");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void replyFromTheDeskArrives() throws Exception {
        // a reply whose body is not JSON is passed over, and the next one still arrives
        rig.publish("svs/nodes/127.0.0.1", "会务服务台", "6", MsgType.MSG_SERVICE, "马上送到", "127.0.0.4");
        rig.publish("svs/nodes/127.0.0.1", "会务服务台", "6", MsgType.MSG_SERVICE,
                "{\"strContent\":\"马上送到\",\"type\":\"reply\"}", "127.0.0.4");
        // Only the JSON reply produces a row, so the list settles at one entry, shown with the
        // desk's name.
        ChatRig.idleUntil("reply shown", () -> list.getAdapter().getCount() == 1);
        MsgEntity shown = (MsgEntity) list.getAdapter().getItem(0);
        assertEquals("马上送到", shown.getMsg());
        assertEquals("会务服务台", shown.getFrom_name());
        List<MsgEntity> stored = new DBDaoImpl(activity).findMsgById("127.0.0.1", "2", MsgType.MSG_SERVICE, "1");
        assertEquals(2, stored.get(0).getType());
    }

    private void typeInPopup(String text) throws InterruptedException {
        // Opens the free-text popup, fills it and confirms. The settle after each step makes sure
        // the popup exists before it is read and the send has gone out before the caller checks.
        activity.findViewById(R.id.tv_zdy).performClick();
        ChatRig.settle();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) pop.getContentView().findViewById(R.id.et_msg)).setText(text);
        pop.getContentView().findViewById(R.id.tv_ok).performClick();
        ChatRig.settle();
    }

    private void assertCallSent(String text) throws Exception {
        String[] sent = rig.next(10);
        assertNotNull(sent);
        assertEquals("svs/all", sent[0]);
        // The published payload's fields are split on the literal \~^ separator: [2] is the
        // message type and [3] the JSON content.
        String[] f = sent[1].split("\\\\~\\^");
        assertEquals(MsgType.MSG_SERVICE, f[2]);
        JSONObject content = new JSONObject(f[3]);
        assertEquals(text, content.getString("strContent"));
        assertEquals("call", content.getString("type"));
    }
}

/*
 * Runs the main screen against a MockWebServer that answers every request with success and empty
 * rows, with two exceptions: a press_keys query gets one scene key, and a logins query fails while
 * contactsRead is false. Each test first signs a terminal in and may edit the kept client settings
 * or the function config. It then calls start, which builds MainActivity, waits for the pages to
 * subscribe and drains the main looper. Pages are found through the activity's fragment manager,
 * and menus are read from their adapters' data. tearDown destroys the activity before closing the
 * terminal and the server.
 */
package svs.meeting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.app.MainActivity;
import svs.meeting.app.MainActivityMqttTest;
import svs.meeting.app.R;
import svs.meeting.adapter.ChatAdapter;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.util.RequestManager;
import svs.meeting.util.RxBus;
import svs.meeting.util.SharePreferenceUtil;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * The main screen's pages (home, service, chat, my) of seat 2 (127.0.0.2) or the host (127.0.0.1), on
 * plain input the server or the other terminals may give. The server is a MockWebServer without a scene
 * controller setting; the other terminals publish on an embedded broker (OtherTerminal).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp")
public class FragmentsTest {
    /**
     * Written by the test thread and read by the server's dispatcher thread, hence volatile; true
     * lets logins queries succeed.
     */
    private volatile boolean contactsRead = true;
    private MockWebServer web;
    private OtherTerminal other;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reads a copy of the body, so the recorded request's own buffer stays unread for
                // any later check.
                String body = request.getBody().clone().readUtf8();
                if (body.contains("logins") && !contactsRead) {
                    return new MockResponse().setBody("{\"success\":false}");
                }
                // Only a press_keys query gets a row: one key with code 1, named 全开. The scene key
                // test waits for exactly this one item.
                String rows = body.contains("press_keys") ? "[{\"code\":1,\"name\":\"全开\",\"color\":\"2e7d32\"}]" : "[]";
                return new MockResponse().setBody("{\"success\":true,\"rows\":" + rows + "}");
            }
        });
        web.start();
        String url = web.url("/").toString();
        // Drops the single trailing slash that url("/") ends with.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        Config.LOCAL_HOST = "127.0.0.1";
        // Reset after WEB_URL changes and before any page is built.
        RequestManager.getInstance().resetRequestManager();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        // The controller is still null if a test failed before start.
        if (controller != null) controller.pause().stop().destroy();
        if (other != null) other.close();
        web.shutdown();
    }

    private void start() throws Exception {
        // One OtherTerminal per test, kept when start runs again after a restart within the same
        // test.
        if (other == null) other = new OtherTerminal();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Thread.sleep(300); // the pages subscribe to the RxBus on an io thread
        // Runs the work posted to the main looper during setup before the test looks at the pages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Changes this terminal in the settings answer kept for the main screen (null removes the key). */
    private static void client(String key, String value) throws Exception {
        // Needs the meeting info the sign-in kept. The edited object is written back and also set
        // as Config.clientInfo, so the stored settings and the in-memory copy agree.
        SharePreferenceUtil kept = SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        JSONObject settings = new JSONObject(kept.getMeetingInfo());
        // Removing first means a null value deletes the key and a non-null one replaces it.
        settings.getJSONObject("client").remove(key);
        if (value != null) settings.getJSONObject("client").put(key, value);
        kept.setMeetingInfo(settings.toString());
        Config.clientInfo = settings.getJSONObject("client");
    }

    /**
     * Returns the first attached fragment of the given class, and fails the test with an
     * AssertionError when there is none.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static List<String> menu(Fragment page) {
        List<String> names = new ArrayList<>();
        RecyclerView view = page.getView().findViewById(R.id.rc_view);
        // Names come from the adapter's data list, so the menu can be read without laying out any
        // rows.
        for (Object bean : ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) view.getAdapter()).getData()) {
            names.add(((HomeBean) bean).getName());
        }
        return names;
    }

    @Test
    public void menusTakeWhatAPartialConfigAndClientInfoHold() throws Exception {
        MainActivityMqttTest.signIn("02", "127.0.0.2");
        client("isleader", null);
        String func = "{\"btns01\":[{\"index\":1,\"label\":\"会议资料\",\"enabled\":\"01\"},{\"index\":2,\"label\":\"会议笔记\",\"enabled\":\"01\"}]}";
        // func_01, func_02 and func_05 each hold the same btns01 with two buttons, and the whole
        // config is passed as a JSON string under func_config. Home is expected to show only 会议资料,
        // and My only 会议笔记.
        Config.setFuncConfig(new JSONObject().put("func_config", "{\"func_01\":" + func + ",\"func_02\":" + func + ",\"func_05\":" + func + "}"));
        start();
        assertEquals("[会议资料]", menu(page(HomeFragment.class)).toString());
        assertEquals("[会议笔记]", menu(page(MyFragment.class)).toString());

        // Destroys this activity first, so the next start builds a new one that reads the changed
        // client info.
        controller.pause().stop().destroy();
        client("dev_type", "03"); // a kind of terminal the config has no buttons for
        start();
        assertEquals("[]", menu(page(MyFragment.class)).toString());
    }

    @Test
    public void myMenuWithoutConfigIsBuiltOnceWhenItsViewComesBack() throws Exception {
        MainActivityMqttTest.signIn("02", "127.0.0.2");
        // With no function config, the My page falls back to its five built-in buttons.
        Config.func_config = null;
        start();
        MyFragment my = page(MyFragment.class);
        // Detaching destroys the page's view and attaching recreates it, and commitNow runs each
        // step at once. The menu must then hold the five names once, not twice.
        main.getSupportFragmentManager().beginTransaction().detach(my).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(my).commitNow();
        assertEquals("[会议笔记, 电子白板, 计算器, 会议议程, 与会分布图]", menu(my).toString());
    }

    @Test
    public void sceneKeysWithoutAControllerSettingSendNothing() throws Exception {
        MainActivityMqttTest.signIn("01", "127.0.0.1");
        Config.func_config = null; // the host's scene control button shows without the setting
        start();
        // Adds the edit-button home page as well, so the loop below runs the same steps on both
        // home variants.
        main.getSupportFragmentManager().beginTransaction().add(R.id.content, new HomeFragment_editBtn()).commitNow();
        for (Fragment home : new Fragment[]{page(HomeFragment.class), page(HomeFragment_editBtn.class)}) {
            home.getView().findViewById(R.id.tv_scene_control).performClick();
            // The scene keys open in a popup window whose content view holds the key list.
            View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            RecyclerView list = keys.findViewById(R.id.rv_data);
            // Waits for the single key the dispatcher returns for press_keys.
            OtherTerminal.idleUntil(() -> list.getAdapter().getItemCount() == 1);
            // Measures and lays out the popup's content at 800 by 600, so the list has a child row
            // to click.
            keys.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            keys.layout(0, 0, 800, 600);
            list.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecordedRequest r;
        // Drains every recorded request, waiting up to a second for each. The loop ends on the
        // first wait that gets nothing, and none of the requests may have gone to /sendSocket.
        while ((r = web.takeRequest(1, TimeUnit.SECONDS)) != null) {
            assertEquals(false, r.getPath().equals("/sendSocket"));
        }
    }

    @Test
    public void chairmansTabletButtonsAskWhatTheyDo() throws Exception {
        MainActivityMqttTest.signIn("02", "127.0.0.2");
        // Marks this terminal with isleader 01 before the config is applied.
        client("isleader", "01");
        // Passes the current function config through setFuncConfig again, after isleader has
        // changed.
        Config.setFuncConfig(new JSONObject().put("func_config", Config.func_config.toString()));
        start();
        HomeFragment_editBtn home = new HomeFragment_editBtn();
        main.getSupportFragmentManager().beginTransaction().add(R.id.content, home).commitNow();
        // Advances the main looper by 100 ms, so work the page posted on being added runs before
        // its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each pair is a button label and the confirmation message its click should open.
        String[][] asks = {{"同屏共享", "您确定要启动屏幕共享吗？"}, {"离开", "您确定要离开吗？"}, {"发言", "您确定要发言吗？"}};
        for (String[] ask : asks) {
            // Cleared so that each check sees only a dialog opened by this round's click.
            TipsDialogFragment.fragmentM = null;
            RecyclerView menu = home.getView().findViewById(R.id.rc_view);
            // Clicks the visible row whose label matches.
            for (int i = 0; i < menu.getChildCount(); i++) {
                if (ask[0].equals(((TextView) menu.getChildAt(i).findViewById(R.id.tv_item_name)).getText().toString())) {
                    menu.getChildAt(i).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(ask[0], TipsDialogFragment.fragmentM);
            assertEquals(ask[1], TipsDialogFragment.fragmentM.getArguments().getString("message"));
            // Dismissed so the next round starts with no dialog open.
            TipsDialogFragment.fragmentM.dismissAllowingStateLoss();
        }
    }

    @Test
    public void serviceCallSendsTheCheckedPresetAndThePagesOutliveAMalformedMessage() throws Exception {
        MainActivityMqttTest.signIn("02", "127.0.0.2");
        start();
        View service = page(ServiceFragment.class).getView();
        // Two radio buttons are clicked before the call, and the call is expected to carry
        // 请给我一个麦克风 as its strContent.
        service.findViewById(R.id.rb_bks).performClick();
        service.findViewById(R.id.rb_mkf).performClick();
        service.findViewById(R.id.btn_call).performClick();
        // Takes the next service message the other terminals got from this one.
        String[] call = other.next(MsgType.MSG_SERVICE);
        assertEquals("请给我一个麦克风", new JSONObject(call[4]).getString("strContent"));

        // A plain-text reply comes first and a JSON reply second. The page must keep running after
        // the first, and its reply list is expected to reach two entries.
        other.publish("svs/nodes/127.0.0.2", "会务服务台", "6", MsgType.MSG_SERVICE, "马上到", "127.0.0.6");
        other.publish("svs/nodes/127.0.0.2", "会务服务台", "6", MsgType.MSG_SERVICE, "{\"type\":\"reply\",\"strContent\":\"马上到\"}", "127.0.0.6");
        ListView replies = service.findViewById(R.id.listview);
        OtherTerminal.idleUntil(() -> replies.getAdapter().getCount() == 2);
        assertEquals(2, replies.getAdapter().getCount());

        // The home menu's first item, taken before the video share messages arrive.
        HomeBean video = (HomeBean) ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) ((RecyclerView) page(HomeFragment.class)
                .getView().findViewById(R.id.rc_view)).getAdapter()).getData().get(0);
        // As with the service reply, a plain START is sent before the JSON one.
        other.publish("svs/all", "主持人", "1", MsgType.MSG_VIDEO_SHARE, "START", "127.0.0.1");
        other.publish("svs/all", "主持人", "1", MsgType.MSG_VIDEO_SHARE, "{\"action\":\"START\"}", "127.0.0.1");
        OtherTerminal.idleUntil(video::isEnable);
        assertEquals("视频播放 greyed while a video is shared", true, video.isEnable());
    }

    @Test
    public void chatBeforeTheContactsAreReadIsKeptAndShownWithThem() throws Exception {
        MainActivityMqttTest.signIn("02", "127.0.0.2");
        // With contactsRead false the logins query fails, so the pages start while the contacts
        // query gets no rows.
        contactsRead = false;
        start();
        main.findViewById(R.id.rb_msg).performClick();
        other.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "大家好", "127.0.0.4");
        other.publish("svs/all", "赵敏", "4", MsgType.MSG_CHAT, "{\"type\":\"all\",\"strContent\":\"大家好\"}", "127.0.0.4");
        DBDao kept = new DBDaoImpl(main);
        // Waits until the chat has been stored for person 2 under topic all, while the contacts
        // query is still failing.
        OtherTerminal.idleUntil(() -> kept.findMsgByPId("2", "all", MsgType.MSG_CHAT, "1").size() == 1);

        // Lets the next logins query succeed before the refresh event is sent.
        contactsRead = true;
        RxBus.getInstance().send(new EventEntity("refresh_contact", "refresh_contact")); // as an attendee's entry does
        RecyclerView chat = page(Msg2Fragment.class).getView().findViewById(R.id.rc_view);
        // The chat page must then show the stored message exactly once.
        OtherTerminal.idleUntil(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() > 0);
        assertEquals("大家好", ((ChatAdapter) chat.getAdapter()).getItem(0).getMsg());
        assertEquals(1, chat.getAdapter().getItemCount());
    }
}

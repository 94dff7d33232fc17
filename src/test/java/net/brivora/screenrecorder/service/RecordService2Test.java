/*
 * Drives RecordService2 under Robolectric through a screen share. One test hands the service a
 * made-up capture grant and reads the ScreenRecorder log to check that it records at half the
 * display size, made even. The other starts from MainActivity's share action and checks these
 * steps: the grant is passed to the service and used once, the meeting server gets action=03, and
 * the host terminal sees a START share message. A tap on the overlay button then opens
 * Transparent2Activity, whose OK button stops the service, and a STOP message follows. Both tests
 * set Config and MainActivitySec statics before anything starts.
 */
package net.brivora.screenrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import svs.meeting.activity.OtherTerminal;
import svs.meeting.activity.Transparent2Activity;
import svs.meeting.app.MainActivity;
import svs.meeting.app.MainActivityMqttTest;
import svs.meeting.app.MainActivitySec;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.util.RequestManager;

/**
 * Screen share from the main screen: the capture grant, the push service announcing the share, its
 * overlay button asking to stop, and the stop. The capture itself needs a device (no projection here).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordService2Test {

    /** The next intent of the queue for this class, passing over the others; null when there is none. */
    private static Intent next(Supplier<Intent> queue, Class<?> c) {
        // Pulls intents until one's component class name equals c's name. Intents without a
        // component compare as null and are skipped, and a null from the supplier ends the loop
        // with null.
        Intent i;
        while ((i = queue.get()) != null && !c.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
        }
        return i;
    }

    /** A capture grant whose projection allows everything: the shape the system's consent screen returns. */
    private static Intent grant() {
        // asBinder on the proxy returns this binder, and attachInterface links the binder back to
        // the proxy, so each side finds the other.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (method.getName().equals("applyVirtualDisplayFlags")) {
                        // The flags passed in are returned unchanged.
                        return args[0];
                    }
                    // Every other call succeeds by default: true for boolean results, 0 for int
                    // results, and null for void or object results.
                    return method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The binder goes under the extra key that the platform's media projection reads from a
        // consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    @Test
    public void theScreenIsRecordedAtThePushingResolutionChosen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The resolution index is written before the service is created. The test then expects the
        // log line to show half the display size.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("screen_pushing_res_index", 2).commit();
        Config.VIDEOPUSH_URL = "rtmp://127.0.0.1:9/live/screen_push";
        MainActivityMqttTest.signIn("02", "127.0.0.1");
        Config.WEB_URL = "http://127.0.0.1:9";
        RequestManager.getInstance().resetRequestManager();
        // This is the consent result the service takes from MainActivitySec, in the form
        // MainActivity leaves it after the user agrees.
        MainActivitySec.mResultCode = Activity.RESULT_OK;
        MainActivitySec.mResultIntent = grant();
        // as for an app targeting SDK 28: a capture needs no MediaProjection callback
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        ServiceController<RecordService2> service = Robolectric.buildService(RecordService2.class).create();

        // half the screen's size, made even, as the stream's sender is told
        Display screen = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Each side is halved and then `& ~1` clears the lowest bit, so 235 becomes 234. The
        // trailing space stops, for example, 234 from matching as a prefix of 2340.
        String half = "recording " + (screen.getWidth() / 2 & ~1) + "x" + (screen.getHeight() / 2 & ~1) + " ";
        // A one-slot array lets the lambda store the message it saw. anyMatch stops at the first
        // "recording " entry, so recorded[0] holds that entry.
        String[] recorded = new String[1];
        OtherTerminal.idleUntil(() -> ShadowLog.getLogsForTag("ScreenRecorder").stream()
                .anyMatch(item -> (recorded[0] = item.msg).startsWith("recording ")));
        // The override is cleared before the assertion, so a failing test does not leave it set
        // for later tests.
        Compatibility.clearOverrides();
        assertTrue(recorded[0], recorded[0].startsWith(half));
        service.destroy();
    }

    @Test
    public void shareStartsFromTheMainScreenAndTheOverlayButtonStopsIt() throws Exception {
        // Every request gets an empty success answer. Bodies posted to /video_conn_handle are
        // queued so the test can read what the service reported.
        MockWebServer server = new MockWebServer();
        BlockingQueue<String> conns = new LinkedBlockingQueue<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/video_conn_handle")) {
                    conns.add(request.getBody().readUtf8());
                }
                return new MockResponse().setBody("{\"success\":true,\"rows\":[]}");
            }
        });
        server.start();
        String url = server.url("/").toString();
        // The trailing slash is dropped so that WEB_URL plus "/video_conn_handle" gives the path
        // the dispatcher matches.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.VIDEOPUSH_URL = "rtmp://127.0.0.1:9/live/screen_push";
        // Grants the overlay permission, so the service can add its floating button.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivitySec.instance = null; // this terminal's meeting screen is MainActivity
        MainActivityMqttTest.signIn("02", "127.0.0.1");
        // try-with-resources closes the host terminal even when an assertion fails.
        try (OtherTerminal host = new OtherTerminal()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            Thread.sleep(300);

            // HomeFragment's share button: the user grants the capture
            main.onStartPush();
            // The share action asks for capture consent through startActivityForResult. The test
            // answers with an empty RESULT_OK intent, which must reach MainActivitySec as the same
            // object.
            ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MainActivity.REQUEST_MEDIA_PROJECTION, consent.requestCode);
            Intent grant = new Intent();
            shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, grant);
            assertSame("kept where RecordService2 reads it", grant, MainActivitySec.mResultIntent);
            // next() skips any other services MainActivity started on the way.
            assertNotNull("RecordService2 started", next(shadowOf(main)::getNextStartedService, RecordService2.class));

            ServiceController<RecordService2> service = Robolectric.buildService(RecordService2.class).create();
            // Creating the service takes the grant and clears the static, so a second service
            // could not reuse it.
            assertNull("the grant is used once", MainActivitySec.mResultIntent);
            assertEquals(1, Config.isPushScreen);
            // Waits up to 10 s for the service's report to the meeting server; the whole form body
            // must be action=03.
            assertEquals("action=03", conns.poll(10, TimeUnit.SECONDS));
            // Runs the looper for one more second so the share message can reach the host.
            long end = System.currentTimeMillis() + 1000;
            OtherTerminal.idleUntil(() -> System.currentTimeMillis() > end);
            String[] start = host.next(MsgType.MSG_SHARE);
            assertNotNull(start);
            // As used here, start[0] is the topic and start[4] the JSON payload.
            JSONObject json = new JSONObject(start[4]);
            assertEquals("svs/all START screen_push 张华", start[0] + " " + json.getString("action") + " "
                    + json.getString("videoName") + " " + json.getString("userLabel"));

            // a tap on the overlay button asks whether to stop
            WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
            // The overlay button is taken to be the last view added to the window manager.
            List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            View button = overlays.get(overlays.size() - 1);
            // A down and an up at the same point 50 ms apart, which makes a tap rather than a
            // drag.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
            Intent[] ask = new Intent[1];
            // Polls the activities MainActivity started until Transparent2Activity appears,
            // because the request goes through the looper.
            OtherTerminal.idleUntil(() -> (ask[0] = next(shadowOf(main)::getNextStartedActivity, Transparent2Activity.class)) != null);
            assertNotNull("Transparent2Activity opened", ask[0]);
            // Tapping OK in the TipsDialogFragment shown under "showExitView" confirms the stop.
            Transparent2Activity question = Robolectric.buildActivity(Transparent2Activity.class, ask[0]).setup().get();
            ((DialogFragment) question.getSupportFragmentManager().findFragmentByTag("showExitView"))
                    .getView().findViewById(R.id.btn_tips_ok).performClick();
            assertNotNull("RecordService2 stopped", next(shadowOf(question)::getNextStoppedService, RecordService2.class));
            assertTrue(question.isFinishing());
            assertEquals(0, Config.isPushScreen);

            // After destroy the STOP message is expected. START messages still queued from earlier
            // are skipped to reach it.
            service.destroy();
            String[] stop = host.next(MsgType.MSG_SHARE);
            while (stop != null && stop[4].contains("START")) {
                stop = host.next(MsgType.MSG_SHARE);
            }
            assertNotNull(stop);
            assertEquals("svs/all STOP", stop[0] + " " + new JSONObject(stop[4]).getString("action"));
            assertNull(RecordService2.streamingSender);
            controller.pause().stop().destroy();
        } finally {
            // The mock server is shut down even if the test fails.
            server.shutdown();
        }
    }
}

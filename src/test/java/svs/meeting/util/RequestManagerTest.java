/*
 * Drives RequestManager's service interface against a MockWebServer that each test starts afresh.
 * A shared callback stores the last success or error body in fields. The fields are read right
 * after subscribe with no wait, so every test expects the answer to have been delivered by then.
 */
package svs.meeting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import svs.meeting.data.Config;

/** The HTTP service as every screen calls it: a form POST to /<method>, the answer handed to the callback. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private MockWebServer server;
    /**
     * Each field stays null unless the callback for that outcome ran, and JUnit builds a new
     * instance for each test, so both start null every time.
     */
    private String success, error;

    private final RequestManager.onRequestCallBack callBack = new RequestManager.onRequestCallBack() {
        @Override public void onSuccess(String s) { success = s; }
        @Override public void onError(String s) { error = s; }
    };

    @Before public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        // Each test gets a server on its own port, so WEB_URL is set and the request manager is
        // reset in every setUp.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
    }

    @After public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test public void postsTheFormToTheMethodAndHandsOverTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"rows\":[{\"id\":\"1\"}]}"));
        Map<String, String> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", "select * from meeting where id=1");
        RequestManager.getInstance().mServiceStore.do_query(params).subscribe(new ResultObserver(callBack));

        // takeRequest blocks until the server has received the call.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/do_query", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // The form body arrives URL-encoded, so it is decoded before searching for the query with
        // its spaces and equals signs.
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("ql=select * from meeting where id=1"));
        assertEquals("1", new JSONObject(success).getJSONArray("rows").getJSONObject(0).getString("id"));
        assertNull(error);
    }

    @Test public void aRefusalIsStillAnAnswerTheCallerReads() throws Exception {
        // success:false is a refusal sent with a normal 200 answer, so it still reaches onSuccess,
        // and the caller has to check the flag itself.
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"message\":\"无效终端\"}"));
        Map<String, Object> params = Config.getParameters();
        params.put("ip", "127.0.0.1");
        RequestManager.getInstance().mServiceStore.logOff(params).subscribe(new ResultObserver(callBack));

        assertEquals("/logOff", server.takeRequest().getPath());
        assertEquals("false", new JSONObject(success).getString("success"));
        assertNull(error);
    }

    @Test public void aNetworkErrorGoesToOnError() throws Exception {
        // With the server shut down the connection fails. The test expects onError to get a
        // non-empty message and success to stay null.
        server.shutdown();
        RequestManager.getInstance().mServiceStore.get_settings(Config.getParameters()).subscribe(new ResultObserver(callBack));

        assertNull(success);
        assertTrue(error != null && !error.isEmpty());
    }
}

/*
 * Runs a MockWebServer that plays the meeting server for the whiteboard tests, and points Config
 * at it as terminal 2 of meeting 1. GETs for .png or .jpg get one white 400x300 PNG. POST bodies
 * are form-decoded and routed by path to png_check, saveDoc, new_page and do_query, which share
 * the in-memory documents map. Each request is logged, so tests can wait for the nth call to a
 * method. Static helpers idle the main looper, find and click views by their text, and draw
 * strokes.
 */
package svs.meeting.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import svs.meeting.data.Config;
import svs.meeting.util.RequestManager;

/**
 * What the whiteboard tests share: a meeting server with the documents table in memory (saveDoc and
 * new_page write it, do_query reads it by the conditions of its where clause), png_check that renders
 * PDFs only, and page images; this terminal (seat 2) in Config; and a finger on the board.
 */
public class BoardStage {
    /**
     * Matches column='value' with an optional space before '='. For example, "uid='2' and
     * page='1'" yields the pairs (uid, 2) and (page, 1).
     */
    private static final Pattern CONDITION = Pattern.compile("(\\w+) ?='([^']*)'");

    public final MockWebServer server = new MockWebServer();
    /** The documents rows, by id. */
    public final Map<Integer, JSONObject> documents = Collections.synchronizedMap(new TreeMap<>());
    /** "METHOD path" of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] png;

    public BoardStage() throws Exception {
        // All page images are this one blank white PNG, encoded once.
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any exception in the handler becomes a 500 with the exception text as body, so a
                // failing route shows why.
                try {
                    return answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        server.start();
        String url = server.url("/").toString();
        // The trailing slash is dropped so the app's "/path" requests join cleanly.
        Config.WEB_URL = url.substring(0, url.length() - 1);
        RequestManager.getInstance().resetRequestManager();
        Config.meetingId = 1;
        Config.meetingInfo = new JSONObject("{\"id\":\"1\",\"name\":\"季度工作例会\",\"flatTheme\":\"blue\"}");
        Config.clientInfo = new JSONObject("{\"tid\":\"2\",\"display_name\":\"张华\",\"dev_type\":\"02\",\"isleader\":\"00\"}");
    }

    public void shutdown() throws Exception {
        Glide.tearDown();
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        // Logged as "METHOD path" before routing, so calls() counts every request, including those
        // that fail.
        requests.add(request.getMethod() + " " + request.getPath());
        if (request.getMethod().equals("GET")) {
            return request.getPath().endsWith(".png") || request.getPath().endsWith(".jpg")
                    ? new MockResponse().setBody(new Buffer().write(png)) : new MockResponse().setResponseCode(404);
        }
        // Form fields are URL-decoded; a field without '=' maps to "".
        Map<String, String> form = new TreeMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject res = new JSONObject().put("success", true);
        switch (request.getPath()) {
            case "/png_check":
                // Anything not ending in .pdf gets success false, as a non-PDF file would.
                if (!form.get("pdf").endsWith(".pdf")) {
                    return new MockResponse().setBody("{\"success\":false,\"message\":\"不是PDF\"}");
                }
                // The page folder is made from the name's hash; every PDF reports 2 pages.
                return new MockResponse().setBody(res.put("path", "/pages/" + form.get("pdf").hashCode()).put("count", 2).toString());
            case "/saveDoc":
                JSONObject raw = new JSONObject(form.get("raw"));
                // An existing doc_id keeps its row. Any other id becomes size + 1, so on an empty
                // map doc_id "0" is stored as 1. Only the length of rawImage is kept, under
                // "image".
                int id = Integer.parseInt(raw.getString("doc_id"));
                if (!documents.containsKey(id)) {
                    id = documents.size() + 1;
                }
                documents.put(id, raw.put("id", id).put("image", form.get("rawImage").length()));
                return new MockResponse().setBody(res.put("id", id).toString());
            case "/new_page":
                // The new page is one past the highest page among this uid's rows with the same
                // doc_name. For example, pages 1 and 2 give page 3, and the page starts with no
                // strokes.
                int last = 0;
                for (JSONObject doc : select("uid='" + form.get("uid") + "'")) {
                    if (doc.getString("doc_name").equals(form.get("doc_name"))) {
                        last = Math.max(last, doc.getInt("page"));
                    }
                }
                int newId = documents.size() + 1;
                documents.put(newId, new JSONObject(form).put("id", newId).put("page", last + 1).put("doc_content", "[]"));
                return new MockResponse().setBody(res.toString());
            case "/do_query":
                String ql = form.get("ql");
                if (ql.startsWith("select * from files")) {
                    res.put("rows", new JSONArray().put(new JSONObject("{\"id\":2,\"file_name\":\"agenda.pdf\","
                            + "\"file_path\":\"upload/files/agenda.pdf\",\"width\":794,\"height\":1123}")));
                } else if (ql.startsWith("select a.*,b.id as document_id from files")) {
                    // the boards' open-file popup: the meeting's public files, each with its first document
                    res.put("rows", new JSONArray().put(new JSONObject("{\"id\":1,\"file_name\":\"会议资料\",\"father_id\":null,"
                            + "\"file_path\":null,\"file_ext\":\"catalog\",\"width\":null,\"height\":null,\"document_id\":null}"))
                            .put(new JSONObject("{\"id\":2,\"file_name\":\"agenda.pdf\",\"father_id\":null,"
                            + "\"file_path\":\"upload/files/agenda.pdf\",\"file_ext\":\"pdf\",\"width\":794,\"height\":1123,\"document_id\":null}")));
                } else if (ql.contains("from documents") && !ql.contains("like")) {
                    // Conditions are read from the last "where" onward; LIKE queries fall through
                    // to an empty result.
                    res.put("rows", new JSONArray(select(ql.substring(ql.lastIndexOf("where")))));
                } else {
                    res.put("rows", new JSONArray());
                }
                return new MockResponse().setBody(res.toString());
        }
        // Paths not listed above get a 404.
        return new MockResponse().setResponseCode(404);
    }

    /** A documents row as saveDoc leaves it, with these strokes (doc_content). */
    public void document(int id, String fileId, String uid, int page, String name, String content) throws Exception {
        documents.put(id, new JSONObject().put("id", id).put("file_id", fileId).put("meeting_id", "1").put("uid", uid)
                .put("file_url", "upload/files/" + name).put("page", page).put("doc_name", name).put("doc_content", content)
                .put("modified", "2025-06-18").put("width", 400).put("height", 300));
    }

    /** The documents rows meeting every "column='value'" condition in the text. */
    public List<JSONObject> select(String where) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // The map is locked by hand because iterating a synchronizedMap's values is only covered
        // while holding its lock.
        synchronized (documents) {
            for (JSONObject doc : documents.values()) {
                boolean match = true;
                Matcher m = CONDITION.matcher(where);
                while (m.find()) {
                    // A condition on a column the row lacks does not exclude the row; every
                    // present column must match exactly as a string.
                    match &= !doc.has(m.group(1)) || doc.getString(m.group(1)).equals(m.group(2));
                }
                if (match) {
                    rows.add(doc);
                }
            }
        }
        return rows;
    }

    /** Idles the main looper until the condition holds (the server answers on other threads). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle-then-check with 20 ms sleeps, about 10 s, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** How many requests so far went to this method. */
    public int calls(String method) {
        synchronized (requests) {
            // Only POSTs are counted, matched by exact path.
            return (int) requests.stream().filter(r -> r.equals("POST /" + method)).count();
        }
    }

    /** Waits for the n-th call of the method, then lets its answer reach the screen. */
    public void answered(String method, int n) throws InterruptedException {
        try {
            until(() -> calls(method) >= n);
        } catch (AssertionError e) {
            // The failure message lists every request seen, to show what came instead.
            throw new AssertionError("no " + method + " #" + n + " in " + requests);
        }
        // After the call is seen, fifteen rounds of a 20 ms sleep plus an idle (about 300 ms) let
        // the answer, which arrives on another thread, be posted and handled.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first button (or text) under the view with this text. */
    public static TextView find(View view, String text) {
        // Depth-first search; the first match in child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(View root, String text) {
        ((Button) find(root, text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down at the first point, through the others, and up at the last. */
    public static void draw(View board, float... xy) {
        // Event i is stamped t + i ms. With a single point only DOWN is sent, because the i == 0
        // case is checked first. xy must hold x,y pairs.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0);
            board.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}

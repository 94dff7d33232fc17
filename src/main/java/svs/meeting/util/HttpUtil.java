/*
 * Sends a form request over HttpURLConnection on a new thread and posts the outcome to the main
 * looper as a single onHttpComplete call, carrying either the response body or an exception's
 * text. Parameters are UTF-8 URL-encoded key=value pairs, sent as the body for POST and as a query
 * string for any other method. Statuses of 400 and above are thrown as errors, so the callback
 * sees them as failures with the status line.
 */
package svs.meeting.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain form requests outside Retrofit. The request runs on its own thread; the callback is
 * called on the main thread.
 */
public class HttpUtil {

    /**
     * The codes handed to the callback as what; callers compare against these values.
     */
    private static final int WHAT_RESULT = 626688;
    private static final int WHAT_NET_ERROR = 626961;

    public static void requestURL(String url, Map params, IHttpCallback callback) {
        requestURL(url, params, callback, "POST");
    }

    public static void requestURL(final String url, final Map params, final IHttpCallback callback, final String method) {
        // Each call starts its own thread, with no pool, no cancelling and no order between calls.
        new Thread(() -> {
            int what;
            String result;
            try {
                result = request(url, params, method);
                what = WHAT_RESULT;
            } catch (Exception e) {
                result = e.toString();
                what = WHAT_NET_ERROR;
            }
            // what and result are assigned in two branches, so they are copied into finals the
            // posted lambda can capture.
            final int w = what;
            final String r = result;
            // The callback runs on the UI thread and is called without a null check.
            new Handler(Looper.getMainLooper()).post(() -> callback.onHttpComplete(w, r));
        }).start();
    }

    private static String request(String url, Map<?, ?> params, String method) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                // A null value is sent as empty: a=null and b="x y" give a=&b=x+y.
                form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
            }
        }
        // Any method other than POST, in any letter case, is sent as GET: "put" becomes a GET with
        // a query string.
        boolean post = "POST".equalsIgnoreCase(method);
        if (!post && form.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                byte[] body = form.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body's length is known, so it is streamed with a fixed Content-Length
                // instead of being buffered.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // Throwing here puts the status code and reason into the error text instead of the
            // bare exception getInputStream would give.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    bytes.write(buf, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs on every path, errors included, so the connection is released.
            conn.disconnect();
        }
    }
}

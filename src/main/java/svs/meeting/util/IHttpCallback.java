package svs.meeting.util;

/**
 * Answer of HttpUtil.requestURL, on the main thread: what = 626688 with the response body,
 * or 626961 with the network error's text.
 */
public interface IHttpCallback {
    void onHttpComplete(int what, String result);
}

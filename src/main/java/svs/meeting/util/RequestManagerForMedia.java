/*
 * Recording start and stop calls that reuse RequestManager's Retrofit setup and its single
 * Api.post route. getInstance rebuilds the instance when Config.WEB_URL differs from the URL
 * captured at construction, so the store follows host changes without an explicit reset.
 */
package svs.meeting.util;

import android.text.TextUtils;

import java.util.HashMap;

import io.reactivex.Observable;
import svs.meeting.data.Config;

/**
 * The meeting recording calls, on the same server (Config.WEB_URL): POST "/voiceStart" and
 * "/voiceStop" without parameters.
 */
public class RequestManagerForMedia {

    private static RequestManagerForMedia instance;

    private final String baseUrl;

    public MediaStore mServiceStore;

    private RequestManagerForMedia() {
        baseUrl = Config.WEB_URL;
        mServiceStore = new MediaStore(RequestManager.retrofit().create(RequestManager.Api.class));
    }

    /** The instance for the current Config.WEB_URL. */
    public static synchronized RequestManagerForMedia getInstance() {
        // TextUtils.equals counts two nulls as equal, so a null WEB_URL keeps an instance built on
        // null.
        if (instance == null || !TextUtils.equals(Config.WEB_URL, instance.baseUrl)) {
            instance = new RequestManagerForMedia();
        }
        return instance;
    }

    public static class MediaStore {
        private final RequestManager.Api api;

        MediaStore(RequestManager.Api api) {
            this.api = api;
        }

        public Observable<String> voiceStart() {
            // The empty map sends a form POST with no fields.
            return api.post("voiceStart", new HashMap<String, Object>());
        }

        public Observable<String> voiceStop() {
            return api.post("voiceStop", new HashMap<String, Object>());
        }
    }
}

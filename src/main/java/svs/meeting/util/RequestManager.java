/*
 * Builds the Retrofit client for the meeting server and exposes each server route as a call.
 * getInstance creates one RequestManager whose constructor runs resetRequestManager, which creates
 * a Retrofit on Config.WEB_URL and wraps the single Api.post method in a ServiceStore. Every
 * ServiceStore method passes its route name and form map to that post and returns an Observable
 * that emits the response body as text. After Config.WEB_URL changes, resetRequestManager has to
 * run before the next request, or calls keep going to the previous host.
 */
package svs.meeting.util;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import svs.meeting.data.Config;

/**
 * The meeting server's HTTP interface (Config.WEB_URL): each method is a form POST to
 * "/&lt;method name&gt;" answered with a JSON text.
 */
public class RequestManager {

    private static RequestManager instance;

    /**
     * Replaced on each resetRequestManager call; a reference kept from before still targets the
     * old base URL.
     */
    public ServiceStore mServiceStore;

    private RequestManager() {
        resetRequestManager();
    }

    /**
     * Synchronized so two threads calling first at the same moment cannot each build an instance.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /** Rebuilds the service on the current Config.WEB_URL. */
    public void resetRequestManager() {
        mServiceStore = new ServiceStore(retrofit().create(Api.class));
    }

    /**
     * Package-private so RequestManagerForMedia builds on the same setup; each call creates a new
     * OkHttpClient. The "/" is appended because Retrofit rejects a base URL whose path does not
     * end in a slash.
     */
    static Retrofit retrofit() {
        // The scalars converter delivers the body as a String, and the RxJava2 adapter turns each
        // call into an Observable.
        return new Retrofit.Builder()
                .baseUrl(Config.WEB_URL + "/")
                .client(new OkHttpClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Implemented by callers and driven by ResultObserver: onSuccess gets the body text, onError
     * the failure message.
     */
    public interface onRequestCallBack {
        void onSuccess(String result);

        void onError(String errorMsg);
    }

    /**
     * Retrofit validates @FieldMap types strictly (no wildcards), while callers pass Map&lt;String,String&gt;,
     * Map&lt;String,Object&gt; and raw maps; so one form POST does the work and ServiceStore names the routes.
     */
    interface Api {
        /**
         * {name} is replaced by the route name and resolved against the base URL, so "do_login"
         * posts to WEB_URL/do_login; each map entry becomes one form field.
         */
        @FormUrlEncoded
        @POST("{name}")
        Observable<String> post(@Path("name") String name, @FieldMap Map<String, Object> params);
    }

    public static class ServiceStore {
        private final Api api;

        ServiceStore(Api api) {
            this.api = api;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> form(Map<String, ?> params) {
            // Only a cast, so the caller's map is the one encoded; Retrofit rejects a null map,
            // key or value when it builds the request.
            return (Map<String, Object>) params;
        }

        /**
         * Every route method follows this pattern. The Observable is cold: the POST is sent on
         * subscribe, and each new subscription sends it again.
         */
        public Observable<String> do_query(Map<String, ?> params) {
            return api.post("do_query", form(params));
        }

        public Observable<String> do_login(Map<String, ?> params) {
            return api.post("do_login", form(params));
        }

        public Observable<String> do_vote_login(Map<String, ?> params) {
            return api.post("do_vote_login", form(params));
        }

        public Observable<String> endSign(Map<String, ?> params) {
            return api.post("endSign", form(params));
        }

        public Observable<String> startSign(Map<String, ?> params) {
            return api.post("startSign", form(params));
        }

        public Observable<String> setMeetingStatu(Map<String, ?> params) {
            return api.post("setMeetingStatu", form(params));
        }

        public Observable<String> endVoteBallot(Map<String, ?> params) {
            return api.post("endVoteBallot", form(params));
        }

        public Observable<String> endMeeting(Map<String, ?> params) {
            return api.post("endMeeting", form(params));
        }

        public Observable<String> logOff(Map<String, ?> params) {
            return api.post("logOff", form(params));
        }

        public Observable<String> get_settings(Map<String, ?> params) {
            return api.post("get_settings", form(params));
        }

        public Observable<String> mq_conn_status(Map<String, ?> params) {
            return api.post("mq_conn_status", form(params));
        }

        public Observable<String> get_file_list(Map<String, ?> params) {
            return api.post("get_file_list", form(params));
        }

        public Observable<String> get_soure_file_list(Map<String, ?> params) {
            return api.post("get_soure_file_list", form(params));
        }

        public Observable<String> png_check(Map<String, ?> params) {
            return api.post("png_check", form(params));
        }

        public Observable<String> new_page(Map<String, ?> params) {
            return api.post("new_page", form(params));
        }

        public Observable<String> saveDoc(Map<String, ?> params) {
            return api.post("saveDoc", form(params));
        }

        public Observable<String> ffmpegVideo(Map<String, ?> params) {
            return api.post("ffmpegVideo", form(params));
        }

        public Observable<String> video_conn_handle(Map<String, ?> params) {
            return api.post("video_conn_handle", form(params));
        }

        public Observable<String> sendSocket(Map<String, ?> params) {
            return api.post("sendSocket", form(params));
        }
    }
}

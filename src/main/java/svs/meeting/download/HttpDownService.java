package svs.meeting.download;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * A ranged GET whose body is read as it arrives.
 */
public interface HttpDownService {
    /** range: "bytes=&lt;first byte&gt;-"; url: relative to the Retrofit base URL. */
    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("RANGE") String range, @Url String url);
}

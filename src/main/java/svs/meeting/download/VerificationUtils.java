package svs.meeting.download;

public class VerificationUtils {

    /** The server root of an URL, with the trailing "/": "http://h:8888/a/b" gives "http://h:8888/". */
    public static String urlSubBase(String url) {
        int host = url.indexOf("://");
        int slash = url.indexOf('/', host < 0 ? 0 : host + 3);
        return slash < 0 ? url + "/" : url.substring(0, slash + 1);
    }
}

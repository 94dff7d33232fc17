package svs.meeting.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** A value for the quoted SQL text the server runs (do_query ql): each ' doubled. */
    public static String escapeHql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}

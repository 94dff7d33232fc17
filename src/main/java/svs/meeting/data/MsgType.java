/*
 * Names the message kinds as string constants whose values equal their names. A received type is
 * therefore matched by exact, case-sensitive string equality.
 */
package svs.meeting.data;

/**
 * MQTT message types (third field of a message).
 */
public class MsgType {
    /**
     * Each value is a compile-time constant inlined into the code that uses it, so a changed value
     * needs every user recompiled; compare with equals, not ==.
     */
    public static final String MSG_BOARD = "MSG_BOARD";
    public static final String MSG_BROADCAST_VIDEO = "MSG_BROADCAST_VIDEO";
    public static final String MSG_CHAT = "MSG_CHAT";
    public static final String MSG_INFO = "MSG_INFO";
    public static final String MSG_LOGIN = "MSG_LOGIN";
    public static final String MSG_NETWORK_ASSESS = "MSG_NETWORK_ASSESS";
    public static final String MSG_RECORD = "MSG_RECORD";
    public static final String MSG_REQUEST = "MSG_REQUEST";
    public static final String MSG_RESPONSE = "MSG_RESPONSE";
    public static final String MSG_SERVICE = "MSG_SERVICE";
    public static final String MSG_SETTING_CHANGE = "MSG_SETTING_CHANGE";
    public static final String MSG_SHARE = "MSG_SHARE";
    public static final String MSG_TERMINAL_CONFIG = "MSG_TERMINAL_CONFIG";
    public static final String MSG_THROW_SCREEN = "MSG_THROW_SCREEN";
    public static final String MSG_VIDEO = "MSG_VIDEO";
    public static final String MSG_VIDEO_SHARE = "MSG_VIDEO_SHARE";
    public static final String MSG_VIDEO_THROW = "MSG_VIDEO_THROW";
    /**
     * A prefix test on MSG_VOTE would also match MSG_VOTE_LOGIN, so test for equality.
     */
    public static final String MSG_VOTE = "MSG_VOTE";
    public static final String MSG_VOTE_LOGIN = "MSG_VOTE_LOGIN";
}

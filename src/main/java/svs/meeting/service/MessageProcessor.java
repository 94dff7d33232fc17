package svs.meeting.service;

import svs.meeting.app.MyApplication;
import svs.meeting.data.Config;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;

/**
 * Keeps the local chat log to the meeting in progress.
 */
public class MessageProcessor {

    private static MessageProcessor instance;

    public static synchronized MessageProcessor getInstance() {
        if (instance == null) {
            instance = new MessageProcessor();
        }
        return instance;
    }

    /** Drops the chat and service messages of earlier meetings; nothing while no meeting is known. */
    public void updateChatlogs() {
        if (Config.meetingInfo == null || !Config.meetingInfo.has("id")) {
            return;
        }
        DBDao dao = new DBDaoImpl(MyApplication.getInstance());
        dao.deleteOtherMeetings(Config.meetingInfo.optString("id"));
    }
}

/*
 * Stores chat messages through DBDaoImpl on the Robolectric application context. It then checks
 * three things: one meeting's messages come back in insertion order, unread counts are kept per
 * meeting, and clearing unread marks for one meeting leaves another meeting's count unchanged.
 */
package svs.meeting.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;

@RunWith(RobolectricTestRunner.class)
public class DBDaoImplTest {

    @Test
    public void chatMessagesComeBackInOrderWithTheirUnreadCount() {
        DBDao dao = new DBDaoImpl(RuntimeEnvironment.getApplication());
        // Four rows for person 5 on topic all: three in meeting 1, two of them unread (isRead
        // "0"), and one unread row in meeting 0.
        dao.addMsgInfo(chat("早上好", "12", 2, "0", "1"));
        dao.addMsgInfo(chat("你好", "5", 1, "1", "1"));
        dao.addMsgInfo(chat("开始了吗", "12", 2, "0", "1"));
        dao.addMsgInfo(chat("上一场", "12", 2, "0", "0"));

        // Asks for meeting 1 only, so the meeting 0 row is left out and three rows remain.
        List<MsgEntity> list = dao.findMsgByPId("5", "all", MsgType.MSG_CHAT, "1");
        assertEquals(3, list.size());
        assertEquals("早上好", list.get(0).getMsg());
        assertEquals("你好", list.get(1).getMsg());
        assertEquals("开始了吗", list.get(2).getMsg());
        assertEquals(1, list.get(1).getType());
        assertEquals("12", list.get(2).getFrom_seat());
        // Two, from the two unread rows of meeting 1; the unread meeting 0 row is not counted
        // here.
        assertEquals(2, dao.getTotalUnReadCount("5", "1", MsgType.MSG_CHAT));

        dao.clearUnread("5", "all", "1", null);
        assertEquals(0, dao.getTotalUnReadCount("5", "1", MsgType.MSG_CHAT));
        // The meeting 0 row was not touched by clearing meeting 1, so its count is still 1.
        assertEquals(1, dao.getTotalUnReadCount("5", "0", MsgType.MSG_CHAT));
    }

    /**
     * Every row shares pid 5, topic all, the time and the sid; only the text, seat, type, read
     * flag and meeting vary.
     */
    private static MsgEntity chat(String text, String fromSeat, int type, String isRead, String meetingId) {
        MsgEntity e = new MsgEntity();
        e.setPid("5");
        e.setMsg_time("2024-01-01 12:00:00");
        e.setMsg_type(MsgType.MSG_CHAT);
        e.setMsg(text);
        e.setTopic("all");
        e.setFrom_name("name" + fromSeat);
        e.setFrom_seat(fromSeat);
        e.setMeeting_id(meetingId);
        e.setSid("20240101120000");
        e.setOid("");
        e.setType(type);
        e.setIsRead(isRead);
        return e;
    }
}

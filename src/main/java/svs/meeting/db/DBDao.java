package svs.meeting.db;

import java.util.List;

import svs.meeting.data.MsgEntity;

/**
 * Local store of chat (MsgType.MSG_CHAT) and service (MsgType.MSG_SERVICE) messages.
 * pid is this seat, from_seat the other party (own seat for service calls), topic "all" for the
 * whole meeting. Lists come back in the order the messages were added.
 */
public interface DBDao {

    void addMsgInfo(MsgEntity entity);

    /** Messages of one topic ("all": the whole meeting). */
    List<MsgEntity> findMsgByPId(String seatNo, String topic, String msgType, String meetingId);

    /** Private conversation with fromSeat, kept under this terminal's IP as topic. */
    List<MsgEntity> findMsgByDId(String seatNo, String clientIp, String fromSeat, String msgType, String meetingId);

    /** Service conversation of fromSeat: under topic, and replies kept under "meeting." + fromSeat. */
    List<MsgEntity> findMsgById(String topic, String fromSeat, String msgType, String meetingId);

    /** Marks as read the chat messages of one conversation: topic "all", or the one with fromSeat. */
    void clearUnread(String seatNo, String topic, String meetingId, String fromSeat);

    /** Marks as read the service messages of this seat. */
    void clearUnreadServer(String seatNo, String meetingId);

    int getTotalUnReadCount(String seatNo, String meetingId, String msgType);

    /** msg_time of the latest message of the topic (and of fromSeat, when given), or null. */
    String getLastfrom(String seatNo, String topic, String fromSeat, String meetingId);

    /** Drops the messages of every meeting but meetingId. */
    void deleteOtherMeetings(String meetingId);
}

/*
 * Holds one message's fields as strings, except the numeric direction flag. DBDao's lookups take
 * pid, topic, msg_type, from_seat and meeting_id as arguments, so these fields place a message in
 * its conversation. getLastfrom answers with msg_time.
 */
package svs.meeting.data;

/**
 * One chat or service message, as shown and as kept in the local message store.
 */
public class MsgEntity {

    /**
     * This seat's number, as DBDao uses it.
     */
    private String pid;
    private String msg_time;
    private String msg_type;
    /**
     * Message text; it may be null, and toString then prints "null".
     */
    private String msg;
    private String topic;
    private String from_name;
    private String from_seat;
    private String meeting_id;
    private String sid;
    private String oid;
    // "1" once read
    private String isRead;
    // 1 sent by this device, 2 received
    private int type;

    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getMsg_time() { return msg_time; }
    public void setMsg_time(String msg_time) { this.msg_time = msg_time; }
    public String getMsg_type() { return msg_type; }
    public void setMsg_type(String msg_type) { this.msg_type = msg_type; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public String getTopic() { return topic; }
    public void setTopic(String topic) { this.topic = topic; }
    public String getFrom_name() { return from_name; }
    public void setFrom_name(String from_name) { this.from_name = from_name; }
    public String getFrom_seat() { return from_seat; }
    public void setFrom_seat(String from_seat) { this.from_seat = from_seat; }
    public String getMeeting_id() { return meeting_id; }
    public void setMeeting_id(String meeting_id) { this.meeting_id = meeting_id; }
    public String getSid() { return sid; }
    public void setSid(String sid) { this.sid = sid; }
    public String getOid() { return oid; }
    public void setOid(String oid) { this.oid = oid; }
    public String getIsRead() { return isRead; }
    public void setIsRead(String isRead) { this.isRead = isRead; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    @Override
    public String toString() {
        // Lists every field, the message text included, so logged output shows the whole message.
        return "MsgEntity{pid=" + pid + ", msg_time=" + msg_time + ", msg_type=" + msg_type + ", msg=" + msg
                + ", topic=" + topic + ", from_name=" + from_name + ", from_seat=" + from_seat
                + ", meeting_id=" + meeting_id + ", sid=" + sid + ", oid=" + oid + ", isRead=" + isRead
                + ", type=" + type + "}";
    }
}

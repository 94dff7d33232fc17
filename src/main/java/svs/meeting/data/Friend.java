/*
 * Represents one contact along with its unread count, last message time and a selection flag.
 * Identity rests only on ip_addr and seat_no. The other fields, such as num, lastTime or select,
 * can therefore change without breaking list lookups, contains checks or use as a HashMap key.
 */
package svs.meeting.data;

import java.io.Serializable;

/**
 * A chat contact (a logged-in seat, or the whole meeting when ip_addr is empty). Two contacts are
 * equal when ip_addr and seat_no are, so a copy passed through an Intent matches its list entry.
 */
public class Friend implements Serializable {

    private String id;
    private String ip_addr;
    private String login_type;
    private String meeting_id;
    private String seat_no;
    private String uname;
    private String pinyin;
    private String display_name;
    private String topic;
    // "yyyy-MM-dd HH:mm:ss"
    private String lastTime;
    // unread messages
    private int num;
    /**
     * UI selection flag; it plays no part in equality.
     */
    private boolean select;
    private User friendUser;

    public void setId(String id) { this.id = id; }
    public String getIp_addr() { return ip_addr; }
    public void setIp_addr(String ip_addr) { this.ip_addr = ip_addr; }
    public void setLogin_type(String login_type) { this.login_type = login_type; }
    public void setMeeting_id(String meeting_id) { this.meeting_id = meeting_id; }
    public String getSeat_no() { return seat_no; }
    public void setSeat_no(String seat_no) { this.seat_no = seat_no; }
    public String getUname() { return uname; }
    public void setUname(String uname) { this.uname = uname; }
    public void setPinyin(String pinyin) { this.pinyin = pinyin; }
    public void setDisplay_name(String display_name) { this.display_name = display_name; }
    public String getTopic() { return topic; }
    public void setTopic(String topic) { this.topic = topic; }
    public String getLastTime() { return lastTime; }
    public void setLastTime(String lastTime) { this.lastTime = lastTime; }
    public int getNum() { return num; }
    public void setNum(int num) { this.num = num; }
    public boolean isSelect() { return select; }
    public void setSelect(boolean select) { this.select = select; }
    public void setFriendUser(User friendUser) { this.friendUser = friendUser; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Friend)) return false;
        Friend f = (Friend) o;
        // Both fields must match, and a null field matches only null; names, topic and counters
        // are ignored.
        return same(ip_addr, f.ip_addr) && same(seat_no, f.seat_no);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, with a null field counting as 0: ip_addr "a" and a null seat_no give
        // 97 * 31 = 3007.
        return (ip_addr == null ? 0 : ip_addr.hashCode()) * 31 + (seat_no == null ? 0 : seat_no.hashCode());
    }

    /**
     * Null-tolerant string comparison used by equals for both key fields.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

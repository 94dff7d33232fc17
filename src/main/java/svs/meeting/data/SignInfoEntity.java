/*
 * Read-only here: uname has no setter and stays null unless set from outside.
 */
package svs.meeting.data;

/**
 * One signed-in attendee.
 */
public class SignInfoEntity {

    private String uname;

    public String getUname() { return uname; }
}

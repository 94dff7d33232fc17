/*
 * Identifies a member by tid alone. username and terminal_type are extra data that equality
 * ignores, so list and set lookups work with new User(tid).
 */
package svs.meeting.data;

import java.io.Serializable;

/**
 * A meeting member; two users are equal when their tid (seat number) is.
 */
public class User implements Serializable {

    private String tid;
    private String username;
    private String terminal_type;

    public User() {
    }

    public User(String tid) {
        this.tid = tid;
    }

    public void setTid(String tid) { this.tid = tid; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getTerminal_type() { return terminal_type; }
    public void setTerminal_type(String terminal_type) { this.terminal_type = terminal_type; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        String other = ((User) o).tid;
        // A null tid equals only another null tid.
        return tid == null ? other == null : tid.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals, with a null tid hashing to 0.
        return tid == null ? 0 : tid.hashCode();
    }
}

/*
 * Holds one vote's row as plain fields with getter and setter pairs, and can also be written with
 * Java serialization. Every value but pos stays a string as received. There is no logic here, so a
 * renamed server key needs the matching field renamed too.
 */
package svs.meeting.app;

import java.io.Serializable;

/**
 * One vote (a row of votes). Field names are the JSON keys, so Gson maps it both ways.
 */
public class VoteBallotEntity implements Serializable {

    private String id;
    private String meeting_id;
    /**
     * The only numeric field: a missing key leaves it at 0, while the string fields stay null.
     */
    private int pos;
    private String vote_name;
    private String vote_mode;
    private String status;
    private String sign_status;
    private String duration;
    private String content;
    private String atts;
    /**
     * Rates are kept as text, so parse them before doing any arithmetic; no numeric form is
     * offered.
     */
    private String sign_rate_fact;
    private String pass_rate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setMeeting_id(String meeting_id) { this.meeting_id = meeting_id; }
    public int getPos() { return pos; }
    public void setPos(int pos) { this.pos = pos; }
    public String getVote_name() { return vote_name; }
    public void setVote_name(String vote_name) { this.vote_name = vote_name; }
    public String getVote_mode() { return vote_mode; }
    public void setVote_mode(String vote_mode) { this.vote_mode = vote_mode; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getSign_status() { return sign_status; }
    public void setSign_status(String sign_status) { this.sign_status = sign_status; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getAtts() { return atts; }
    public void setAtts(String atts) { this.atts = atts; }
    public void setSign_rate_fact(String sign_rate_fact) { this.sign_rate_fact = sign_rate_fact; }
    public String getPass_rate() { return pass_rate; }
    public void setPass_rate(String pass_rate) { this.pass_rate = pass_rate; }
}

package svs.meeting.data;

/**
 * One line of a vote result: an option and its vote count.
 */
public class VoteResultBean {

    private String name;
    private int total;

    public VoteResultBean(String name, int total) {
        this.name = name;
        this.total = total;
    }

    public String getName() { return name; }
    public int getTotal() { return total; }
}

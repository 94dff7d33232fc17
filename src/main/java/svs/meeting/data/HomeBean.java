package svs.meeting.data;

/**
 * A menu entry: its label and its icon (a drawable resource id, 0 if none).
 */
public class HomeBean {

    private String name;
    private int id;
    // true = shown greyed out
    private boolean enable;

    public HomeBean(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getId() { return id; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
}

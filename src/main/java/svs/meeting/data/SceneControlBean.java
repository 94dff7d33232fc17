package svs.meeting.data;

/**
 * One press_keys row (a scene key): code, label and button colour (hex digits without '#').
 */
public class SceneControlBean {

    private int code;
    private String name;
    private String color;
    private boolean select;

    public int getCode() { return code; }
    public String getName() { return name; }
    public String getColor() { return color; }
    public boolean isSelect() { return select; }
    public void setSelect(boolean select) { this.select = select; }
}

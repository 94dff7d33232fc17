/*
 * Names each drawing shape or action as a static String field; each value is the lower-case,
 * underscore-separated form of its field name, such as FREE_LINE as "free_line".
 */
package svs.meeting.data;

public class DawingTypes {
    public static String ARROW = "arrow";//箭头
    public static String CIRCLE = "circle";//圆形
    public static String ECLIPSE = "eclipse";//椭圆形
    public static String ERASER = "eraser";//橡皮擦
    public static String FREE_LINE = "free_line";//自由线
    public static String LINE = "line";//线段
    public static String NONE = "none";
    public static String PANE_CLEAR = "pane_clear";//清除所有轨迹
    public static String RECTANGLE = "rectangle";//矩形
    public static String TEXT = "text";//文本
}

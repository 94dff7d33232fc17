package svs.meeting.util;

/**
 * Colours as the saved board strokes carry them: the RGB value as a signed 24-bit number (values
 * above 0x800000 stored minus 0x1000000).
 */
public class ColorUtil {

    /** The stored colour as "#RRGGBB", for Color.parseColor. */
    public static String int2Hex2(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}

package svs.meeting.util;

import com.yinghe.whiteboardlib.fragment.WhiteBoardFragment;

import org.json.JSONObject;

/**
 * Fits a saved stroke to the board it is drawn on. Strokes are saved in the page image's own pixel
 * coordinates, and the board keeps its strokes in those same coordinates (it scales the whole page
 * to the screen and maps touches back), so a stroke read back fits the board as it is.
 */
public class CanvasScale {

    public static JSONObject changeScale(JSONObject stroke, WhiteBoardFragment whiteBoardFragment) {
        return stroke;
    }
}

package svs.meeting.util;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for the whiteboard screens: the pen a stroke read back is drawn with, the point format of
 * the saved strokes, and the board image sent with them.
 */
public class PaletteUtils {

    /** A round 3-pixel pen that draws outlines; callers set the colour, width and mode they read. */
    public static Paint getDefaultPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
        return paint;
    }

    /** A point of a saved stroke: {"x":x,"y":y}. */
    public static JSONObject getPointJson(int x, int y) throws JSONException {
        JSONObject point = new JSONObject();
        point.put("x", x);
        point.put("y", y);
        return point;
    }

    /** The bitmap as a PNG, Base64-encoded (saveDoc's rawImage). */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}

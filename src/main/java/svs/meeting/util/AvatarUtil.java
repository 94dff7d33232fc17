/*
 * Draws a 96-pixel square ARGB bitmap holding a filled disc in the action bar colour with the text
 * centred on it. Callers get a Builder, set the text and optionally the text colour, then call
 * create, which draws a new bitmap on each call.
 */
package svs.meeting.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import svs.meeting.app.R;

/**
 * Round text avatars for chat rows: a short text (a name's last characters, or "我") on a coloured
 * disc.
 */
public class AvatarUtil {

    private static final int SIZE = 96;

    public static Builder getBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * The defaults are empty text in white, and setData maps null to "", so create never draws
         * null.
         */
        private String data = "";
        private int textColorRes = R.color.white;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setData(String data) {
            this.data = data == null ? "" : data;
            return this;
        }

        /** textColor: a colour resource (R.color.x). */
        public Builder setTextColor(int textColor) {
            this.textColorRes = textColor;
            return this;
        }

        public Bitmap create() {
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(ContextCompat.getColor(context, R.color.actionbar_color));
            canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
            paint.setColor(ContextCompat.getColor(context, textColorRes));
            // A single character is drawn at half the size (48 px) and longer text at a third (32
            // px), so two characters still fit on the disc.
            paint.setTextSize(data.length() > 1 ? SIZE / 3f : SIZE / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // drawText takes the baseline, and ascent is negative, so subtracting the mean of
            // ascent and descent centres the glyphs: ascent -36 and descent 10 give a baseline of
            // 48 + 13 = 61.
            canvas.drawText(data, SIZE / 2f, SIZE / 2f - (fm.ascent + fm.descent) / 2, paint);
            return bitmap;
        }
    }
}

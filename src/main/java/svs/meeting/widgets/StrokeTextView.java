/*
 * Draws the text twice: first as a white outline stroked 2dp wide with the view's own layout and
 * paint, then as normal text on top through TextView's own onDraw. The outline is offset to the
 * same place TextView puts the text, so the two line up.
 */
package svs.meeting.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** TextView that draws a white outline around its text, under the normal text colour. */
public class StrokeTextView extends TextView {
    /**
     * Stroke width in pixels, for example 2 × 2.0 = 4px on a density-2 screen.
     */
    private final float mStrokeWidth = 2 * getResources().getDisplayMetrics().density;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mStrokeWidth);
            paint.setColor(Color.WHITE);
            // The text box is the height between the extended paddings. When the box is taller
            // than the layout, bottom gravity pushes the text down by all the spare height and
            // centre gravity by half of it. For example, box 100 and layout 60 with centre gravity
            // give top += 20.
            int top = getExtendedPaddingTop();
            int box = getHeight() - top - getExtendedPaddingBottom();
            int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            if (box > layout.getHeight() && vertical == Gravity.BOTTOM) {
                top += box - layout.getHeight();
            } else if (box > layout.getHeight() && vertical == Gravity.CENTER_VERTICAL) {
                top += (box - layout.getHeight()) / 2;
            }
            // The canvas is saved and restored so this translation does not shift the drawing that
            // super.onDraw does afterwards.
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), top);
            layout.draw(canvas);
            canvas.restore();
            // The paint goes back to FILL so that super.onDraw paints solid text over the outline.
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }
}

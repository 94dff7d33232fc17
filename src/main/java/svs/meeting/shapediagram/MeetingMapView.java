/*
 * Draws a meeting-room seating plan from two JSON inputs. The layout object holds the design
 * canvas size, deskType and desk_list; the dots array holds the seats. setData only stores the
 * layout, while setDataDots stores the dots and posts an invalidate. onDraw scales design
 * coordinates by the smaller of the width and height ratios so the whole layout fits without
 * distortion. It then draws the desks by type and passes the dots to drawDots, which draws each as
 * an icon with a name label. Nothing is drawn while no layout has been set.
 */
package svs.meeting.shapediagram;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.app.R;

public class MeetingMapView extends View {

    /**
     * Set in onMeasure and read in onDraw to compute the scale.
     */
    private int mWidth;
    private int mHeight;
    private Context mContext;
    private JSONObject data;
    private JSONArray data_dots;
    /**
     * Pixels per design unit, recomputed at the start of each onDraw.
     */
    private double scale;

    public MeetingMapView(Context context) {
        super(context);
        mContext = context;
    }

    public MeetingMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MeetingMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void setData(JSONObject returnData) {
        data = returnData;
    }

    public void setDataDots(JSONArray returnData) {
        data_dots = returnData;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecModel = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecModel = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Any mode other than EXACTLY falls back to 200dp, ignoring an AT_MOST limit; at density
        // 2.0 that is 400 px.
        if (widthSpecModel == MeasureSpec.EXACTLY) {
            mWidth = widthSpecSize;
        } else {
            mWidth = dpToPx(200f, mContext);
        }
        if (heightSpecModel == MeasureSpec.EXACTLY) {
            mHeight = heightSpecSize;
        } else {
            mHeight = dpToPx(200f, mContext);
        }

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        System.out.println(data);

        String deskType = "";
        try {
            // Example: a 1000x600 view with a 2000x1000 canvas gives scaleW 0.5 and scaleH 0.6.
            // The smaller value, 0.5, is kept, so the full width fits and the height uses 500 px.
            double scaleW = mWidth / Double.parseDouble(data.getInt("canvasWidth") + "");
            double scaleH = mHeight / Double.parseDouble(data.getInt("canvasHeight") + "");
            scale = scaleW >= scaleH ? scaleH : scaleW;
            // If the canvas keys are missing, the exception skips this line, deskType stays "", no
            // branch matches and nothing is drawn.
            deskType = data.getString("deskType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#5FB1ED"));

        // A rect layout uses only the first desk_list entry, drawn with a fixed 10 px corner
        // radius.
        if (deskType.equals("rect")) {
            double x = 0;
            double y = 0;
            double width = 0;
            double height = 0;
            try {
                x = data.getJSONArray("desk_list").getJSONObject(0).getDouble("x");
                y = data.getJSONArray("desk_list").getJSONObject(0).getDouble("y");
                width = data.getJSONArray("desk_list").getJSONObject(0).getDouble("width");
                height = data.getJSONArray("desk_list").getJSONObject(0).getDouble("height");
                RectF rect = new RectF((float) (x * scale), (float) (y * scale),
                        (float) ((x + width) * scale), (float) ((y + height) * scale));
                canvas.drawRoundRect(rect, 10, 10, paint);

                paint.setColor(Color.parseColor("#A04E55"));
                // Dots are drawn after the desks, so the icons sit on top. Without dots, only the
                // desks appear.
                if (data_dots == null) return;
                drawDots(data_dots, canvas, scale, getResources());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (deskType.equals("circle")) {
            double x = 0;
            double y = 0;
            double width = 0;
            double height = 0;
            try {
                x = data.getJSONArray("desk_list").getJSONObject(0).getDouble("x");
                y = data.getJSONArray("desk_list").getJSONObject(0).getDouble("y");
                width = data.getJSONArray("desk_list").getJSONObject(0).getDouble("width");
                height = data.getJSONArray("desk_list").getJSONObject(0).getDouble("height");
                RectF rect = new RectF((float) (x * scale), (float) (y * scale),
                        (float) ((width + x) * scale), (float) ((y + height) * scale));
                // Corner radii of half the scaled width and height make the rounded rectangle a
                // full ellipse, and a circle when width equals height.
                canvas.drawRoundRect(rect, (float) (width / 2 * scale), (float) (height / 2 * scale), paint);

                paint.setColor(Color.parseColor("#A04E55"));
                if (data_dots == null) return;
                drawDots(data_dots, canvas, scale, getResources());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (deskType.equals("bar")) {
            try {
                // A bar layout draws every entry in desk_list, not just the first.
                for (int i = 0; i < data.getJSONArray("desk_list").length(); i++) {
                    double x = data.getJSONArray("desk_list").getJSONObject(i).getDouble("x");
                    double y = data.getJSONArray("desk_list").getJSONObject(i).getDouble("y");
                    double width = data.getJSONArray("desk_list").getJSONObject(i).getDouble("width");
                    double height = data.getJSONArray("desk_list").getJSONObject(i).getDouble("height");
                    RectF rect = new RectF((float) (x * scale), (float) (y * scale),
                            (float) ((x + width) * scale), (float) ((y + height) * scale));
                    canvas.drawRoundRect(rect, 10, 10, paint);
                }

                paint.setColor(Color.parseColor("#A04E55"));
                if (data_dots == null) return;
                drawDots(data_dots, canvas, scale, getResources());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(float dpValue, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 1.33 is 13.3, plus 0.5 gives 13.8, which becomes 13.
        return (int) (dpValue * scale + 0.5f);
    }

    public static double sub(double v1, double v2) {
        // new BigDecimal(double) keeps each double's exact binary value, so the subtraction is
        // exact and only doubleValue rounds the result.
        BigDecimal b1 = new BigDecimal(Double.valueOf(v1));
        BigDecimal b2 = new BigDecimal(Double.valueOf(v2));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * For each dot, reads the required fields, picks an icon by terminal_type, enlarges it 1.5
     * times, then scales it by the layout scale. It draws the icon at (x, y) times scale with
     * display_name centred below it. A missing field throws out of the loop, which stops the
     * remaining dots, and the exception reaches onDraw's catch.
     */
    public static void drawDots(JSONArray data_dots, Canvas canvas, double scale, Resources resources) throws JSONException {
        for (int i = 0; i < data_dots.length(); i++) {
            String terminal_type = data_dots.getJSONObject(i).getString("terminal_type");
            // read only to require the fields to be present
            data_dots.getJSONObject(i).getString("dot_id");
            String display_name = data_dots.getJSONObject(i).getString("display_name");
            data_dots.getJSONObject(i).getDouble("img_width");
            data_dots.getJSONObject(i).getDouble("img_height");
            double x = data_dots.getJSONObject(i).getDouble("x");
            double y = data_dots.getJSONObject(i).getDouble("y");

            Matrix matrix = new Matrix();
            matrix.postScale((float) scale, (float) scale);

            Bitmap source = null;
            // A JSON null read with getString comes back as the string "null", so dots without a
            // terminal type use the type01 icon, like "01".
            if (terminal_type.equals("null")) {
                source = BitmapFactory.decodeResource(resources, R.drawable.type01);
            } else if (terminal_type.equals("01")) {
                source = BitmapFactory.decodeResource(resources, R.drawable.type01);
            } else {
                source = BitmapFactory.decodeResource(resources, R.drawable.type02);
            }
            // Two scalings stack: a 40 px icon becomes 60 px here and then 30 px with a layout
            // scale of 0.5.
            source = scaleBitmap(source, 1.5f);

            Bitmap bitmap = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
            canvas.drawBitmap(bitmap, (float) (x * scale), (float) (y * scale), null);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(30);
            paint.setTextAlign(Paint.Align.CENTER);
            if (display_name.equals("null")) display_name = "";
            // With CENTER alignment, the x value is the icon's horizontal middle. The baseline
            // sits 30 px below the icon's bottom, matching the 30 px text size.
            canvas.drawText(display_name, (float) (x * scale + bitmap.getWidth() / 2),
                    (float) (y * scale + bitmap.getHeight() + 30), paint);

            // A new scaled bitmap is made for every dot on every draw, so each one is recycled
            // once drawn to release its pixels.
            bitmap.recycle();
        }
    }

    /**
     * Returns null for a null input. Bitmap.createBitmap can hand back the source itself, and in
     * that case the source must not be recycled. Otherwise the source is recycled, so callers must
     * only use the returned bitmap.
     */
    private static Bitmap scaleBitmap(Bitmap origin, float ratio) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(ratio, ratio);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }
}

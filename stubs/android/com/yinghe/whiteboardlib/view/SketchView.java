// Stand-in for the whiteboard library com.yinghe.whiteboardlib (a modified build no registry serves):
// the board: the page image with the strokes on it, drawn into the view the fragment shows. It records
// what the finger draws there with the chosen tool, and renders the page with its strokes as one bitmap.
// The app loads pages from worker threads too, so the board lives before its view and redraws by posting.
package com.yinghe.whiteboardlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;

import com.yinghe.whiteboardlib.bean.PointEntity;
import com.yinghe.whiteboardlib.bean.SketchData;
import com.yinghe.whiteboardlib.bean.StrokeRecord;

import java.util.ArrayList;

public class SketchView {
    /** Told when two fingers swipe across the board: towards the previous page or the next one. */
    public interface OnSwipeListener {
        void onSwipe(boolean toPrevious);
    }

    private static final int SWIPE_MIN = 100;

    private SketchData sketchData = new SketchData();
    private Bitmap background;
    private int boardWidth, boardHeight;
    private int strokeType = StrokeRecord.STROKE_TYPE_DRAW;
    private int strokeColor = Color.RED;
    private float penSize = 3f, eraserSize = 30f;
    private StrokeRecord current;
    private float lastX, lastY, swipeStartX;
    private boolean swiping;
    private OnSwipeListener swipeListener;

    private View view;

    /** The view the board draws into and takes touches from. */
    public View createView(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawView(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return touch(event);
            }
        };
        return view;
    }

    public View getView() {
        return view;
    }

    private void invalidate() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    private int getWidth() {
        return view == null ? 0 : view.getWidth();
    }

    private int getHeight() {
        return view == null ? 0 : view.getHeight();
    }

    public SketchData getSketchData() {
        return sketchData;
    }

    public void setSketchData(SketchData sketchData) {
        this.sketchData = sketchData;
        invalidate();
    }

    /** The page image; it also gives the board its size when none was set. */
    public void setBackgroundByBitmap(Bitmap bitmap) {
        background = bitmap;
        if (bitmap != null && boardWidth <= 0) {
            setBoardSize(bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /** The page size in pixels; 0 means "take it from the next page image". */
    public void setBoardSize(int width, int height) {
        boardWidth = width;
        boardHeight = height;
        invalidate();
    }

    public void setStrokeType(int strokeType) {
        this.strokeType = strokeType;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setOnSwipeListener(OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public synchronized void clear() {
        sketchData.strokeRecordList.clear();
        sketchData.isOperating = false;
        current = null;
        invalidate();
    }

    private int width() {
        return boardWidth > 0 ? boardWidth : getWidth();
    }

    private int height() {
        return boardHeight > 0 ? boardHeight : getHeight();
    }

    /** How much the board is shrunk or grown to fit the view. */
    private float scale() {
        if (width() <= 0 || height() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) width(), getHeight() / (float) height());
    }

    private float offsetX() {
        return (getWidth() - width() * scale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - height() * scale()) / 2;
    }

    /** The page with its strokes, at the page's own size; null while the board has no size. */
    public Bitmap getResultBitmap() {
        if (width() <= 0 || height() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawBoard(canvas);
        return bitmap;
    }

    private void drawView(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX(), offsetY());
        canvas.scale(scale(), scale());
        drawBoard(canvas);
        canvas.restore();
    }

    private synchronized void drawBoard(Canvas canvas) {
        if (background != null) {
            canvas.drawBitmap(background, null, new RectF(0, 0, width(), height()), null);
        }
        // strokes go on their own layer, so the erasers clear strokes and leave the page image
        int layer = canvas.saveLayer(0, 0, width(), height(), null);
        for (StrokeRecord record : sketchData.strokeRecordList) {
            drawRecord(canvas, record);
        }
        canvas.restoreToCount(layer);
    }

    private void drawRecord(Canvas canvas, StrokeRecord r) {
        switch (r.type) {
            case StrokeRecord.STROKE_TYPE_ERASER:
            case StrokeRecord.STROKE_TYPE_DRAW:
                canvas.drawPath(r.path, r.paint);
                break;
            case StrokeRecord.STROKE_TYPE_LINE:
                canvas.drawLine(r.downX, r.downY, r.preX, r.preY, r.paint);
                break;
            case StrokeRecord.STROKE_TYPE_CIRCLE:
                canvas.drawOval(r.rect, r.paint);
                break;
            case StrokeRecord.STROKE_TYPE_RECTANGLE:
            case StrokeRecord.STROKE_TYPE_PANE_CLEAR:
                canvas.drawRect(r.rect, r.paint);
                break;
            case StrokeRecord.STROKE_TYPE_TEXT:
                StaticLayout layout = new StaticLayout(r.text, r.textPaint, Math.max(1, r.textWidth),
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                canvas.save();
                canvas.translate(r.textOffX, r.textOffY);
                layout.draw(canvas);
                canvas.restore();
                break;
            case StrokeRecord.STROKE_TYPE_ARROW:
                drawArrow(canvas, r);
                break;
        }
    }

    /** The shaft from the down point to the end point, and a filled head at the end. */
    private void drawArrow(Canvas canvas, StrokeRecord r) {
        Paint line = new Paint(r.paint);
        line.setStyle(Paint.Style.STROKE);
        canvas.drawLine(r.downX, r.downY, r.preX, r.preY, line);
        double angle = Math.atan2(r.preY - r.downY, r.preX - r.downX);
        float size = Math.max(12f, line.getStrokeWidth() * 4);
        Path head = new Path();
        head.moveTo(r.preX, r.preY);
        head.lineTo((float) (r.preX - size * Math.cos(angle - Math.PI / 6)), (float) (r.preY - size * Math.sin(angle - Math.PI / 6)));
        head.lineTo((float) (r.preX - size * Math.cos(angle + Math.PI / 6)), (float) (r.preY - size * Math.sin(angle + Math.PI / 6)));
        head.close();
        Paint fill = new Paint(r.paint);
        fill.setStyle(Paint.Style.FILL);
        canvas.drawPath(head, fill);
    }

    private synchronized boolean touch(MotionEvent event) {
        float x = (event.getX(0) - offsetX()) / scale();
        float y = (event.getY(0) - offsetY()) / scale();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a second finger turns the touch into a page swipe
                if (current != null) {
                    sketchData.strokeRecordList.remove(current);
                    current = null;
                }
                swiping = true;
                swipeStartX = event.getX(0);
                break;
            case MotionEvent.ACTION_MOVE:
                moveStroke(x, y);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    float dx = event.getX(0) - swipeStartX;
                    swiping = false;
                    if (Math.abs(dx) > SWIPE_MIN && swipeListener != null) {
                        swipeListener.onSwipe(dx > 0);
                    }
                } else if (current != null) {
                    moveStroke(x, y);
                    current = null;
                    sketchData.isOperating = true;
                }
                break;
        }
        invalidate();
        return true;
    }

    private void startStroke(float x, float y) {
        StrokeRecord r = new StrokeRecord(strokeType);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeType == StrokeRecord.STROKE_TYPE_ERASER ? eraserSize : penSize);
        if (strokeType == StrokeRecord.STROKE_TYPE_ERASER || strokeType == StrokeRecord.STROKE_TYPE_PANE_CLEAR) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        if (strokeType == StrokeRecord.STROKE_TYPE_PANE_CLEAR) {
            paint.setStyle(Paint.Style.FILL);
        }
        r.setPaint(paint);
        r.setStrokeColor(strokeColor);
        r.setDownX((int) x);
        r.setDownY((int) y);
        r.setPreX((int) x);
        r.setPreY((int) y);
        if (strokeType == StrokeRecord.STROKE_TYPE_DRAW || strokeType == StrokeRecord.STROKE_TYPE_ERASER) {
            Path path = new Path();
            path.moveTo(x, y);
            r.setPath(path);
            r.setPoints(new ArrayList<PointEntity>());
        } else if (strokeType != StrokeRecord.STROKE_TYPE_LINE && strokeType != StrokeRecord.STROKE_TYPE_ARROW) {
            r.setRect(new RectF(r.downX, r.downY, r.downX, r.downY));
        }
        lastX = x;
        lastY = y;
        current = r;
        sketchData.strokeRecordList.add(r);
    }

    private void moveStroke(float x, float y) {
        StrokeRecord r = current;
        if (r == null) {
            return;
        }
        r.setPreX((int) x);
        r.setPreY((int) y);
        if (r.points != null) {
            float midX = (x + lastX) / 2, midY = (y + lastY) / 2;
            r.path.quadTo(lastX, lastY, midX, midY);
            r.points.add(new PointEntity(lastX, lastY, midX, midY));
        } else if (r.rect != null) {
            r.rect.set(Math.min(r.downX, r.preX), Math.min(r.downY, r.preY), Math.max(r.downX, r.preX), Math.max(r.downY, r.preY));
        }
        lastX = x;
        lastY = y;
    }
}

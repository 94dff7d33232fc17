// Stand-in for the whiteboard library com.yinghe.whiteboardlib (a modified build no registry serves):
// one stroke on the board, in the board's (page image's) pixel coordinates.
package com.yinghe.whiteboardlib.bean;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.List;

public class StrokeRecord {
    public static final int STROKE_TYPE_ERASER = 1;
    public static final int STROKE_TYPE_DRAW = 2;
    public static final int STROKE_TYPE_LINE = 3;
    public static final int STROKE_TYPE_CIRCLE = 4;
    public static final int STROKE_TYPE_RECTANGLE = 5;
    public static final int STROKE_TYPE_TEXT = 6;
    /** A filled rectangle that clears the strokes under it. */
    public static final int STROKE_TYPE_PANE_CLEAR = 7;
    public static final int STROKE_TYPE_ARROW = 8;

    public int type;
    public int downX, downY, preX, preY;
    public int textOffX, textOffY, textWidth;
    public int strokeColor;
    public Paint paint;
    public TextPaint textPaint;
    public String text;
    public Path path;
    public RectF rect;
    /** The curve of a free line; an eraser's track is the same list, as erasers. */
    public List<PointEntity> points;
    public List<PointEntity> erasers;

    public StrokeRecord(int type) {
        this.type = type;
    }

    public void setDownX(int downX) {
        this.downX = downX;
    }

    public void setDownY(int downY) {
        this.downY = downY;
    }

    public void setPreX(int preX) {
        this.preX = preX;
    }

    public void setPreY(int preY) {
        this.preY = preY;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setPoints(List<PointEntity> points) {
        this.points = points;
        if (type == STROKE_TYPE_ERASER) {
            erasers = points;
        }
    }

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public void setTextOffX(int textOffX) {
        this.textOffX = textOffX;
    }

    public void setTextOffY(int textOffY) {
        this.textOffY = textOffY;
    }

    public void setTextPaint(TextPaint textPaint) {
        this.textPaint = textPaint;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }
}

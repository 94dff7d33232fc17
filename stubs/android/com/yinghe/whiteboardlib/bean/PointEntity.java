// Stand-in for the whiteboard library com.yinghe.whiteboardlib (a modified build no registry serves):
// one segment of a drawn curve, a quadratic from the previous point through (x1,y1) to (endX,endY).
package com.yinghe.whiteboardlib.bean;

public class PointEntity {
    private final float x1, y1, endX, endY;

    public PointEntity(float x1, float y1, float endX, float endY) {
        this.x1 = x1;
        this.y1 = y1;
        this.endX = endX;
        this.endY = endY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }
}

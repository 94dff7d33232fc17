// Stand-in for the whiteboard library com.yinghe.whiteboardlib (a modified build no registry serves):
// the strokes on the board, and whether the user has drawn since they were loaded or saved.
package com.yinghe.whiteboardlib.bean;

import java.util.ArrayList;
import java.util.List;

public class SketchData {
    public List<StrokeRecord> strokeRecordList = new ArrayList<>();
    public boolean isOperating;
}

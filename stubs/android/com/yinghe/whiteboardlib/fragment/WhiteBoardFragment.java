// Stand-in for the whiteboard library com.yinghe.whiteboardlib (a modified build no registry serves):
// a board of one page with a row of tools over it. The app loads the page image and the saved strokes
// into it, and reads the strokes and the rendered page back when it saves.
package com.yinghe.whiteboardlib.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.yinghe.whiteboardlib.bean.SketchData;
import com.yinghe.whiteboardlib.bean.StrokeRecord;
import com.yinghe.whiteboardlib.view.SketchView;

import java.io.File;

public class WhiteBoardFragment extends Fragment {

    public interface SendBtnCallback {
        void onSendBtnClick(File filePath);
    }

    /** The page buttons: the app answers with setScrollUp / setScrollNext whether the page may turn. */
    public interface OnPageSelectListener {
        void onPageUp();

        void onPageNext();
    }

    public interface OpenFileListener {
        void onOpenFileListener();
    }

    /** A two-finger swipe over the board. */
    public interface OnDrawPageListener {
        void onDrawPagePre();

        void onDrawPageNext();
    }

    /** The save button: the strokes and the rendered page. */
    public interface OnSketchDataListener {
        void onSketchData(SketchData sketchData, Bitmap bitmap);
    }

    private static final String ARG_PAGES = "pages", ARG_SAVE = "save";
    private static final int[] COLORS = {Color.RED, Color.BLACK, Color.BLUE, 0xFF2E7D32};

    /** The board; it exists before its view, since pages may be loaded into it before the fragment is shown. */
    public SketchView mSketchView = new SketchView();
    private OnPageSelectListener onPageSelectListener;
    private OpenFileListener openFileListener;
    private OnDrawPageListener onDrawPageListener;
    private OnSketchDataListener onSketchDataListener;
    private Button btnUp, btnNext;
    private int colorIndex;

    /**
     * @param pages whether the page buttons (previous / next page) are shown
     * @param save  whether the save button is shown
     */
    public static WhiteBoardFragment newInstance(boolean pages, boolean save) {
        WhiteBoardFragment fragment = new WhiteBoardFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PAGES, pages);
        args.putBoolean(ARG_SAVE, save);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPageSelectListener(OnPageSelectListener listener) {
        onPageSelectListener = listener;
    }

    public void setOpenFileListener(OpenFileListener listener) {
        openFileListener = listener;
    }

    public void setOnDrawPageListener(OnDrawPageListener listener) {
        onDrawPageListener = listener;
    }

    public void setOnSketchDataListener(OnSketchDataListener listener) {
        onSketchDataListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tools = new LinearLayout(getContext());
        HorizontalScrollView bar = new HorizontalScrollView(getContext());
        bar.addView(tools);
        root.addView(bar);
        root.addView(mSketchView.createView(getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        addTool(tools, "画笔", StrokeRecord.STROKE_TYPE_DRAW);
        addTool(tools, "直线", StrokeRecord.STROKE_TYPE_LINE);
        addTool(tools, "圆", StrokeRecord.STROKE_TYPE_CIRCLE);
        addTool(tools, "矩形", StrokeRecord.STROKE_TYPE_RECTANGLE);
        addTool(tools, "箭头", StrokeRecord.STROKE_TYPE_ARROW);
        addTool(tools, "橡皮", StrokeRecord.STROKE_TYPE_ERASER);
        addTool(tools, "区域擦除", StrokeRecord.STROKE_TYPE_PANE_CLEAR);
        Button color = addButton(tools, "颜色");
        color.setTextColor(COLORS[0]);
        color.setOnClickListener(v -> {
            colorIndex = (colorIndex + 1) % COLORS.length;
            color.setTextColor(COLORS[colorIndex]);
            mSketchView.setStrokeColor(COLORS[colorIndex]);
        });
        Bundle args = getArguments();
        if (args.getBoolean(ARG_PAGES)) {
            btnUp = addButton(tools, "上一页");
            btnUp.setOnClickListener(v -> {
                if (onPageSelectListener != null) {
                    onPageSelectListener.onPageUp();
                }
            });
            btnNext = addButton(tools, "下一页");
            btnNext.setOnClickListener(v -> {
                if (onPageSelectListener != null) {
                    onPageSelectListener.onPageNext();
                }
            });
        }
        addButton(tools, "打开").setOnClickListener(v -> {
            if (openFileListener != null) {
                openFileListener.onOpenFileListener();
            }
        });
        if (args.getBoolean(ARG_SAVE)) {
            addButton(tools, "保存").setOnClickListener(v -> {
                if (onSketchDataListener != null) {
                    onSketchDataListener.onSketchData(mSketchView.getSketchData(), getResultBitmap());
                }
            });
        }
        mSketchView.setOnSwipeListener(toPrevious -> {
            if (onDrawPageListener == null) {
                return;
            }
            if (toPrevious) {
                onDrawPageListener.onDrawPagePre();
            } else {
                onDrawPageListener.onDrawPageNext();
            }
        });
        return root;
    }

    private Button addButton(LinearLayout tools, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        tools.addView(button);
        return button;
    }

    private void addTool(LinearLayout tools, String text, int strokeType) {
        addButton(tools, text).setOnClickListener(v -> mSketchView.setStrokeType(strokeType));
    }

    /** The page with its strokes, at the page's size. */
    public Bitmap getResultBitmap() {
        return mSketchView.getResultBitmap();
    }

    /** Whether the page before may be turned to; the button is dimmed while it may not. */
    public void setScrollUp(boolean scrollUp) {
        if (btnUp != null) {
            btnUp.setAlpha(scrollUp ? 1f : 0.4f);
        }
    }

    public void setScrollNext(boolean scrollNext) {
        if (btnNext != null) {
            btnNext.setAlpha(scrollNext ? 1f : 0.4f);
        }
    }

    /** Removes every stroke; the page image stays until the next one replaces it. */
    public void ClearAll() {
        mSketchView.clear();
    }

    /** An image page of this size. */
    public void setPngFile(int width, int height) {
        mSketchView.setBoardSize(width, height);
    }

    /** A document page of this size. */
    public void setPdfFile(int width, int height) {
        mSketchView.setBoardSize(width, height);
    }

    /** A document page whose size comes with its image. */
    public void setPdfFile() {
        mSketchView.setBoardSize(0, 0);
    }

    /** A slide of this size (0 when unknown: the slide image gives it). */
    public void setPptFile(int width, int height) {
        mSketchView.setBoardSize(width, height);
    }

    public void setBackgroundBitMap(Bitmap bitmap) {
        mSketchView.setBackgroundByBitmap(bitmap);
    }

    /** Shows these strokes (the saved ones the app read back). */
    public void setLocData(SketchData sketchData) {
        mSketchView.setSketchData(sketchData);
    }
}

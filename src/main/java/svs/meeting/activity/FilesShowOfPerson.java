/*
 * Lets one attendee annotate a meeting file page by page on a whiteboard fragment, with each
 * page's strokes stored under the attendee's seat id (uid). onCreate either starts a blank
 * document or loads the first page's background of the file named in the intent extras. Single
 * images and PDF pages rendered as p_N.png are downloaded on a BitmapThread; blank pages come
 * through Glide. Every background load ends in getLinesInfoByPage, which queries the saved
 * documents rows and rebuilds their strokes through drawPalettePath and addStroke, remembering
 * doc_id for the next saveData. Turning pages, opening another file or leaving first serialises
 * unsaved strokes through analysisSketchData, so curPage must still name the old page when a save
 * starts.
 */
package svs.meeting.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yinghe.whiteboardlib.Utils.ScreenUtils;
import com.yinghe.whiteboardlib.bean.PointEntity;
import com.yinghe.whiteboardlib.bean.SketchData;
import com.yinghe.whiteboardlib.bean.StrokeRecord;
import com.yinghe.whiteboardlib.fragment.WhiteBoardFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.PopFilesAdapter;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.DawingTypes;
import svs.meeting.list.FileItem;
import svs.meeting.util.CanvasScale;
import svs.meeting.util.ColorUtil;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.PaletteUtils;
import svs.meeting.util.RecycleViewDivider;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.XLog;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * 个人白板: a meeting file annotated by this attendee alone. It works as FilesShowOfPublic does (same
 * extras), with the documents kept under the attendee's own seat (uid = tid) instead of the public "00".
 * Without extras it opens a new blank document ("新建文档N"); a blank document gets a new page
 * (new_page) when the next page is asked for on its last page.
 */
public class FilesShowOfPerson extends BaseActivity implements WhiteBoardFragment.OnPageSelectListener, WhiteBoardFragment.OpenFileListener, WhiteBoardFragment.OnDrawPageListener {
    /** The screen-capture grant for a screen share started from this screen; RecordService2 clears it. */
    public static int mResultCode;
    public static Intent mResultIntent;

    /**
     * Added in onCreate before any listener is set or any page loads; every page, stroke and
     * background operation goes through it.
     */
    private WhiteBoardFragment whiteBoardFragment;
    /**
     * Toolbar labels for the page shown and the page count, rewritten after each background load.
     */
    private TextView mTextCurPage, mTextCount;
    /**
     * Number of pages. It comes from page_count for blank files, is 1 for a single image, is the
     * server's count for PDFs, and grows through createNewPage for a new blank document, which
     * starts it at 0 so the first new page is 1.
     */
    private int count = 1;
    /**
     * The 1-based page shown; together with file_id and seat_no it selects the strokes that are
     * loaded and saved.
     */
    private int curPage = 1;
    /**
     * Built once in initGoToPage and shown again each time the toolbar's go-to button is tapped.
     */
    private AlertDialog dialogGoToPage;
    private TipsDialogFragment dialogFragment;
    /**
     * doc_id is the id of the documents row last matched for this page, or "0" when none matched;
     * saveData sends it with the strokes. file_path picks the background kind: it contains
     * "blank", ends in an image extension, or is treated as a PDF.
     */
    private String file_id, file_name, doc_id = "0", file_path, page_count;
    /**
     * The client's tid, sent as uid in every query and save; it keeps these documents apart from
     * other attendees' rows.
     */
    private String seat_no;
    /**
     * For an image, "/" plus its path; for a PDF, the folder that png_check returns, under which
     * pages are named p_N.png.
     */
    private String base_path;
    /**
     * Views of the most recent file popup; showListView uses them, so they must be set before any
     * folder is listed.
     */
    private LinearLayout folderBar;
    private TextView folderName;
    /**
     * Holds whichever popup was shown last, either the saving notice or the file list. Each
     * dissmiss call goes through this field, so showing a newer popup replaces the handle to the
     * older one.
     */
    private CustomPopWindow popWindow;
    /**
     * Rows of the folder being listed. The adapter was built on this same list, so the list is
     * cleared and refilled in place and never replaced.
     */
    private final List<FileItem> myFileLits = new ArrayList<>();
    /**
     * Stack of the folder ids opened in the file popup, with "0" (the top level) at the bottom. A
     * size above 1 means a folder is open and the back bar shows.
     */
    private List<String> father_ids = new ArrayList<>();
    /**
     * Every non-video file of the meeting from the latest list query; showListView filters it by
     * parent.
     */
    private final List<FileItem> fileList = new ArrayList<>();
    /**
     * True from a BitmapThread's construction until its run ends. While it is set, Back is ignored
     * and a save made on the way out does not close the screen.
     */
    private boolean canNotExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_personal_palette);
        // A missing tid is only logged, and seat_no then stays null.
        try {
            seat_no = Config.clientInfo.getString("tid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = getIntent();
        file_id = intent.getStringExtra("file_id");
        file_name = intent.getStringExtra("file_name");
        file_path = intent.getStringExtra("file_path");
        page_count = intent.getStringExtra("page_count");
        // The fragment object exists as soon as newInstance returns, so the listeners below can be
        // attached before the transaction is carried out.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_content,
                whiteBoardFragment = WhiteBoardFragment.newInstance(true, true), "wb").commitAllowingStateLoss();
        whiteBoardFragment.setOnPageSelectListener(this);
        whiteBoardFragment.setOpenFileListener(this);
        whiteBoardFragment.setOnDrawPageListener(this);
        // Strokes handed back by the board are saved without closing the screen (isFinish false).
        whiteBoardFragment.setOnSketchDataListener((sketchData, bitmap) -> analysisSketchData(sketchData, bitmap, false));
        initActionBar();
        initGoToPage();
        // No file_path extra means no file was given, so a new blank document is named and
        // created. Otherwise the given file opens at its first page.
        if (file_path == null) {
            getSupportActionBar().setTitle("电子白板");
            createNewFile();
        } else {
            getSupportActionBar().setTitle(file_name);
            getPaletteBgInfo();
        }
    }

    /**
     * Turns the toolbar tomato when the meeting's flatTheme mentions red, makes it the action bar
     * with an Up arrow, and wires up the page counter and the go-to button.
     */
    private void initActionBar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        try {
            String flatTheme = "";
            if (Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.findViewById(R.id.layout_page).setVisibility(View.VISIBLE);
        mTextCurPage = mToolbar.findViewById(R.id.tv_num);
        mTextCount = mToolbar.findViewById(R.id.tv_count);
        // The dialog's buttons exist only after it has been shown, so they are coloured after
        // show(). A theme of 0 picks the red colours and any other value the blue ones.
        mToolbar.findViewById(R.id.gotopage).setOnClickListener(view -> {
            dialogGoToPage.show();
            Button button = dialogGoToPage.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setBackgroundColor(getResources().getColor(theme == 0 ? R.color.red : R.color.color_4ca1ff));
            Button negbutton = dialogGoToPage.getButton(AlertDialog.BUTTON_NEGATIVE);
            negbutton.setTextColor(getResources().getColor(R.color.gray));
            negbutton.setBackgroundColor(getResources().getColor(theme == 0 ? R.color.tomato : R.color.lightskyblue));
        });
    }

    /** The "go to page" dialog: saves the page shown when it has strokes, then turns to the page typed. */
    private void initGoToPage() {
        final EditText gotopageEdit = new EditText(this);
        gotopageEdit.setHint("请输入页码");
        gotopageEdit.setGravity(Gravity.CENTER);
        gotopageEdit.setSingleLine();
        gotopageEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        gotopageEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only digits can be typed, so the text reaching parseInt has no sign or letters.
        gotopageEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        dialogGoToPage = new AlertDialog.Builder(this)
                .setTitle("请输入跳转页的页码")
                .setView(gotopageEdit)
                .setPositiveButton("确定", (dialogInterface, i) -> {
                    String tar_page = gotopageEdit.getText().toString();
                    // Cleared before the checks, so the next opening starts empty whatever
                    // happens.
                    gotopageEdit.setText("");
                    if (TextUtils.isEmpty(tar_page)) {
                        Toast.makeText(FilesShowOfPerson.this, "请输入页码！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Example with count 5 and curPage 2: 7 is refused with a toast, 0 or 2 do
                    // nothing, and 4 saves page 2's strokes if any were drawn and then loads page
                    // 4.
                    int target = Integer.parseInt(tar_page);
                    if (target > count) {
                        Toast.makeText(FilesShowOfPerson.this, "目标页码大于总页数！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (target < 1 || target == curPage) {
                        return;
                    }
                    // Must run while curPage still names the old page, because saveData sends
                    // curPage along with the strokes.
                    saveIfDrawn();
                    curPage = target;
                    // Removes the old page's strokes before the new background and its own strokes
                    // arrive.
                    whiteBoardFragment.ClearAll();
                    changeBgByPage();
                })
                .setNegativeButton("取消", (dialogInterface, i) -> {
                    gotopageEdit.setText("");
                    // Hides the soft keyboard the edit field may have opened, since cancelling
                    // leaves no page load to cover it.
                    ScreenUtils.hideInput(dialogGoToPage.getCurrentFocus());
                })
                .setCancelable(false).create();
    }

    private void getPaletteBgInfo() {
        // Every newly opened file starts at page 1.
        curPage = 1;
        // A blank document takes its count from page_count ("1" after a pick from the file list)
        // and uses the empty-board image as the background.
        if (file_path.contains("blank")) {
            count = Integer.parseInt(page_count);
            initEmptyFile();
        } else if (file_path.endsWith(".png") || file_path.endsWith(".jpg") || file_path.endsWith(".gif")) {
            count = 1;
            base_path = "/" + file_path;
            new BitmapThread(Config.WEB_URL + base_path).start();
        } else {
            Map<String, String> parameters = Config.getParameters();
            parameters.put("pdf", file_path);
            RequestManager.getInstance().mServiceStore.png_check(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("getPaletteBgInfo", result);
                            try {
                                JSONObject data = new JSONObject(result);
                                if (data.getBoolean("success")) {
                                    count = data.getInt("count");
                                    base_path = data.getString("path");
                                    // Loads the page curPage names, which getPaletteBgInfo has
                                    // just set to 1.
                                    setPaleteBGInfoByPage();
                                } else {
                                    ToastUtil.showSingletonShort("该资料不支持平板模式");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            LogUtils.e("getPaletteBgInfo", errorMsg);
                        }
                    }));
        }
    }

    private void setPaleteBGInfoByPage() {
        // Example: base_path "/a/b" with curPage 3 fetches WEB_URL + "/a/b/p_3.png".
        new BitmapThread(Config.WEB_URL + base_path + "/p_" + curPage + ".png").start();
    }

    /**
     * Reloads the background for curPage with the same three-way test on file_path as
     * getPaletteBgInfo, but without asking the server again; callers set curPage before calling.
     */
    private void changeBgByPage() {
        if (file_path.contains("blank")) {
            initEmptyFile();
        } else if (file_path.endsWith(".png") || file_path.endsWith(".jpg") || file_path.endsWith(".gif")) {
            new BitmapThread(Config.WEB_URL + base_path).start();
        } else {
            setPaleteBGInfoByPage();
        }
    }

    /** A blank page: the empty board image, then this page's saved strokes. */
    private void initEmptyFile() {
        // The progress dialog is closed in both Glide callbacks, on success and on failure.
        Helper.showDialog(this);
        mTextCurPage.setText(curPage + "");
        mTextCount.setText(count + "");
        // The bitmap is used inside the listener rather than shown in a view; SIZE_ORIGINAL
        // requests the image at its own size.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(Config.WEB_URL + "/public/images/android/bord_empty.jpg")
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
                        Helper.dismisDialog();
                        // Returning false lets Glide finish its usual handling; only the progress
                        // dialog is closed here.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                        whiteBoardFragment.ClearAll();
                        // Blank pages report their size through setPngFile, while downloaded pages
                        // use setPdfFile.
                        whiteBoardFragment.setPngFile(resource.getWidth(), resource.getHeight());
                        whiteBoardFragment.setBackgroundBitMap(resource);
                        // Strokes are requested only after the background is in place, so they
                        // land on the page now shown.
                        getLinesInfoByPage();
                        Helper.dismisDialog();
                        return false;
                    }
                }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    /** This attendee's saved strokes of the page shown. */
    private void getLinesInfoByPage() {
        // Reset so that a page with no matching row is saved with doc_id "0".
        doc_id = "0";
        // Each value is passed through escapeHql before being joined into the query. file_id, page
        // and uid together select this attendee's rows for the page.
        String ql = "select * from documents where file_id='" + StringUtils.escapeHql(file_id) + "' and page ='"
                + StringUtils.escapeHql(String.valueOf(curPage)) + "' and uid='" + StringUtils.escapeHql(seat_no) + "'";
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("getSaveData onSuccess", result);
                        try {
                            JSONObject data = new JSONObject(result);
                            if (data.getBoolean("success")) {
                                // The rows go to drawPalettePath, which sets doc_id and draws the
                                // strokes.
                                drawPalettePath(data.getJSONArray("rows"));
                            } else {
                                Toast.makeText(FilesShowOfPerson.this, "数据查询失败！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("getSaveData onError", errorMsg);
                    }
                }));
    }

    /** Draws the documents' strokes; blank documents all have file_id 0, so only this one's (by name) count. */
    private void drawPalettePath(JSONArray rows) {
        // Strokes are added to the board's current sketch data; callers clear the board first, so
        // only this page's strokes remain.
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        // Loaded strokes do not count as edits. With isOperating false, leaving or turning the
        // page will not ask to save them.
        sketchData.isOperating = false;
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Example: with file_id "0" and file_name "新建文档2", a row named "新建文档" is skipped.
                if (file_id.equals("0") && !row.getString("doc_name").equals(file_name)) {
                    continue;
                }
                // When several rows match, the last one's id is kept and goes with the next save.
                doc_id = row.getString("id");
                String content = row.getString("doc_content");
                // A row whose content is empty or the text null still sets doc_id but draws
                // nothing.
                if (TextUtils.isEmpty(content) || content.equals("null")) {
                    continue;
                }
                JSONArray array = new JSONArray(content);
                for (int j = 0; j < array.length(); j++) {
                    // Each saved stroke object passes through CanvasScale.changeScale with the
                    // board before it is rebuilt.
                    addStroke(CanvasScale.changeScale(array.getJSONObject(j), whiteBoardFragment), sketchData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after an exception, so the strokes rebuilt before the failure are still
        // handed to the board.
        whiteBoardFragment.setLocData(sketchData);
    }

    /** One saved stroke back on the board (the format analysisSketchData writes). */
    private void addStroke(JSONObject object, SketchData sketchData) throws JSONException {
        // A type name the board does not know maps to 0, and the stroke is dropped.
        int code = strokeType(object.getString("type"));
        if (code == 0) {
            return;
        }
        JSONObject p1 = new JSONObject(object.getString("p1"));
        int down_x = p1.getInt("x");
        int down_y = p1.getInt("y");
        // an eraser has no colour
        int strokeColor = code == StrokeRecord.STROKE_TYPE_ERASER ? 0 : Color.parseColor(ColorUtil.int2Hex2(object.getInt("color")));
        // A text stroke keeps only its offset p1, its colour, and the extra's text and width, at a
        // fixed size of 24. Carriage returns become newlines.
        if (code == StrokeRecord.STROKE_TYPE_TEXT) {
            JSONObject extra = new JSONObject(object.getString("extra"));
            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_TEXT);
            sr.setTextOffX(down_x);
            sr.setTextOffY(down_y);
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
            textPaint.setColor(strokeColor);
            textPaint.setTextSize(24f);
            sr.setTextPaint(textPaint);
            sr.setText(extra.getString("text").replaceAll("\r", "\n"));
            sr.setStrokeColor(strokeColor);
            sr.setTextWidth(Integer.parseInt(extra.getString("width")));
            sketchData.strokeRecordList.add(sr);
            return;
        }
        // Every stroke type other than text needs the end point p2.
        JSONObject p2 = new JSONObject(object.getString("p2"));
        int pre_x = p2.getInt("x");
        int pre_y = p2.getInt("y");
        StrokeRecord sr = new StrokeRecord(code);
        sr.setDownX(down_x);
        sr.setDownY(down_y);
        sr.setPreX(pre_x);
        sr.setPreY(pre_y);
        sr.setPaint(PaletteUtils.getDefaultPaint());
        sr.getPaint().setStrokeWidth((float) object.getDouble("pen"));
        // Erasers keep the default paint's colour.
        if (code != StrokeRecord.STROKE_TYPE_ERASER) {
            sr.setStrokeColor(strokeColor);
            sr.getPaint().setColor(strokeColor);
        }
        // Freehand, eraser, line and arrow strokes are drawn from a path that starts at p1; the
        // remaining shapes use the rectangle built below.
        if (code == StrokeRecord.STROKE_TYPE_ERASER || code == StrokeRecord.STROKE_TYPE_DRAW || code == StrokeRecord.STROKE_TYPE_LINE || code == StrokeRecord.STROKE_TYPE_ARROW) {
            Path path = new Path();
            path.moveTo(down_x, down_y);
            sr.setPath(path);
        }
        // Freehand example: the points "0|0", "10|10" and "20|0" give quadTo(0,0,5,5) and
        // quadTo(10,10,15,5). The last point serves only as the next midpoint. An eraser instead
        // adds each point as a zero-length quad at that point.
        if (code == StrokeRecord.STROKE_TYPE_ERASER || code == StrokeRecord.STROKE_TYPE_DRAW) {
            JSONArray ary = new JSONArray(object.getString("points"));
            List<PointEntity> points = new ArrayList<>();
            for (int j = 0; j < ary.length(); j++) {
                // Each point is an "x|y" string, the same format analysisSketchData writes from
                // the stroke's end coordinates.
                String[] d1 = ary.getString(j).split("\\|");
                float x1 = Float.parseFloat(d1[0]);
                float y1 = Float.parseFloat(d1[1]);
                if (code == StrokeRecord.STROKE_TYPE_ERASER) {
                    sr.getPath().quadTo(x1, y1, x1, y1);
                    points.add(new PointEntity(x1, y1, x1, y1));
                } else if (j < ary.length() - 1) {
                    String[] d2 = ary.getString(j + 1).split("\\|");
                    float x2 = (Float.parseFloat(d2[0]) + x1) / 2;
                    float y2 = (Float.parseFloat(d2[1]) + y1) / 2;
                    sr.getPath().quadTo(x1, y1, x2, y2);
                    points.add(new PointEntity(x1, y1, x2, y2));
                }
            }
            sr.setPoints(points);
        } else if (code == StrokeRecord.STROKE_TYPE_LINE || code == StrokeRecord.STROKE_TYPE_ARROW) {
            sr.getPath().lineTo(pre_x, pre_y);
        } else {
            // Circle, rectangle and pane-clear strokes get a rectangle with left and top set to
            // the smaller coordinates, whichever corner was drawn first.
            sr.setRect(new RectF(Math.min(down_x, pre_x), Math.min(down_y, pre_y), Math.max(down_x, pre_x), Math.max(down_y, pre_y)));
        }
        if (code == StrokeRecord.STROKE_TYPE_ARROW || code == StrokeRecord.STROKE_TYPE_PANE_CLEAR) {
            // Arrows and pane clears are drawn filled.
            sr.getPaint().setStyle(Paint.Style.FILL);
        }
        if (code == StrokeRecord.STROKE_TYPE_ERASER || code == StrokeRecord.STROKE_TYPE_PANE_CLEAR) {
            // CLEAR mode makes the stroke remove the pixels beneath it instead of painting over
            // them.
            sr.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        sketchData.strokeRecordList.add(sr);
    }

    /** The saved name of each of the board's stroke types (StrokeRecord.type is the index). */
    private static final String[] TYPE_NAMES = {null, DawingTypes.ERASER, DawingTypes.FREE_LINE, DawingTypes.LINE,
            DawingTypes.CIRCLE, DawingTypes.RECTANGLE, DawingTypes.TEXT, DawingTypes.PANE_CLEAR, DawingTypes.ARROW};

    /** The board's stroke type of a saved type name (0 for a name the board has no stroke for). */
    private static int strokeType(String type) {
        // Starts at 1 because index 0 holds null. Example: the DawingTypes.LINE name sits at index
        // 3, so 3 is returned.
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    /** Saves the strokes (doc_content) with the rendered page, as FilesShowOfPublic saves them. */
    private void analysisSketchData(SketchData sketchData, Bitmap bitmap, boolean isFinish) {
        JSONArray array = new JSONArray();
        for (StrokeRecord sr : sketchData.strokeRecordList) {
            // the colour as a signed 24-bit RGB value
            int strokeColor = sr.strokeColor & 0xFFFFFF;
            // Example: red 0xFF0000 becomes 16711680 - 16777216 = -65536, while 0x00FF00 stays
            // 65280. 0x800000 itself is not above the limit and stays positive.
            if (strokeColor > 0x800000) {
                strokeColor -= 0x1000000;
            }
            try {
                JSONObject object = new JSONObject();
                // A text stroke saves its offset as p1, a fixed pen of 3, and the text and its
                // width in extra; these are the fields addStroke reads back.
                if (sr.type == StrokeRecord.STROKE_TYPE_TEXT) {
                    object.put("p1", PaletteUtils.getPointJson(sr.textOffX, sr.textOffY));
                    object.put("pen", 3);
                    object.put("color", strokeColor + "");
                    object.put("type", DawingTypes.TEXT);
                    JSONObject extra = new JSONObject();
                    extra.put("x", sr.textOffX + "");
                    extra.put("y", sr.textOffY + "");
                    // "tf" followed by the current date.
                    extra.put("name", "tf" + getNowTime());
                    extra.put("color", strokeColor + "");
                    // An ampersand is written as %26 in the saved text.
                    extra.put("text", sr.text.replace("&", "%26"));
                    extra.put("width", sr.textWidth);
                    object.put("extra", extra);
                } else {
                    object.put("p2", PaletteUtils.getPointJson(sr.preX, sr.preY));
                    object.put("p1", PaletteUtils.getPointJson(sr.downX, sr.downY));
                    object.put("pen", sr.paint.getStrokeWidth() + "");
                    object.put("color", strokeColor + "");
                    // Indexing TYPE_NAMES by the stroke's type is the inverse of strokeType.
                    object.put("type", TYPE_NAMES[sr.type]);
                    // Only erasers (their erasers list) and freehand strokes (their points) save a
                    // track, with each point stored as its end x|y.
                    List<PointEntity> track = sr.type == StrokeRecord.STROKE_TYPE_ERASER ? sr.erasers : sr.type == StrokeRecord.STROKE_TYPE_DRAW ? sr.points : null;
                    if (track != null) {
                        JSONArray ary = new JSONArray();
                        for (PointEntity p : track) {
                            ary.put(p.getEndX() + "|" + p.getEndY());
                        }
                        object.put("points", ary);
                    }
                }
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveData(array, bitmap, isFinish);
    }

    /**
     * Saves only when the user has drawn since the last load or save (isOperating) and the board
     * has strokes. Every page change calls it first.
     */
    private void saveIfDrawn() {
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        if (sketchData.isOperating && sketchData.strokeRecordList.size() > 0) {
            analysisSketchData(sketchData, whiteBoardFragment.getResultBitmap(), false);
        }
    }

    /**
     * Shows a centred notice over a darkened screen that outside touches cannot dismiss, and
     * stores it in popWindow so saveData can close it.
     */
    private void showPop(String msg) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_schedule, null);
        ((TextView) contentView.findViewById(R.id.tv_text)).setText(msg);
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .enableOutsideTouchableDissmiss(false)
                .setBgDarkAlpha(5.0f)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void saveData(JSONArray array, final Bitmap bitmap, final boolean isFinish) {
        // Without a rendered page nothing is sent, and the strokes stay unsaved.
        if (bitmap == null) {
            Toast.makeText(this, "bitmap不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        showPop("正在保存...");
        try {
            Map<String, String> map = new HashMap<>();
            // rawImage carries the rendered page as Base64, and raw carries the document fields as
            // JSON text.
            map.put("rawImage", PaletteUtils.bitmapToBase64(bitmap));
            JSONObject object = new JSONObject();
            object.put("file_id", file_id);
            object.put("meeting_id", Config.meetingInfo.getString("id"));
            object.put("meeting_name", Config.meetingInfo.getString("name"));
            object.put("uid", seat_no);
            object.put("uname", Config.clientInfo.getString("display_name"));
            object.put("file_url", file_path);
            // The page is taken from curPage at the time of the call, which is why callers save
            // before changing it.
            object.put("page", curPage);
            object.put("doc_name", file_name);
            object.put("modified", getNowTime());
            object.put("doc_content", array.toString());
            object.put("width", bitmap.getWidth() + "");
            object.put("height", bitmap.getHeight() + "");
            // The row id matched by the last getLinesInfoByPage, or "0" when that page had none.
            object.put("doc_id", doc_id);
            map.put("raw", object.toString());
            RequestManager.getInstance().mServiceStore.saveDoc(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("saveDoc success", result);
                            popWindow.dissmiss();
                            try {
                                if (new JSONObject(result).getBoolean("success")) {
                                    ToastUtil.showSingletonShort("保存成功！");
                                    // Marks the board clean, so leaving or turning the page will
                                    // not ask again.
                                    whiteBoardFragment.mSketchView.getSketchData().isOperating = false;
                                    // Closes the screen only when the save came from Back, and
                                    // only when no page download is running.
                                    if (isFinish && !canNotExit) {
                                        finish();
                                    }
                                } else {
                                    ToastUtil.showSingletonShort("保存失败！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.showSingletonShort("保存失败！");
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            ToastUtil.showSingletonShort(errorMsg);
                            popWindow.dissmiss();
                        }
                    }));
        } catch (JSONException e) {
            // A missing meeting or client field stops the save before any request is made, so the
            // notice is closed here.
            e.printStackTrace();
            popWindow.dissmiss();
        }
    }

    /**
     * The date only (yyyy-MM-dd); it fills modified and the names of text strokes.
     */
    private String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Names a new blank document after the attendee's blank documents so far, then makes its first page. */
    private void createNewFile() {
        try {
            String meeting_id = Config.meetingInfo.getString("id");
            // Counts this attendee's rows in this meeting whose name contains 新建文档. Example: 0
            // rows name the new document 新建文档, and 2 rows name it 新建文档2.
            String ql = "select * from documents where doc_name like '%新建文档%' and uid='" + seat_no + "' and meeting_id='" + meeting_id + "'";
            Map<String, String> parameters = Config.getParameters();
            parameters.put("type", "hql");
            parameters.put("ql", ql);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject data = new JSONObject(result);
                                if (data.getString("success").equals("true")) {
                                    int rows = data.getJSONArray("rows").length();
                                    file_name = rows > 0 ? "新建文档" + rows : "新建文档";
                                    // file_id "0" and file_path "blank" mark a blank document. A
                                    // count of 0 lets createNewPage's increment produce page 1.
                                    file_id = "0";
                                    file_path = "blank";
                                    count = 0;
                                    getSupportActionBar().setTitle(file_name);
                                    createNewPage();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            LogUtils.e("doQuery onError", errorMsg);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Adds a page after the last one of this blank document (new_page) and turns to it. */
    private void createNewPage() {
        Map<String, String> object = new HashMap<>();
        object.put("file_id", file_id);
        object.put("meeting_id", Config.meetingId + "");
        object.put("uid", seat_no);
        object.put("doc_name", file_name);
        RequestManager.getInstance().mServiceStore.new_page(object)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("createNewPage onSuccess", result);
                        try {
                            if (new JSONObject(result).getString("success").equals("true")) {
                                // Changes only once the server confirms. Example: a count of 3
                                // becomes 4 and page 4 is shown; right after createNewFile, 0
                                // becomes page 1.
                                curPage = ++count;
                                whiteBoardFragment.ClearAll();
                                initEmptyFile();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("createNewPage", errorMsg);
                    }
                }));
    }

    @Override
    public void onPageUp() {
        // On page 1 the board is told not to scroll, and nothing else happens.
        if (curPage <= 1) {
            whiteBoardFragment.setScrollUp(false);
            return;
        }
        whiteBoardFragment.setScrollUp(true);
        // Saves while curPage still names the page being left.
        saveIfDrawn();
        --curPage;
        whiteBoardFragment.ClearAll();
        changeBgByPage();
    }

    @Override
    public void onPageNext() {
        // At or past the last page, a file stops with a toast, while a blank document goes on to
        // create a new page below.
        boolean blank = file_path.contains("blank");
        if (curPage >= count && !blank) {
            whiteBoardFragment.setScrollNext(false);
            Toast.makeText(this, "已经到底了", Toast.LENGTH_LONG).show();
            return;
        }
        whiteBoardFragment.setScrollNext(true);
        saveIfDrawn();
        // createNewPage sets curPage itself after the server replies, so the increment below is
        // skipped.
        if (curPage >= count) {
            createNewPage();
            return;
        }
        ++curPage;
        whiteBoardFragment.ClearAll();
        changeBgByPage();
    }

    @Override
    public void onDrawPagePre() {
        // Page gestures on the board behave exactly like the page buttons.
        onPageUp();
    }

    @Override
    public void onDrawPageNext() {
        onPageNext();
    }

    @Override
    public void onOpenFileListener() {
        // With unsaved strokes the user is asked first. "不保存" then opens the file list, while "保存"
        // only saves and does not open it.
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        if (sketchData.isOperating && sketchData.strokeRecordList.size() > 0) {
            showTipsViews("请确认是否保存?", sketchData, whiteBoardFragment.getResultBitmap(), false);
        } else {
            showFilePop();
        }
    }

    /** Asks whether to save the strokes: then leaves (isFinish) or opens the file list. */
    private void showTipsViews(String msg, final SketchData sketchData, final Bitmap resultBitmap, final boolean isFinish) {
        dialogFragment = TipsDialogFragment.getInstance(msg, "不保存", "保存");
        dialogFragment.show(getSupportFragmentManager(), "Tips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
                if (!isFinish) {
                    showFilePop();
                } else if (!canNotExit) {
                    finish();
                }
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                // isFinish is passed on, so the screen closes only after the server confirms the
                // save.
                analysisSketchData(sketchData, resultBitmap, isFinish);
            }
        });
    }

    /** The meeting's files by folder; a file picked opens on the board, "新建" starts a blank document. */
    private void showFilePop() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_file, null);
        RecyclerView rcView = contentView.findViewById(R.id.rc_view);
        rcView.setLayoutManager(new LinearLayoutManager(this));
        folderBar = contentView.findViewById(R.id.folder_bar);
        folderName = contentView.findViewById(R.id.folder_name);
        Button btn = contentView.findViewById(R.id.btn_add_file);
        btn.setText("新建");
        // 新建 clears the board and starts a new blank document without saving the current strokes.
        btn.setOnClickListener(v -> {
            getSupportActionBar().setTitle("电子白板");
            whiteBoardFragment.ClearAll();
            createNewFile();
            popWindow.dissmiss();
        });
        PopFilesAdapter filesAdapter = new PopFilesAdapter(R.layout.lv_file_item, myFileLits);
        contentView.findViewById(R.id.folder_back).setOnClickListener(view -> {
            // At the top level the back button does nothing; otherwise it pops one folder and
            // lists that folder's parent.
            if (father_ids.size() <= 1) return;
            father_ids.remove(father_ids.size() - 1);
            showListView(filesAdapter, father_ids.get(father_ids.size() - 1));
        });
        rcView.setAdapter(filesAdapter);
        rcView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL));
        filesAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                FileItem item = myFileLits.get(position);
                // Rows with the extension catalog are folders. Opening one pushes its id and lists
                // its contents.
                if (item.getFile_ext().equals("catalog")) {
                    father_ids.add(item.getId());
                    folderName.setText(item.getFile_name());
                    showListView(filesAdapter, item.getId());
                } else {
                    popWindow.dissmiss();
                    file_path = item.getFile_path();
                    file_id = item.getId();
                    file_name = item.getFile_name();
                    // page_count "1" matters only when the picked path contains blank.
                    page_count = "1";
                    getSupportActionBar().setTitle(file_name);
                    whiteBoardFragment.ClearAll();
                    getPaletteBgInfo();
                }
            }
        });
        // Lists the meeting's files with file_type 00, left-joined with one documents row per file
        // of this meeting; Config.meetingId is joined straight into the query text.
        String ql = "select a.*,b.id as document_id from files a left outer join (select * from documents where meeting_id='" + Config.meetingId + "' group by file_id) b on a.id=b.file_id where a.meeting_id='" + Config.meetingId
                + "' and a.file_type='00'";
        HashMap<String, String> param = Config.getParameters();
        param.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(param)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getString("success").equals("true")) {
                                fileList.clear();
                                JSONArray array = object.getJSONArray("rows");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject filejs = array.getJSONObject(i);
                                    String path = filejs.getString("file_path");
                                    // video files are not shown in the list
                                    if (!path.endsWith(".mp4") && !path.endsWith(".flv")) {
                                        FileItem fi = new FileItem();
                                        fi.setFile_name(filejs.getString("file_name"));
                                        // Rows without father_id get an empty parent, which never
                                        // matches the top level's "null".
                                        fi.setFather_id(filejs.has("father_id") ? filejs.getString("father_id") : "");
                                        // Path and extension are lowercased, so getPaletteBgInfo's
                                        // extension tests also match upper-case names.
                                        fi.setFile_path(path.toLowerCase());
                                        fi.setFile_ext(filejs.getString("file_ext").toLowerCase());
                                        fi.setId(filejs.getString("id"));
                                        fileList.add(fi);
                                    }
                                }
                                // Each time the list arrives, a fresh stack starts at the top
                                // level.
                                father_ids = new ArrayList<>();
                                father_ids.add("0");
                                showListView(filesAdapter, "0");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("showFilePop", errorMsg);
                    }
                }));
        // The popup appears at once, before the query replies, and the list fills in when the
        // reply arrives.
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .closeAct(true)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /** The files of one folder ("0" = the top, whose rows have father_id null). */
    private void showListView(PopFilesAdapter fileAdapter, String id) {
        myFileLits.clear();
        // The bar with the folder name and back button shows only below the top level.
        folderBar.setVisibility(father_ids.size() > 1 ? View.VISIBLE : View.GONE);
        if (id.equals("0")) {
            // Top-level rows are matched against the text "null", which is what org.json's
            // getString gives for a JSON null father_id.
            id = "null";
        }
        for (FileItem item : fileList) {
            if (item.getFather_id().equals(id)) {
                myFileLits.add(item);
            }
        }
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow takes the same path as Back, including the save prompt.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Ignored while a page download is in progress.
        if (canNotExit) {
            return;
        }
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        // With unsaved strokes the user is asked first. Not saving closes the screen, and saving
        // closes it once the server confirms.
        if (sketchData.isOperating && sketchData.strokeRecordList.size() > 0) {
            showTipsViews("请确认是否保存?", sketchData, whiteBoardFragment.getResultBitmap(), true);
        } else {
            super.onBackPressed();
        }
    }

    /** Fetches a page image (plain GET); the board then shows it with this attendee's strokes. */
    class BitmapThread extends Thread {
        private final String bitmapUrl;

        /**
         * Runs on the caller's thread, which is the UI thread for every caller here, so Back is
         * blocked and the progress dialog shows before start().
         */
        BitmapThread(String path) {
            canNotExit = true;
            this.bitmapUrl = path;
            Helper.showDialog(FilesShowOfPerson.this);
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(bitmapUrl).openConnection();
                // Gives up connecting after 5 seconds; the failure goes to the catch below.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                Bitmap bitmap = null;
                // Any status other than 200 leaves bitmap null, which is only logged on the UI
                // thread.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(is);
                    }
                }
                final Bitmap finalBitmap = bitmap;
                // Views and the fragment are touched only on the UI thread.
                runOnUiThread(() -> {
                    Helper.dismisDialog();
                    if (finalBitmap == null) {
                        LogUtils.e("bitmapdown", "bitmapdown=null " + bitmapUrl);
                        return;
                    }
                    whiteBoardFragment.ClearAll();
                    // Downloaded pages report their size through setPdfFile, while blank pages use
                    // setPngFile.
                    whiteBoardFragment.setPdfFile(finalBitmap.getWidth(), finalBitmap.getHeight());
                    whiteBoardFragment.setBackgroundBitMap(finalBitmap);
                    mTextCurPage.setText(curPage + "");
                    mTextCount.setText(count + "");
                    // Strokes are loaded for curPage only after the background is set.
                    getLinesInfoByPage();
                });
            } catch (Exception e) {
                e.printStackTrace();
                XLog.writeLog("白板获取bitmap" + e.getMessage());
                // On any failure the progress dialog is still closed, on the UI thread.
                runOnUiThread(Helper::dismisDialog);
            } finally {
                // Lifts the Back block however the download ends, possibly before the posted UI
                // work has run.
                canNotExit = false;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}

/*
 * Shows a meeting file page by page on a whiteboard fragment, lets the user draw over each page,
 * and stores the drawing for each page on the server. Opening a page fetches its background image
 * first: the stock blank board, a single image file, or a numbered page image rendered for other
 * documents. It then queries the stored stroke rows for that file and page and rebuilds them as
 * StrokeRecord objects in the sketch. Moving between pages turns strokes on the board into JSON
 * records plus a rendered bitmap and sends them to the save service while the next page loads.
 * Fields such as file_id, file_path, curPage, count and doc_id are shared by every step, so each
 * load and save uses whatever file and page they hold at that moment.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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

import java.io.File;
import java.io.IOException;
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
import svs.meeting.data.PaletteEntity;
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
 * Acts as the fragment's send, page-select, open-file and draw-page listener. The fragment calls
 * back into onPageUp, onPageNext, onOpenFileListener and the draw-page hooks, and the requests in
 * this class start from those callbacks, from its dialogs and from the file popup.
 */
public class FilesShowOfPublic extends BaseActivity implements WhiteBoardFragment.SendBtnCallback, WhiteBoardFragment.OnPageSelectListener, WhiteBoardFragment.OpenFileListener, WhiteBoardFragment.OnDrawPageListener {
    /**
     * Created and registered in onCreate and set to null in onDestroy. Asynchronous callbacks
     * check for null, so responses that arrive late do not touch a destroyed board.
     */
    private WhiteBoardFragment whiteBoardFragment;
    private Toolbar mToolbar;
    private TextView mTextCurPage, mTextCount, mTvTitle2;
    private ImageButton goToPageBtn;
    private FrameLayout layout_page;
    private String name;
    private String mFileName = "新建文档";
    /**
     * Total number of pages of the open file, starting at 1. It comes from page_count for blank
     * boards or from the png_check reply for converted documents, and is reset to 1 when another
     * file is picked from the list. It is the upper bound for next-page and go-to-page.
     */
    private int count = 1;
    /**
     * One-based number of the page on screen. It selects the page image name p_<curPage>.png and
     * is the page value used when reading and saving strokes.
     */
    private int curPage = 1;
    private AlertDialog dialogGoToPage;
    /**
     * 0 selects the red style and 1 the blue one. initTheme sets it before the content view is
     * inflated.
     */
    private int theme;
    private TipsDialogFragment dialogFragment;
    /**
     * doc_id holds the id of the stored document row for the current page, or "0" when none was
     * found. getSaveData resets it before every query, resolveJson overwrites it with the last
     * row's id, and saveData sends it with the page.
     */
    private String file_id,file_name,doc_id="0",file_path,page_count,file_type;
    private String seat_no;
    /**
     * Server path prefix of the page images. For converted documents it is the folder returned by
     * png_check; for a single image it is the file path with a leading slash.
     */
    private String base_path;
    private String path;
    private LinearLayout folderBar;
    private Button folderBack;
    private TextView folderName;
    private CustomPopWindow popWindow;
    /**
     * Items of the folder shown in the file popup. The adapter is given this exact list, so it is
     * cleared and refilled in place rather than replaced.
     */
    List<FileItem> myFileLits = new ArrayList<>();
    /**
     * Stack of folder ids the user has entered in the file popup, with "0" for the root at the
     * bottom. The last entry is the folder currently shown.
     */
    List<String> father_ids = new ArrayList<>();
    /**
     * Every non-video file and folder of the meeting returned by the file query. showListView
     * filters it by parent id into myFileLits.
     */
    private List<FileItem> fileList = new ArrayList<>();
    /**
     * True while a BitmapThread is running. During a download, back presses and save-and-leave
     * paths return early instead of closing the activity.
     */
    private boolean canNotExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initTheme has to run before setContentView, because a theme set with setTheme only
        // affects views inflated after it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initTheme();
        setContentView(R.layout.layout_personal_palette);
        canNotExit=false;
        try {
            // Seat id of this client, used as uid when creating new pages and naming new
            // documents. If clientInfo lacks "tid", the exception is printed and seat_no stays
            // null.
            seat_no = Config.clientInfo.getString("tid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The extras describe the file to open. All five are strings, including page_count, which
        // is parsed as an int only for blank boards.
        Intent intent =getIntent();
        file_id = intent.getStringExtra("file_id");
        file_name = intent.getStringExtra("file_name");
        file_path = intent.getStringExtra("file_path");
        page_count = intent.getStringExtra("page_count");
        file_type = intent.getStringExtra("file_type");
        // The fragment is created inline and assigned to whiteBoardFragment in the same
        // expression, so the listener calls below already have a non-null fragment.
        // commitAllowingStateLoss lets the add go through even after state has been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_content,
                whiteBoardFragment = WhiteBoardFragment.newInstance(true, false), "wb").commitAllowingStateLoss();
        whiteBoardFragment.setOnPageSelectListener(this);
        whiteBoardFragment.setOpenFileListener(this);
        whiteBoardFragment.setOnDrawPageListener(this);
        // initActionBar must run before getPaletteBgInfo. It installs the support action bar used
        // by setTitle and finds the page counter views that getPaletteBgInfo writes to
        // synchronously in the blank-board branch.
        initActionBar();
        getSupportActionBar().setTitle(file_name);
        getPaletteBgInfo();
        // The edit box is final because the dialog's button handlers capture it. The
        // DigitsKeyListener below limits typed characters to the ten digits, so the text is either
        // empty or a run of digits.
        final EditText gotopageEdit = new EditText(this);
        gotopageEdit.setHint("请输入页码");
        gotopageEdit.setGravity(Gravity.CENTER);
        gotopageEdit.setSingleLine();
        gotopageEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        gotopageEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        gotopageEdit.setSelectAllOnFocus(true);
        gotopageEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        // Built once and reused each time the go-to-page button is pressed. setCancelable(false)
        // means only its two buttons close it.
        dialogGoToPage = new AlertDialog.Builder(this)
                .setTitle("请输入跳转页的页码")
                .setMessage("")
                .setView(gotopageEdit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The text is read and the box emptied first, so every exit path below
                        // leaves the field blank for the next time the dialog opens.
                        String tar_page = gotopageEdit.getText().toString();
                        gotopageEdit.setText("");
                        if(TextUtils.isEmpty(tar_page)){
                            Toast.makeText(FilesShowOfPublic.this,"请输入页码！",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Example with count 5: input "7" shows the over-range toast, while "0"
                        // and the current page number return silently. Input "3" goes on to save
                        // the current page and load page 3.
                        if(Integer.parseInt(tar_page)>count){
                            Toast.makeText(FilesShowOfPublic.this,"目标页码大于总页数！",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(Integer.parseInt(tar_page)<1||Integer.parseInt(tar_page)==curPage){
                            return;
                        }
                        // Strokes on the board are saved for the current page without finishing
                        // the activity; with none, the fragment is only told that scrolling up is
                        // allowed. The save must come before curPage changes, because saveData
                        // reads curPage when it builds the request.
                        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
                        if (sketchData.strokeRecordList.size() > 0) {
                            analysisSketchData(sketchData, whiteBoardFragment.getResultBitmap(), false);
                        } else {
                            whiteBoardFragment.setScrollUp(true);
                        }
                        curPage = Integer.parseInt(tar_page);
                        name = "p_" + curPage + ".png";
                        // Clearing the board before changeBgByPage keeps the old page's strokes
                        // off the new background while its image and strokes load.
                        whiteBoardFragment.ClearAll();
                        changeBgByPage();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        gotopageEdit.setText("");
                        // Hides the soft keyboard opened for the edit box, using the view that
                        // currently has focus in the dialog.
                        ScreenUtils.hideInput(dialogGoToPage.getCurrentFocus());
                    }
                })
                .setCancelable(false).create();
        // Only the red theme (0) recolours the buttons here. The go-to-page click handler in
        // initActionBar also sets button colours right after show().
        dialogGoToPage.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (theme == 0) {
                    button.setBackgroundColor(getResources().getColor(R.color.red));
                    negbutton.setBackgroundColor(getResources().getColor(R.color.tomato));
                }
            }
        });
    }
    /**
     * Loads the first page of the current file and sets count, choosing one of three sources from
     * file_path. A path containing "blank" gives the stock empty board, with count taken from
     * page_count. A path ending in .png, .jpg or .gif is fetched as a single image. Anything else
     * goes to png_check, whose reply gives the folder of rendered page images and the page count.
     * The extension tests are case-sensitive; paths taken from the file list are lower-cased when
     * loaded.
     */
    private void getPaletteBgInfo() {
        // A new file always starts on page 1. changeBgByPage is the variant used for later pages
        // and leaves curPage alone.
        curPage = 1;
        if(file_path.indexOf("blank")>=0){
            initEmptyFile();
            // The counters are set right after initEmptyFile starts its image request; the Glide
            // load itself finishes later on its own.
            count = Integer.parseInt(page_count);
            mTextCount.setText(count + "");
            mTextCurPage.setText(curPage + "");
        }else if(file_path.endsWith(".png")||file_path.endsWith(".jpg")||file_path.endsWith(".gif")){
            // A single image gives one background, and count is not changed here. At the two call
            // sites it is 1, the starting value and the value set when a file is picked from the
            // list.
            base_path = "/"+file_path;
            new BitmapThread(Config.WEB_URL + base_path).start();
        }else{
            // The file path is sent as the "pdf" parameter. The request runs on the io scheduler
            // and the callback on the main thread, so the views can be updated directly.
            Map parameters = Config.getParameters();
            parameters.put("pdf",file_path);
            RequestManager.getInstance().mServiceStore.png_check(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("getPaletteBgInfo", result+"----"+parameters.toString());
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject data = new JSONObject(result);
                                    // On success the reply must hold count and path; a missing key
                                    // throws JSONException, which is printed and leaves the board
                                    // without a background. When success is false, a toast says
                                    // the file cannot be shown in this board mode.
                                    if (data.getBoolean("success")) {
                                        data.getString("path");
                                        count = data.getInt("count");
                                        mTextCount.setText(count + "");
                                        mTextCurPage.setText(curPage + "");
                                        base_path = data.getString("path");
                                        // With base_path known, the page image for curPage (page 1
                                        // here) is downloaded.
                                        setPaleteBGInfoByPage();
                                    }else{
                                        ToastUtil.showSingletonShort("该资料不支持平板模式");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            LogUtils.e("getPaletteBgInfo", errorMsg);
                        }
                    }));
        }
    }

    /**
     * Builds the URL of the current page image from the server root, base_path and the name
     * p_<curPage>.png, then downloads it on a new BitmapThread. For example, base_path "/x/y" and
     * page 3 give WEB_URL + "/x/y/p_3.png".
     */
    private void setPaleteBGInfoByPage() {
        String pageName = "p_" + curPage + ".png";
        new BitmapThread(Config.WEB_URL + base_path + "/" + pageName).start();
    }

    /**
     * Shows the progress dialog, then asks Glide for the stock empty board image at its original
     * size. When the image arrives, the board is cleared, sized to it through setPngFile and given
     * it as background. The stored strokes for curPage are then requested, and only after that is
     * the dialog dismissed.
     */
    private void initEmptyFile() {
        Helper.showDialog(FilesShowOfPublic.this);
        mTextCurPage.setText(curPage + "");
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(Config.WEB_URL + "/public/images/android/bord_empty.jpg")
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
                        // Returning false lets Glide carry on with its normal failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                        // The image can arrive after onDestroy has cleared the field; the board is
                        // not touched then.
                        if (whiteBoardFragment == null) {
                            return false;
                        }
                        whiteBoardFragment.ClearAll();
                        whiteBoardFragment.setPngFile(resource.getWidth(), resource.getHeight());
                        whiteBoardFragment.setBackgroundBitMap(resource);
                        // Strokes are requested only once the background and its size are in place
                        // on the board.
                        getLinesInfoByPage();
                        Helper.dismisDialog();
                        // Returning false here also lets the bitmap reach the target as usual.
                        return false;
                    }
                }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    /**
     * Loads the background for curPage after a page change, using the same three-way choice as
     * getPaletteBgInfo but leaving count unchanged. Blank boards reload the stock image and single
     * images are downloaded again. Other documents fetch p_<curPage>.png from the base_path
     * already obtained from png_check.
     */
    private void changeBgByPage() {
        System.out.println("++++++++++"+file_path);
        if(file_path.indexOf("blank")>=0){
            initEmptyFile();
            mTextCurPage.setText(curPage + "");
        }else if(file_path.endsWith(".png")||file_path.endsWith(".jpg")||file_path.endsWith(".gif")){
            // For a single image every page number shows the same picture, because the URL does
            // not depend on curPage.
            base_path = "/"+file_path;
            new BitmapThread(Config.WEB_URL + base_path).start();
        }else{
            setPaleteBGInfoByPage();
        }
    }

    /**
     * Queries the stored stroke rows for the open file and the current page. The uid is fixed at
     * "00", the same value saveData writes, so rows saved from this screen are the ones read back
     * here.
     */
    private void getLinesInfoByPage() {
        String ql = "select * from documents where file_id='" + file_id + "' and page ='" + curPage + "' and uid='"+"00"+"'";
        getSaveData(ql);
    }

    /**
     * Runs a query through do_query with type "hql" and hands the rows to resolveJson. doc_id is
     * reset to "0" first, so a page without a stored row is later saved with doc_id "0".
     */
    private void getSaveData(String ql) {
        doc_id = "0";
        Map parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("getSaveData onSuccess", result);
                        // A response that arrives after onDestroy is dropped, because resolveJson
                        // draws onto the fragment.
                        if (whiteBoardFragment == null) {
                            return;
                        }
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject data = new JSONObject(result);
                                if (data.getBoolean("success")) {
                                    resolveJson(data.getString("rows"));
                                } else {
                                    Toast.makeText(FilesShowOfPublic.this, "数据查询失败！", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("getSaveData onError", errorMsg);
                    }
                }));
    }

    /**
     * Fragment callback for its send button. It only logs the absolute path of the given file,
     * posting the log call through runOnUiThread.
     */
    @Override
    public void onSendBtnClick(final File filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.e("onSendBtnClick", "onSendBtnClick=" + filePath.getAbsolutePath());
            }
        });
    }

    /**
     * Sets up the toolbar as the support action bar with an up arrow and shows the page counter
     * and second title. It keeps references to the current-page and page-count views and wires the
     * go-to-page button to the dialog built in onCreate. The toolbar turns tomato when the
     * meeting's flatTheme contains "red", matching the choice initTheme makes.
     */
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        try{
            String flatTheme = "";
            // has is checked first because getString throws when the key is missing. A meetingInfo
            // without flatTheme keeps the default toolbar colour.
            if (Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(flatTheme)&&flatTheme.contains("red")) {
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        layout_page = mToolbar.findViewById(R.id.layout_page);
        mTvTitle2 = findViewById(R.id.tv_title2);
        mTvTitle2.setVisibility(View.VISIBLE);
        layout_page.setVisibility(View.VISIBLE);
        mTextCurPage = mToolbar.findViewById(R.id.tv_num);
        mTextCount = mToolbar.findViewById(R.id.tv_count);
        mToolbar.getLayoutParams();
        goToPageBtn = mToolbar.findViewById(R.id.gotopage);
        goToPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog buttons exist only after show() has created the dialog, so their
                // colours are set after the call. These colours apply under both themes.
                dialogGoToPage.show();
                Button button = dialogGoToPage.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(getResources().getColor(R.color.white));
                button.setBackgroundColor(getResources().getColor(R.color.color_4ca1ff));
                Button negbutton = dialogGoToPage.getButton(AlertDialog.BUTTON_NEGATIVE);
                negbutton.setTextColor(getResources().getColor(R.color.gray));
                negbutton.setBackgroundColor(getResources().getColor(R.color.lightskyblue));
            }
        });
    }

    /**
     * Inflates the main menu into the toolbar; returning true makes the menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Turns the rows array from getSaveData into PaletteEntity objects and passes them to
     * drawPalettePath. Each row must carry every key read below, with height and width as
     * integers. A missing or mistyped key throws, the exception is printed and nothing from the
     * page is drawn, because drawing starts only after the whole array has been read.
     */
    private void resolveJson(String result) {
        List<PaletteEntity> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(result);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jobj = arr.getJSONObject(i);
                PaletteEntity entity = new PaletteEntity();
                // doc_id is overwritten for each row, so after the loop it holds the id of the
                // last row. With no rows it stays at the "0" set by getSaveData.
                doc_id=jobj.getString("id");
                entity.setId(jobj.getString("id"));
                entity.setFile_id(jobj.getString("file_id"));
                entity.setMeeting_id(jobj.getString("meeting_id"));
                entity.setUid(jobj.getString("uid"));
                entity.setFile_url(jobj.getString("file_url"));
                entity.setPage(jobj.getString("page"));
                entity.setDoc_content(jobj.getString("doc_content"));
                entity.setDoc_name(jobj.getString("doc_name"));
                entity.setModified(jobj.getString("modified"));
                entity.setHeight(jobj.getInt("height"));
                entity.setWidth(jobj.getInt("width"));
                list.add(entity);
            }
            drawPalettePath(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds strokes from each entity's doc_content and appends them to the fragment's current
     * sketch data, then hands that data back with setLocData. doc_content is a JSON array of
     * records, each carrying a type, colour, pen width and points. Records whose type is not
     * listed below are skipped. Any exception stops parsing at that point, but the strokes added
     * so far are still passed to setLocData.
     */
    private void drawPalettePath(List<PaletteEntity> list) {
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        // isOperating is cleared before the strokes are added. The back, next-page and open-file
        // handlers check this flag to decide whether to offer a save.
        sketchData.isOperating = false;
        try {
            for (PaletteEntity entity : list) {
                String content = entity.getDoc_content();
                if (!TextUtils.isEmpty(content)) {
                    JSONArray array = new JSONArray(content);
                    for (int i = 0; i < array.length(); i++) {
                        // Each record goes through CanvasScale.changeScale with the fragment
                        // before its coordinates are read, and the returned object is used from
                        // here on.
                        JSONObject object = CanvasScale.changeScale(array.getJSONObject(i), whiteBoardFragment);
                        String type = object.getString("type");
                        // A straight line from p1 to p2 is stored as a quadratic curve, with p2 as
                        // the control point and the midpoint as the end, halved with integer
                        // division. For example, p1 (0,0) and p2 (101,40) give quadTo(101, 40, 50,
                        // 20).
                        if (DawingTypes.LINE.equals(type)) {
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            JSONObject p2 = new JSONObject(object.getString("p2"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            int pre_x = p2.getInt("x");
                            int pre_y = p2.getInt("y");
                            // The stored colour is an int that ColorUtil.int2Hex2 turns into a hex
                            // string for Color.parseColor. parseColor throws
                            // IllegalArgumentException on text it cannot parse, which ends the
                            // loop through the catch below.
                            String hexColor = ColorUtil.int2Hex2(object.getInt("color"));
                            int strokeColor = Color.parseColor(hexColor);
                            double pen = object.getDouble("pen");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_LINE);
                            sr.setDownX(down_x);
                            sr.setDownY(down_y);
                            sr.setPreX(pre_x);
                            sr.setPreY(pre_y);
                            Path path = new Path();
                            path.moveTo(down_x, down_y);
                            path.quadTo(pre_x, pre_y, (pre_x + down_x) / 2, (pre_y + down_y) / 2);
                            sr.setPath(path);
                            sr.setPaint(PaletteUtils.getDefaultPaint());
                            sr.getPaint().setColor(strokeColor);
                            sr.getPaint().setStrokeWidth((float) pen);
                            sr.setStrokeColor(strokeColor);
                            sketchData.strokeRecordList.add(sr);
                        }else if(DawingTypes.ARROW.equals(type)){
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            JSONObject p2 = new JSONObject(object.getString("p2"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            int move_x = p2.getInt("x");
                            int move_y = p2.getInt("y");
                            String hexColor = ColorUtil.int2Hex2(object.getInt("color"));
                            int strokeColor = Color.parseColor(hexColor);
                            double pen = object.getDouble("pen");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_ARROW);
                            sr.setDownX(down_x);
                            sr.setDownY(down_y);
                            sr.setPreX(move_x);
                            sr.setPreY(move_y);
                            Path path = new Path();
                            path.moveTo(down_x, down_y);
                            path.lineTo(move_x, move_y);
                            sr.setPath(path);
                            sr.setPaint(PaletteUtils.getDefaultPaint());
                            sr.getPaint().setStyle(Paint.Style.FILL);
                            sr.getPaint().setColor(strokeColor);
                            sr.getPaint().setStrokeWidth((float) pen);
                            sr.setStrokeColor(strokeColor);
                            sketchData.strokeRecordList.add(sr);
                        }else if(DawingTypes.FREE_LINE.equals(type)){
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            JSONObject p2 = new JSONObject(object.getString("p2"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            int pre_x = p2.getInt("x");
                            int pre_y = p2.getInt("y");
                            String hexColor = ColorUtil.int2Hex2(object.getInt("color"));
                            int strokeColor = Color.parseColor(hexColor);
                            double pen = object.getDouble("pen");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_DRAW);
                            sr.setDownX(down_x);
                            sr.setDownY(down_y);
                            sr.setPreX(pre_x);
                            sr.setPreY(pre_y);
                            Path path = new Path();
                            path.moveTo(down_x, down_y);
                            sr.setPath(path);
                            sr.setPaint(PaletteUtils.getDefaultPaint());
                            sr.setStrokeColor(strokeColor);
                            sr.getPaint().setColor(strokeColor);
                            sr.getPaint().setStrokeWidth((float) pen);
                            String points_pen = object.getString("points");
                            JSONArray ary = new JSONArray(points_pen);
                            List<PointEntity> list_temp = new ArrayList<PointEntity>();
                            // Example: points "10|10", "20|30", "40|30" give quadTo(10,10,15,20)
                            // and then quadTo(20,30,30,30). With fewer than two points the loop
                            // does not run, and the path holds only the moveTo.
                            for (int j = 0; j < ary.length() - 1; j++) {
                                String[] d1 = ary.getString(j).split("\\|");
                                float d1_x = Float.parseFloat(d1[0]);
                                float d1_y = Float.parseFloat(d1[1]);
                                String[] d2 = ary.getString(j + 1).split("\\|");
                                float d2_x = Float.parseFloat(d2[0]);
                                float d2_y = Float.parseFloat(d2[1]);
                                sr.getPath().quadTo(d1_x, d1_y, (d2_x + d1_x) / 2, (d2_y + d1_y) / 2);
                                list_temp.add(new PointEntity(d1_x, d1_y, (d2_x + d1_x) / 2, (d2_y + d1_y) / 2));
                            }
                            sr.setPoints(list_temp);
                            sketchData.strokeRecordList.add(sr);
                        }else if (DawingTypes.ERASER.equals(type)) {
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            JSONObject p2 = new JSONObject(object.getString("p2"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            int pre_x = p2.getInt("x");
                            int pre_y = p2.getInt("y");
                            double pen = object.getDouble("pen");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_ERASER);
                            sr.setDownX(down_x);
                            sr.setDownY(down_y);
                            sr.setPreX(pre_x);
                            sr.setPreY(pre_y);
                            Path path = new Path();
                            path.moveTo(down_x, down_y);
                            sr.setPath(path);
                            sr.setPaint(PaletteUtils.getDefaultPaint());
                            sr.getPaint().setStrokeWidth((float) pen);
                            sr.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            String points_pen = object.getString("points");
                            List<PointEntity> list_temp = new ArrayList<PointEntity>();
                            JSONArray ary = new JSONArray(points_pen);
                            for (int j = 0; j < ary.length(); j++) {
                                String[] d1 = ary.getString(j).split("\\|");
                                float d1_x = Float.parseFloat(d1[0]);
                                float d1_y = Float.parseFloat(d1[1]);
                                sr.getPath().quadTo(d1_x, d1_y, d1_x, d1_y);
                                list_temp.add(new PointEntity(d1_x, d1_y, d1_x, d1_y));
                            }
                            sr.setPoints(list_temp);
                            sketchData.strokeRecordList.add(sr);
                        } else if (DawingTypes.CIRCLE.equals(type)) {
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            JSONObject p2 = new JSONObject(object.getString("p2"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            int pre_x = p2.getInt("x");
                            int pre_y = p2.getInt("y");
                            String hexColor = ColorUtil.int2Hex2(object.getInt("color"));
                            int strokeColor = Color.parseColor(hexColor);
                            double pen = object.getDouble("pen");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_CIRCLE);
                            sr.setDownX(down_x);
                            sr.setDownY(down_y);
                            sr.setPreX(pre_x);
                            sr.setPreY(pre_y);
                            sr.setRect(new RectF(down_x, down_y, down_x, down_y));
                            sr.setPaint(PaletteUtils.getDefaultPaint());
                            sr.setStrokeColor(strokeColor);
                            sr.getPaint().setColor(strokeColor);
                            sr.getPaint().setStrokeWidth((float) pen);
                            RectF rect = sr.getRect();
                            rect.set(down_x < pre_x ? down_x : pre_x, down_y < pre_y ? down_y : pre_y,
                                    down_x > pre_x ? down_x : pre_x, down_y > pre_y ? down_y : pre_y);
                            sketchData.strokeRecordList.add(sr);
                        } else if (DawingTypes.RECTANGLE.equals(type)) {
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            JSONObject p2 = new JSONObject(object.getString("p2"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            int pre_x = p2.getInt("x");
                            int pre_y = p2.getInt("y");
                            String hexColor = ColorUtil.int2Hex2(object.getInt("color"));
                            int strokeColor = Color.parseColor(hexColor);
                            double pen = object.getDouble("pen");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_RECTANGLE);
                            sr.setDownX(down_x);
                            sr.setDownY(down_y);
                            sr.setPreX(pre_x);
                            sr.setPreY(pre_y);
                            sr.setRect(new RectF(down_x, down_y, down_x, down_y));
                            sr.setPaint(PaletteUtils.getDefaultPaint());
                            sr.setStrokeColor(strokeColor);
                            sr.getPaint().setColor(strokeColor);
                            sr.getPaint().setStrokeWidth((float) pen);
                            RectF rect = sr.getRect();
                            rect.set(down_x < pre_x ? down_x : pre_x, down_y < pre_y ? down_y : pre_y,
                                    down_x > pre_x ? down_x : pre_x, down_y > pre_y ? down_y : pre_y);
                            sketchData.strokeRecordList.add(sr);
                        } else if (DawingTypes.PANE_CLEAR.equals(type)) {
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            JSONObject p2 = new JSONObject(object.getString("p2"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            int pre_x = p2.getInt("x");
                            int pre_y = p2.getInt("y");
                            String hexColor = ColorUtil.int2Hex2(object.getInt("color"));
                            int strokeColor = Color.parseColor(hexColor);
                            double pen = object.getDouble("pen");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_PANE_CLEAR);
                            sr.setDownX(down_x);
                            sr.setDownY(down_y);
                            sr.setPreX(pre_x);
                            sr.setPreY(pre_y);
                            sr.setRect(new RectF(down_x, down_y, down_x, down_y));
                            sr.setPaint(PaletteUtils.getDefaultPaint());
                            sr.setStrokeColor(strokeColor);
                            sr.getPaint().setColor(strokeColor);
                            sr.getPaint().setStrokeWidth((float) pen);
                            sr.getPaint().setStyle(Paint.Style.FILL);
                            RectF rect = sr.getRect();
                            rect.set(down_x < pre_x ? down_x : pre_x, down_y < pre_y ? down_y : pre_y,
                                    down_x > pre_x ? down_x : pre_x, down_y > pre_y ? down_y : pre_y);
                            sr.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            sketchData.strokeRecordList.add(sr);
                        } else if (DawingTypes.TEXT.equals(type)) {
                            JSONObject p1 = new JSONObject(object.getString("p1"));
                            int down_x = p1.getInt("x");
                            int down_y = p1.getInt("y");
                            String hexColor = ColorUtil.int2Hex2(object.getInt("color"));
                            int strokeColor = Color.parseColor(hexColor);
                            // The pen value is read and discarded. A record without pen still
                            // throws here, which ends the parsing.
                            object.getDouble("pen");
                            JSONObject extra = new JSONObject(object.getString("extra"));
                            String text = extra.getString("text");
                            String width = extra.getString("width");
                            StrokeRecord sr = new StrokeRecord(StrokeRecord.STROKE_TYPE_TEXT);
                            sr.setTextOffX(down_x);
                            sr.setTextOffY(down_y);
                            TextPaint textPaint = new TextPaint();
                            textPaint.setAntiAlias(true);
                            textPaint.setDither(true);
                            textPaint.setColor(strokeColor);
                            textPaint.setTextSize(24f);
                            sr.setTextPaint(textPaint);
                            sr.setText(text.replaceAll("\r", "\n"));
                            sr.setStrokeColor(strokeColor);
                            sr.setTextWidth(Integer.parseInt(width));
                            sketchData.strokeRecordList.add(sr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The SketchData object fetched at the start, now with the loaded strokes appended, is
        // handed back to the fragment.
        whiteBoardFragment.setLocData(sketchData);
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it gets the same save prompt and
     * download guard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores back while a page image is downloading. Otherwise, if the sketch is marked as being
     * edited and holds strokes, it asks whether to save before leaving. In every other case the
     * activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if(canNotExit){
            return;
        }
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        if (sketchData.isOperating) {
            if (sketchData.strokeRecordList.size() > 0) {
                showTipsViews("请确认是否保存?", sketchData, whiteBoardFragment.getResultBitmap());
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks whether to save before leaving. The don't-save button closes the activity unless a
     * download is running. The save button serialises the sketch and saves it with isFinish true,
     * so the activity closes only after the server reports success.
     */
    private void showTipsViews(String msg, final SketchData sketchData, final Bitmap resultBitmap) {
        dialogFragment = TipsDialogFragment.getInstance(msg, "不保存", "保存");
        dialogFragment.show(getSupportFragmentManager(), "Tips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
                if(canNotExit){
                    return;
                }
                finish();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                analysisSketchData(sketchData, resultBitmap, true);
            }
        });
    }

    /**
     * Called by the fragment for page up and through onDrawPagePre. On page 1 it tells the
     * fragment that scrolling up is not possible and stops. Otherwise it saves the current page's
     * strokes, or allows scrolling when there are none, then steps curPage back by one, clears the
     * board and loads that page's background and strokes. Unlike onPageNext, it saves without
     * checking isOperating.
     */
    @Override
    public void onPageUp() {
        if (curPage == 1) {
            whiteBoardFragment.setScrollUp(false);
            return;
        }
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        // The save has to come before the decrement, because saveData takes the page number from
        // curPage when it builds the request.
        if (sketchData.strokeRecordList.size() > 0) {
            analysisSketchData(sketchData, whiteBoardFragment.getResultBitmap(), false);
        } else {
            whiteBoardFragment.setScrollUp(true);
        }
        --curPage;
        name = "p_" + curPage + ".png";
        whiteBoardFragment.ClearAll();
        changeBgByPage();
    }

    /**
     * On the last page or beyond, scrolling forward is refused with a toast; otherwise the
     * fragment is told it may scroll. Strokes are saved only when the sketch is marked as being
     * edited. Then curPage moves forward, the board is cleared and the next page loads. Example
     * with count 3: on page 3 the toast appears and curPage stays 3.
     */
    @Override
    public void onPageNext() {
        if (curPage >= count) {
            whiteBoardFragment.setScrollNext(false);
            Toast.makeText(FilesShowOfPublic.this, "已经到底了", Toast.LENGTH_LONG).show();
            return;
        } else {
            whiteBoardFragment.setScrollNext(true);
        }
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        if (sketchData.isOperating) {
            if (sketchData.strokeRecordList.size() > 0) {
                analysisSketchData(sketchData, whiteBoardFragment.getResultBitmap(), false);
            }
        }
        ++curPage;
        whiteBoardFragment.ClearAll();
        changeBgByPage();
    }

    /**
     * Asks the new_page service to create a page for the current file under this meeting and seat,
     * sending the file name as doc_name. When the reply's success field reads "true", fileList is
     * emptied. A reply that is not JSON or lacks success is printed and otherwise ignored.
     */
    public void createNewPage() throws JSONException {
        Map<String, String> object = new HashMap<>();
        object.put("file_id", file_id);
        object.put("meeting_id", Config.meetingId + "");
        object.put("uid", seat_no);
        object.put("doc_name", file_name);
        LogUtils.e("createNewPage param", object.toString());
        RequestManager.getInstance().mServiceStore.new_page(object).subscribeOn(Schedulers
                .io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResultObserver
                (new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("createNewPage onSuccess", result);
                        try {
                            JSONObject object = new JSONObject(result);
                            String success = object.getString("success");
                            if (success.equals("true")) {
                                fileList.clear();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("saveDoc", errorMsg);
                    }
                }));
    }

    /**
     * Fragment callback for opening another file. When the sketch is being edited and has strokes,
     * the user is asked to save first; otherwise the file popup opens straight away.
     */
    @Override
    public void onOpenFileListener() {
        final SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        if (sketchData.isOperating) {
            if (sketchData.strokeRecordList.size() > 0) {
                showTipsViews2("请确认是否保存?", sketchData, whiteBoardFragment.getResultBitmap());
            } else {
                showFilePop();
            }
        } else {
            showFilePop();
        }
    }

    /**
     * Asks the same save question as showTipsViews, but for switching files. Not saving opens the
     * file popup. Saving stores the sketch with isFinish false and does not open the popup.
     */
    private void showTipsViews2(String msg, final SketchData sketchData, final Bitmap resultBitmap) {
        dialogFragment = TipsDialogFragment.getInstance(msg, "不保存", "保存");
        dialogFragment.show(getSupportFragmentManager(), "Tips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
                showFilePop();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                analysisSketchData(sketchData, resultBitmap, false);
            }
        });
    }

    /**
     * Inflates the file browser, lets handleLogic wire its list and buttons and start loading the
     * meeting's files, then shows it centred over the window with a darkened background. The
     * result is kept in popWindow, the same field showPop uses, so later dismiss calls act on
     * whichever popup was opened last.
     */
    private void showFilePop() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_file, null);
        handleLogic(contentView);
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .closeAct(true)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Refills myFileLits with the entries of fileList whose father_id equals the given folder id,
     * then refreshes the adapter that holds myFileLits. The folder bar with its back button
     * appears only below the root, that is, when father_ids holds more than one id.
     */
    private void showListView(PopFilesAdapter fileAdapter, String id) {
        myFileLits.clear();
        if (father_ids.size() > 1) {
            folderBar.setVisibility(View.VISIBLE);
        } else {
            folderBar.setVisibility(View.GONE);
        }
        FileItem item;
        // The root id "0" is matched against the string "null", which is what org.json's getString
        // yields for a JSON null father_id. For example, id "0" selects items whose father_id
        // reads "null", and id "17" selects items whose father_id is "17".
        if (id.equals("0")) {
            id = "null";
        }
        for (int i = 0; i < fileList.size(); i++) {
            item = fileList.get(i);
            if (item.getFather_id().equals(id)) {
                myFileLits.add(item);
            }
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Wires the file popup: the list, the folder bar with its back button, the new-document button
     * and item clicks. It then queries the meeting's files and shows the root folder. The adapter
     * starts on fileList but is switched to myFileLits once the query returns, so click positions
     * index myFileLits.
     */
    private void handleLogic(View contentView) {
        RecyclerView rcView = contentView.findViewById(R.id.rc_view);
        rcView.setLayoutManager(new LinearLayoutManager(this));
        folderBar = contentView.findViewById(R.id.folder_bar);
        folderBack = contentView.findViewById(R.id.folder_back);
        folderName = contentView.findViewById(R.id.folder_name);
        Button btn = contentView.findViewById(R.id.btn_add_file);
        btn.setText("新建");
        // The new button clears the board, starts a blank document named by createNewFile and
        // closes the popup.
        btn.setOnClickListener(v -> {
            getSupportActionBar().setTitle("电子白板");
            whiteBoardFragment.ClearAll();
            createNewFile();
            popWindow.dissmiss();
        });
        PopFilesAdapter filesAdapter = new PopFilesAdapter(R.layout.lv_file_item, fileList);
        // Back pops the current folder and shows its parent, the new top of the stack. The bar
        // holding this button is visible only while the stack has more than one id, so the root
        // entry is not normally popped.
        folderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (father_ids.size() <= 0) return;
                father_ids.remove(father_ids.size() - 1);
                String id = father_ids.get(father_ids.size() - 1);
                showListView(filesAdapter, id);
            }
        });
        rcView.setAdapter(filesAdapter);
        rcView.addItemDecoration(new RecycleViewDivider(this, 0));
        filesAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Folders (file_ext "catalog", lower-cased on load) are entered by pushing their
                // id. Any other entry is opened as the new board file.
                FileItem item = myFileLits.get(position);
                if (item.getFile_ext().equals("catalog")) {
                    father_ids.add(item.getId());
                    folderName.setText(item.getFile_name());
                    showListView(filesAdapter, item.getId());
                }else {
                    // Opening a file replaces file_path, file_id, file_name and doc_id, resets
                    // count to 1 and reloads from page 1 through getPaletteBgInfo. The popup is
                    // dismissed and the board cleared first, so the old drawing is not shown while
                    // the new background loads.
                    path = item.getFile_path();
                    file_id = item.getId();
                    name = item.getFile_name();
                    doc_id = item.getDocument_id();
                    popWindow.dissmiss();
                    whiteBoardFragment.ClearAll();
                    file_path = path;
                    file_name = name;
                    count = 1;
                    getSupportActionBar().setTitle(file_name);
                    getPaletteBgInfo();
                }
            }
        });
        // Lists all files of the meeting with file_type '00', each joined to at most one documents
        // row of the same meeting (grouped by file_id). Files that have such a row get its id as
        // document_id.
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
                            String success = object.getString("success");
                            if (success.equals("true")) {
                                // The list is rebuilt from scratch on every load. myFileLits is
                                // then given to the adapter, and the folder stack restarts at the
                                // root.
                                fileList.clear();
                                JSONArray array = object.getJSONArray("rows");
                                JSONObject filejs;
                                FileItem fi;
                                for (int i = 0; i < array.length(); i++) {
                                    filejs = array.getJSONObject(i);
                                    // video files are not shown in the list
                                    if (filejs.getString("file_path").endsWith(".mp4") || filejs.getString("file_path").endsWith(".flv")) {
                                    } else {
                                        fi = new FileItem();
                                        fi.setFile_name(filejs.getString("file_name"));
                                        // A missing father_id becomes an empty string, which
                                        // matches neither "null" nor any folder id opened through
                                        // the list.
                                        fi.setFather_id(filejs.has("father_id") ? filejs.getString("father_id") : "");
                                        // Path and extension are lower-cased so that the later
                                        // endsWith checks and the "catalog" test do not depend on
                                        // case.
                                        fi.setFile_path(filejs.getString("file_path").toLowerCase());
                                        fi.setFile_ext(filejs.getString("file_ext").toLowerCase());
                                        fi.setId(filejs.getString("id"));
                                        fi.setDocument_id(filejs.getString("document_id"));
                                        // optInt returns 0 when width or height is missing or not
                                        // numeric.
                                        fi.setWidth(filejs.optInt("width"));
                                        fi.setHeight(filejs.optInt("height"));
                                        fileList.add(fi);
                                    }
                                }
                                filesAdapter.setNewData(myFileLits);
                                // A fresh stack is created, so every reload starts at the root.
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
                        LogUtils.e("saveDoc", errorMsg);
                    }
                }));
    }

    /**
     * Draw-page previous reuses the page-up logic, including its save and page-1 guard.
     */
    @Override
    public void onDrawPagePre() {
        onPageUp();
    }

    /**
     * Draw-page next reuses the page-next logic, including its last-page toast.
     */
    @Override
    public void onDrawPageNext() {
        onPageNext();
    }

    /**
     * Serialises every stroke of the sketch into JSON records, using the keys drawPalettePath
     * reads: p1, p2, pen, color, type, and points or extra where needed. It then passes the array
     * and the rendered bitmap to saveData. A null sketch gives an empty array, which is still
     * passed on, and stroke types not handled below are left out.
     */
    private void analysisSketchData(SketchData sketchData, Bitmap bitmap, boolean isFinish) {
        JSONArray array = new JSONArray();
        if (sketchData != null) {
            for (int i = 0; i < sketchData.strokeRecordList.size(); i++) {
                StrokeRecord sr = sketchData.strokeRecordList.get(i);
                if (sr.type == StrokeRecord.STROKE_TYPE_ARROW) {
                    int downX = sr.downX;
                    int downY = sr.downY;
                    int preX = sr.preX;
                    int preY = sr.preY;
                    float sw = sr.paint.getStrokeWidth();
                    int strokeColor = sr.strokeColor;
                    // The colour is reduced to its 24 RGB bits, dropping alpha, and then stored as
                    // a signed 24-bit number: values above 0x800000 have 0x1000000 subtracted.
                    // White 0xFFFFFFFF gives 0xFFFFFF and then -1. Red 0xFFFF0000 gives 0xFF0000
                    // (16711680) and then -65536. Dark blue 0xFF000080 stays 128, and exactly
                    // 0x800000 is left positive. Every branch below repeats these steps.
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p2", PaletteUtils.getPointJson(preX, preY));
                        object.put("p1", PaletteUtils.getPointJson(downX, downY));
                        // Pen width and colour are written as strings; org.json's getDouble and
                        // getInt on the reading side accept numeric strings.
                        object.put("pen", sw + "");
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.ARROW);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (sr.type == StrokeRecord.STROKE_TYPE_LINE) {
                    int downX = sr.downX;
                    int downY = sr.downY;
                    int preX = sr.preX;
                    int preY = sr.preY;
                    float sw = sr.paint.getStrokeWidth();
                    int strokeColor = sr.strokeColor;
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p2", PaletteUtils.getPointJson(preX, preY));
                        object.put("p1", PaletteUtils.getPointJson(downX, downY));
                        object.put("pen", sw + "");
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.LINE);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (sr.type == StrokeRecord.STROKE_TYPE_ERASER) {
                    int downX = sr.downX;
                    int downY = sr.downY;
                    int preX = sr.preX;
                    int preY = sr.preY;
                    float sw = sr.paint.getStrokeWidth();
                    int strokeColor = sr.strokeColor;
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    List<PointEntity> list_points_temp = sr.erasers;
                    JSONArray ary = new JSONArray();
                    for (PointEntity p : list_points_temp) {
                        ary.put(p.getEndX() + "|" + p.getEndY());
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p2", PaletteUtils.getPointJson(preX, preY));
                        object.put("p1", PaletteUtils.getPointJson(downX, downY));
                        object.put("pen", sw + "");
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.ERASER);
                        object.put("points", ary);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (sr.type == StrokeRecord.STROKE_TYPE_PANE_CLEAR) {
                    int downX = sr.downX;
                    int downY = sr.downY;
                    int preX = sr.preX;
                    int preY = sr.preY;
                    float sw = sr.paint.getStrokeWidth();
                    int strokeColor = sr.strokeColor;
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p2", PaletteUtils.getPointJson(preX, preY));
                        object.put("p1", PaletteUtils.getPointJson(downX, downY));
                        object.put("pen", sw + "");
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.PANE_CLEAR);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (sr.type == StrokeRecord.STROKE_TYPE_DRAW) {
                    int downX = sr.downX;
                    int downY = sr.downY;
                    int preX = sr.preX;
                    int preY = sr.preY;
                    float sw = sr.paint.getStrokeWidth();
                    int strokeColor = sr.strokeColor;
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    List<PointEntity> list_points_temp = sr.points;
                    JSONArray ary = new JSONArray();
                    for (PointEntity p : list_points_temp) {
                        ary.put(p.getEndX() + "|" + p.getEndY());
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p2", PaletteUtils.getPointJson(preX, preY));
                        object.put("p1", PaletteUtils.getPointJson(downX, downY));
                        object.put("pen", sw + "");
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.FREE_LINE);
                        object.put("points", ary);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (sr.type == StrokeRecord.STROKE_TYPE_CIRCLE) {
                    int downX = sr.downX;
                    int downY = sr.downY;
                    int preX = sr.preX;
                    int preY = sr.preY;
                    float sw = sr.paint.getStrokeWidth();
                    int strokeColor = sr.strokeColor;
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p2", PaletteUtils.getPointJson(preX, preY));
                        object.put("p1", PaletteUtils.getPointJson(downX, downY));
                        object.put("pen", sw + "");
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.CIRCLE);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (sr.type == StrokeRecord.STROKE_TYPE_RECTANGLE) {
                    int downX = sr.downX;
                    int downY = sr.downY;
                    int preX = sr.preX;
                    int preY = sr.preY;
                    float sw = sr.paint.getStrokeWidth();
                    int strokeColor = sr.strokeColor;
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p2", PaletteUtils.getPointJson(preX, preY));
                        object.put("p1", PaletteUtils.getPointJson(downX, downY));
                        object.put("pen", sw + "");
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.RECTANGLE);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (sr.type == StrokeRecord.STROKE_TYPE_TEXT) {
                    int textOffX = sr.textOffX;
                    int textOffY = sr.textOffY;
                    // Each & in the text is replaced by %26 before it is stored.
                    String text = sr.text.replace("&", "%26");
                    TextPaint textPaint = sr.textPaint;
                    int strokeColor = sr.strokeColor;
                    int r = (strokeColor & 0Xff0000) >> 16;
                    int g = (strokeColor & 0Xff00) >> 8;
                    int b = strokeColor & 0Xff;
                    strokeColor = r;
                    strokeColor = strokeColor * 256 + g;
                    strokeColor = strokeColor * 256 + b;
                    if (strokeColor > 0x800000) {
                        strokeColor -= 0x1000000;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("p1", PaletteUtils.getPointJson(textOffX, textOffY));
                        object.put("pen", 3);
                        object.put("color", strokeColor + "");
                        object.put("type", DawingTypes.TEXT);
                        JSONObject extra = new JSONObject();
                        extra.put("x", textOffX + "");
                        extra.put("y", textOffY + "");
                        // The name is "tf" followed by today's date from getNowTime, so all text
                        // records written on the same day share one name.
                        extra.put("name", "tf" + getNowTime());
                        extra.put("color", strokeColor + "");
                        extra.put("text", text);
                        extra.put("width", sr.textWidth);
                        LogUtils.e("extra", "extra==" + extra.toString());
                        object.put("extra", extra);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The array is passed on even when no stroke matched a handled type.
        saveData(array, bitmap, isFinish);
    }

    /**
     * Shows a centred message popup over the window that does not close on outside touches. It is
     * kept in popWindow so the save callbacks can dismiss it.
     */
    private void showPop(String msg) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_schedule, null);
        handleLogic(contentView, msg);
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .enableOutsideTouchableDissmiss(false)
                .setBgDarkAlpha(5.0f)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Puts the message into the popup's text view. This overload of handleLogic is chosen by its
     * String parameter and is separate from the file-popup version.
     */
    private void handleLogic(View contentView, String msg) {
        TextView tv = contentView.findViewById(R.id.tv_text);
        tv.setText(msg);
    }

    /**
     * Sends one page of drawing to saveDoc. rawImage carries the rendered bitmap as Base64, and
     * raw carries a JSON text with file, meeting, page, size, date and the stroke records. On a
     * successful reply the sketch is marked as no longer being edited. If isFinish is set and no
     * download is running, the activity then closes.
     */
    private void saveData(JSONArray array, final Bitmap bitmap, final boolean isFinish) {
        if (bitmap == null) {
            Toast.makeText(this, "bitmap不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The saving popup appears before the JSON is built. Each failure path below, including a
        // JSONException here, dismisses it.
        showPop("正在保存...");
        try {
            // The meeting id, meeting name and display name must be in the config objects. A
            // missing key throws, and the request is not sent.
            String meeting_id = Config.meetingInfo.getString("id");
            String uname = Config.clientInfo.getString("display_name");
            String meeting_name = Config.meetingInfo.getString("name");
            // uid is fixed at "00", the value getLinesInfoByPage queries by, so this page's
            // strokes are read back from the same rows.
            String uid = "00";
            // PaletteUtils.bitmapToBase64 turns the rendered page into text so it fits in the
            // string map sent to saveDoc.
            String base64 = PaletteUtils.bitmapToBase64(bitmap);
            Map<String, String> map = new HashMap<>();
            map.put("rawImage", base64);
            JSONObject object = new JSONObject();
            object.put("file_id", file_id);
            object.put("meeting_id", meeting_id);
            object.put("meeting_name", meeting_name);
            object.put("uid", uid);
            object.put("uname", uname);
            object.put("file_url", file_path);
            // page is taken from curPage at this moment, so callers must save before they change
            // curPage.
            object.put("page", curPage);
            object.put("doc_name", file_name);
            object.put("modified", getNowTime());
            object.put("doc_content", array.toString());
            object.put("width", bitmap.getWidth() + "");
            object.put("height", bitmap.getHeight() + "");
            // doc_id is "0" when getSaveData found no row for this page, and otherwise the id of
            // the last row it returned.
            object.put("doc_id", doc_id);
            map.put("raw", object.toString());
            new JSONObject(map);
            RequestManager.getInstance().mServiceStore.saveDoc(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("saveDoc success", result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject res = new JSONObject(result);
                                    if (res.getBoolean("success")) {
                                        ToastUtil.showSingletonShort("保存成功！");
                                        popWindow.dissmiss();
                                        // After a success the activity may already be destroyed;
                                        // then the popup is dismissed but nothing else happens.
                                        if(whiteBoardFragment==null){
                                            return;
                                        }
                                        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
                                        sketchData.isOperating = false;
                                        if (isFinish) {
                                            // A running page download keeps the activity open even
                                            // after a successful save-and-leave.
                                            if(canNotExit){
                                                return;
                                            }
                                            finish();
                                        }
                                    } else {
                                        ToastUtil.showSingletonShort("保存1失败！");
                                        popWindow.dissmiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtil.showSingletonShort("保存2失败！");
                                    popWindow.dissmiss();
                                }
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            ToastUtil.showSingletonShort(errorMsg);
                            popWindow.dissmiss();
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
            popWindow.dissmiss();
        }
    }

    /**
     * Returns today's date in the device's default time zone as year, month and day joined by
     * hyphens. There is no time of day, so modified has day precision.
     */
    private String getNowTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Appends an arrow head at (ex, ey) to path, for a shaft from (sx, sy). The head has two wing
     * points set back from the tip by triangle_size, at angle_size degrees either side of the
     * shaft. The path runs from its current point to a point between the second wing and the
     * wings' midpoint, out to the second wing, to the tip, to the first wing, then to a point
     * between the midpoint and the first wing. close() then returns it to the start of the
     * contour, so the caller must have called moveTo first.
     */
    private void drawArrow(float sx, float sy, float ex, float ey, Path path) {
        //在终点画箭头
        double dx = ex - sx;
        double dy = ey - sy;
        // Example sizing: a shaft of length 300 falls in the middle band and gets triangle_size
        // 25*300/750 = 10 and angle_size 300*50/750 = 20. Length 100 gets 12.5 and 25, and length
        // 600 gets 25 and 30.
        double l = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

        //当线段太短时,就缩小箭头
        double triangle_size = 25;
        double angle_size;
        if (l < 250) {
            angle_size = 25;
            triangle_size = 12.5;
        } else if (l < 500) {
            triangle_size = 25 * l / 750;
            angle_size = l * 50 / 750;
        } else {
            angle_size = 30;
        }

        //线段与水平线的角度
        double angle = (Math.atan2(dy, dx) / Math.PI) * 180;
        double x = ex, y = ey;

        // 0.017453292519943295 is pi/180 and turns the degree angles back into radians.
        // Subtracting the cosine and sine offsets moves each wing point back from the tip, against
        // the shaft direction.
        double rad1 = (angle + angle_size) * 0.017453292519943295;
        float arrow_end1_x = (float) (x - Math.cos(rad1) * triangle_size);
        float arrow_end1_y = (float) (y - Math.sin(rad1) * triangle_size);
        double rad2 = (angle - angle_size) * 0.017453292519943295;
        float arrow_end2_x = (float) (x - Math.cos(rad2) * triangle_size);
        float arrow_end2_y = (float) (y - triangle_size * Math.sin(rad2));

        // The midpoint of the two wing tips pulls the head's base points inward, each halfway
        // between its wing and that midpoint.
        float arrow_middle_x = (arrow_end2_x + arrow_end1_x) / 2;
        float arrow_middle_y = (arrow_end2_y + arrow_end1_y) / 2;
        path.lineTo((arrow_end2_x + arrow_middle_x) / 2, (arrow_end2_y + arrow_middle_y) / 2);
        path.lineTo(arrow_end2_x, arrow_end2_y);

        path.lineTo(ex, ey);
        path.lineTo(arrow_end1_x, arrow_end1_y);
        path.lineTo((arrow_middle_x + arrow_end1_x) / 2, (arrow_middle_y + arrow_end1_y) / 2);
        path.close();
    }

    /**
     * Starts a new blank document for this seat and meeting. It counts the stored documents whose
     * doc_name contains the default new-document name and appends that count to the name. file_id
     * becomes "0", the title shows the name, and the stock empty board is loaded.
     */
    private void createNewFile() {
        try {
            String meeting_id = Config.meetingInfo.getString("id");
            String ql = "select * from documents where doc_name like '%新建文档%' and uid='" + seat_no + "' and meeting_id='" + meeting_id + "'";
            Map parameters = Config.getParameters();
            parameters.put("type", "hql");
            parameters.put("ql", ql);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject data = new JSONObject(result);
                                    if (data.getString("success").equals("true")) {
                                        JSONArray jobj = data.getJSONArray("rows");
                                        if (jobj.length() > 0) {
                                            // Example: with no match the name is the bare default,
                                            // and with 2 matching rows it is the default followed
                                            // by 2. Every row matched by the like pattern counts,
                                            // including ones already numbered.
                                            file_name = "新建文档" + (jobj.length());
                                        } else {
                                            file_name = "新建文档";
                                        }
                                        file_id = "0";
                                        getSupportActionBar().setTitle(file_name);
                                        initEmptyFile();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Log.e("doQuery onError", errorMsg);
                        }
                    }));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Destroys the fragment and drops the reference before the activity itself is destroyed;
     * callbacks that arrive later see the null and return. It then asks the VM for a garbage
     * collection.
     */
    @Override
    protected void onDestroy() {
        whiteBoardFragment.onDestroy();
        whiteBoardFragment=null;
        super.onDestroy();
        System.gc();
    }

    /**
     * Chooses the red style when the meeting's flatTheme contains "red" and the blue one
     * otherwise, including when meetingInfo is null or has no flatTheme. It records the choice in
     * theme and applies it with setTheme. A JSONException is printed and skips setTheme.
     */
    private void initTheme() {
        try {
            if (Config.meetingInfo == null) {
                theme = 1;
            }else {
                String flatTheme = "";
                if (Config.meetingInfo.has("flatTheme")) {
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                }
                if (StringUtils.isNotEmpty(flatTheme)&&flatTheme.contains("red")) {
                    theme = 0;
                } else {
                    theme = 1;
                }
            }
            if (theme == 0) {
                setTheme(R.style.redTheme);
            } else {
                setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one background image on its own thread and shows it on the board. The constructor
     * runs on the caller's thread, setting canNotExit and showing the progress dialog before
     * start() is called. run() clears canNotExit in finally, which can happen before the work it
     * posted to the UI thread has run.
     */
    class BitmapThread extends Thread {

        private String bitmapUrl;

        BitmapThread(String path) {
            canNotExit = true;
            this.bitmapUrl = path;
            Helper.showDialog(FilesShowOfPublic.this);
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            Bitmap bitmap = null;
            InputStream is = null;
            try {
                URL url = new URL(bitmapUrl);
                LogUtils.e("bitmapUrl", "bitmapUrl=" + bitmapUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set. A response other than 200 leaves bitmap null,
                // which ends with the dialog being dismissed below.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode, which takes the same
                    // path as a failed request.
                    bitmap = BitmapFactory.decodeStream(is);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    is = null;
                }
                // The board is updated on the UI thread: it is cleared, sized for the page with
                // setPdfFile and given the bitmap, and the counters are refreshed. The stored
                // strokes for curPage are requested before the dialog closes. The null check
                // covers a thread that finishes after onDestroy.
                if (bitmap != null) {
                    final Bitmap finalBitmap = bitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (whiteBoardFragment == null) {
                                return;
                            }
                            whiteBoardFragment.ClearAll();
                            whiteBoardFragment.setPdfFile(finalBitmap.getWidth(), finalBitmap.getHeight());
                            whiteBoardFragment.setBackgroundBitMap(finalBitmap);
                            mTextCurPage.setText(curPage + "");
                            mTextCount.setText(count + "");
                            getLinesInfoByPage();
                            Helper.dismisDialog();
                        }
                    });
                } else {
                    LogUtils.e("bitmapdown", "bitmapdown=null");
                    // Both the null-bitmap path and the exception path below dismiss the progress
                    // dialog on the UI thread.
                    runOnUiThread(Helper::dismisDialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions are also written to XLog with their message.
                XLog.writeLog("白板获取bitmap" + e.getMessage());
                runOnUiThread(Helper::dismisDialog);
            }finally {
                // Cleared on every exit path, so back presses and save-and-leave work again.
                canNotExit = false;
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

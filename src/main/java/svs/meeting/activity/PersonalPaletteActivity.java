/*
 * Shows a drawable whiteboard over a blank board, a single image, or one page of a converted
 * PDF/PPT document, and stores the strokes of each page on a server as JSON. init reads the launch
 * extras and picks the background source (initEmptyFile, initFile or getPaletteBgInfo). Each
 * background load ends in getSaveData, which queries the stored documents for file_id and curPage,
 * and drawPalettePath turns their doc_content back into StrokeRecords. analysisSketchData does the
 * reverse, serializing the current strokes and sending them with a base64 snapshot through
 * saveData; this happens on page change, before leaving, before opening another file, and when the
 * fragment's sketch listener fires. The fields curPage, count, path, file_id, doc_id and flag tie
 * these steps together, so they must hold the right values before each background load or save
 * starts.
 */
package svs.meeting.activity;

import android.content.Context;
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
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yinghe.whiteboardlib.bean.PointEntity;
import com.yinghe.whiteboardlib.bean.SketchData;
import com.yinghe.whiteboardlib.bean.StrokeRecord;
import com.yinghe.whiteboardlib.fragment.WhiteBoardFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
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
 * Implements four WhiteBoardFragment callbacks. The send button only logs, the page buttons and
 * the draw-page swipe callbacks all end in onPageUp or onPageNext, and the open-file button goes
 * through onOpenFileListener.
 */
public class PersonalPaletteActivity
        extends BaseActivity
        implements WhiteBoardFragment.SendBtnCallback,
        WhiteBoardFragment.OnPageSelectListener,
        WhiteBoardFragment.OpenFileListener,
        WhiteBoardFragment.OnDrawPageListener {

    private WhiteBoardFragment whiteBoardFragment;
    private Toolbar mToolbar;
    private TextView mTextCount, mTextCurPage;
    /**
     * curPage is the current page, starting at 1. count is the number of pages: png_check supplies
     * it for converted documents, and it is 1 for blank boards and images. onPageNext stops once
     * curPage reaches count.
     */
    private int curPage = 1, count;
    private FrameLayout layout_page;
    private ImageView mImgUp, mImgNext;
    /**
     * When this stays "0" and a page extra is given, init treats the board as a new file and does
     * not look it up in the files table.
     */
    private String file_id = "0";// 文件编号
    /**
     * getSaveData resets this to "0" and resolveJson sets it to the id of the last row returned,
     * so saveData sends the id of the page's stored document, or "0" when none was found.
     */
    private String doc_id = "0";// 每个文件的头一条文档document的编号
    private int type = 0;// 默认是普通电子白板，0代表电子白板，其他值代表会议资料
    /**
     * Any value other than "public" makes the stroke queries filter by this device's seat_no
     * instead of the shared uid '00'.
     */
    private String flag = "public";// 标记是公共或私有白板
    private String name;
    private String id;
    private String path;
    private String page;
    private String sql;
    /**
     * Read from Config.clientInfo "tid" in init. It is used as the uid in private-board queries
     * and in the new-document name count.
     */
    private String seat_no;
    /**
     * Sent as doc_name on save. initFile sets it to the opened file's name without its extension,
     * and initFileName numbers it for new boards.
     */
    private String mFileName = "新建文档";

    private TextView mTvTitle2;

    private int theme;
    private CustomPopWindow popWindow;
    /**
     * Only the PPT branch of getPaletteBgInfo passes these to setPptFile. They come from the
     * launch extras, the files table, or the clicked list item.
     */
    private int fileWidth;//文件的宽
    private int fileHeight;//文件的高

    private TipsDialogFragment dialogFragment;

    /**
     * Filled from the last files query with every row that is not an mp4 or flv. showListView
     * picks from it the children of one folder.
     */
    private List<FileItem> fileList = new ArrayList<>();//文件的列表数据，包含文件夹和文件
    /**
     * Stack of folder ids, from the root "0" to the folder being shown. The last element is the
     * current folder, and the back button pops it.
     */
    List<String> father_ids = new ArrayList<>();//文件夹ID的列表

    private LinearLayout folderBar;
    private Button folderBack;
    private TextView folderName;
    /**
     * The list the adapter shows after setNewData. showListView refills it in place so the adapter
     * sees the change, and item clicks index into it by position.
     */
    List<FileItem> myFileLits = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flags and the theme from initTheme are applied before setContentView,
        // because a theme set after the layout is inflated does not reach views that already
        // exist.
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initTheme();
        setContentView(R.layout.layout_personal_palette);
        init();
    }

    private void init() {
        // initActionBar must run first. It finds mTextCurPage, mTextCount and mTvTitle2, which
        // initEmptyFile and initFile write to right away.
        initActionBar();
        try {
            seat_no = Config.clientInfo.getString("tid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intentData = getIntent();
        if (intentData.hasExtra("type")) {
            type = intentData.getIntExtra("type", 0);
        }

        curPage = 1;
        count = 1;
        // Conference materials and the plain whiteboard create the fragment with opposite boolean
        // pairs. Every route below relies on whiteBoardFragment already existing, because the
        // async background and stroke callbacks call into it.
        if (type != 0) {
            whiteBoardFragment = WhiteBoardFragment.newInstance(true, false);
            if (intentData.hasExtra("path")) {
                path = intentData.getStringExtra("path");
            }
            if (intentData.hasExtra("name")) {
                name = intentData.getStringExtra("name");
            }
            if (intentData.hasExtra("file_id")) {
                file_id = intentData.getStringExtra("file_id");
            }
            if (intentData.hasExtra("doc_id")) {
                doc_id = intentData.getStringExtra("doc_id");
            }
            if (intentData.hasExtra("id")) {
                id = intentData.getStringExtra("id");
            }
            if (intentData.hasExtra("page")) {
                page = intentData.getStringExtra("page");
            }
            if (intentData.hasExtra("flag")) {
                flag = intentData.getStringExtra("flag");
            }
            if (intentData.hasExtra("width")) {
                fileWidth = intentData.getIntExtra("width", 0);
            }
            if (intentData.hasExtra("height")) {
                fileHeight = intentData.getIntExtra("height", 0);
            }
            // This query has no page filter, so the stored strokes of every page of file_id are
            // drawn together onto one blank board.
            if (type == 3) {//所有会议资料
                initEmptyFile();//初始化空白文件
                sql = "select * from documents where file_id='" + file_id + "'";
                getSaveData(sql);
            } else {//会议资料
                // With no page extra, the path and name from the extras are opened directly. With
                // a page extra, the branch splits on whether file_id marks a new file.
                if (TextUtils.isEmpty(page)) {//页数为空，表示只打开了一个文件
                    initFile(path, name);
                } else {//表示打开了指定的文件
                    if (file_id.equals("0")) {//说明是新建的文件
                        initEmptyFile();
                        // A public board reads the shared documents stored under uid '00'. A
                        // private one reads this seat's document with the given doc_id.
                        if (flag.equals("public")) {//公共白板
                            sql = "select * from documents where file_id='" + file_id + "' " +
                                    "and page ='" + curPage + "' and uid='00'";
                        } else {//私有白板
                            sql = "select * from documents where file_id='" + file_id + "' " +
                                    "and page ='" + curPage + "' and uid='" + seat_no + "'and id='" + doc_id + "'";
                        }
                        getSaveData(sql);
                    } else {//说明不是新建的文件
                        // For an existing file only its id is used. Path, name and the PPT size
                        // are read from its files row, and initFile runs inside the reply. If rows
                        // is empty, no background is loaded.
                        Map<String, String> parameters1 = Config.getParameters();
                        parameters1.put("ql", "select * from files where id='" + file_id + "'");
                        RequestManager.getInstance().mServiceStore.do_query(parameters1)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                                    @Override
                                    public void onSuccess(String s) {
                                        LogUtils.e("getSaveData onSuccess", s);
                                        if (!TextUtils.isEmpty(s)) {
                                            try {
                                                JSONObject object = new JSONObject(s);
                                                boolean isSuccess = object.getBoolean("success");
                                                if (isSuccess) {
                                                    JSONArray jsonArray = object.getJSONArray("rows");
                                                    if (jsonArray.length() > 0) {
                                                        JSONObject json = jsonArray.getJSONObject(0);
                                                        path = json.getString("file_path");
                                                        name = json.getString("file_name");
                                                        fileWidth = json.getInt("width");
                                                        fileHeight = json.getInt("height");
                                                        initFile(path, name);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(String s) {
                                        LogUtils.e("getSaveData onError", s);
                                    }
                                }));
                    }
                }
            }
            getSupportActionBar().setTitle("会议资料--" + name);
        } else {//普通电子白板
            whiteBoardFragment = WhiteBoardFragment.newInstance(false, true);
            getSupportActionBar().setTitle("电子白板");
            initFileName();
            initEmptyFile();
        }
        // The fragment is added with commitAllowingStateLoss, and the listeners are set right
        // after the transaction is queued. The sketch-data listener sends the fragment's own save
        // requests through analysisSketchData with flag 0, so no file list opens afterwards.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_content,
                whiteBoardFragment, "wb").commitAllowingStateLoss();
        whiteBoardFragment.setOnSketchDataListener(new WhiteBoardFragment.OnSketchDataListener() {
            @Override
            public void onSketchData(SketchData sketchData, Bitmap bitmap) {
                analysisSketchData(sketchData, bitmap, 0);
            }
        });
        whiteBoardFragment.setOnPageSelectListener(this);
        whiteBoardFragment.setOpenFileListener(this);
        whiteBoardFragment.setOnDrawPageListener(this);
    }

    /**
     * Shows the loading dialog, resets the board to page 1 of 1, and fetches the server's blank
     * board image at its original size. The board size and background are set, and the dialog
     * dismissed, only when the image arrives. Returning false from both listener methods leaves
     * Glide's default handling in place.
     */
    private void initEmptyFile() {//初始化空白文件
        Helper.showDialog(this);
        curPage = 1;
        count = 1;
        mTextCurPage.setText(curPage + "");
        mTextCount.setText(count + "");
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(Config.WEB_URL + "/public/images/android/bord_empty.jpg")
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Bitmap> target,
                                                boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   Target<Bitmap> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        whiteBoardFragment.setPngFile(resource.getWidth(), resource.getHeight());
                        whiteBoardFragment.mSketchView.setBackgroundByBitmap(resource);
                        Helper.dismisDialog();
                        return false;
                    }
                })
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    /**
     * Sets the document name and the lowercased path that later page loads use, then takes one of
     * two routes. An image (.png, .jpg or .gif) is a single page: Glide fetches it to size the
     * board, BitmapThread downloads it again as the background, and getSaveData loads the strokes
     * of page 1. Any other path is treated as a converted document and handed to getPaletteBgInfo
     * with curPage reset to 1.
     */
    private void initFile(String path, final String name) {//初始化文件
        // lastIndexOf keeps inner dots: "plan.v2.pdf" gives "plan.v2", and a name without a dot is
        // used whole.
        int index = name.lastIndexOf(".");
        mFileName = index < 0 ? name : name.substring(0, index);// 记录文件名:不带拓展名
        System.out.println("personalpalete,mFileName===" + mFileName);
        mTvTitle2.setText(mFileName);
        // The lowercased path is stored in the field, so the extension checks here, in
        // getPaletteBgInfo and in the list click match in any case, and saveData sends this same
        // form as file_url.
        final String finalPath = path.toLowerCase();
        this.path = finalPath;
        if (finalPath.endsWith(".png") || finalPath.endsWith(".jpg")
                || finalPath.endsWith(".gif")) {//加载图片
            curPage = 1;
            count = 1;
            mTextCurPage.setText(curPage + "");
            mTextCount.setText(count + "");
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(Config.WEB_URL + "/" + finalPath)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                                       Target<Bitmap> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            whiteBoardFragment.ClearAll();
                            whiteBoardFragment.setPngFile(resource.getWidth(), resource.getHeight());
                            // The same URL is downloaded a second time by BitmapThread with ispdf
                            // false. Glide's copy is used only for its width and height.
                            new BitmapThread(Config.WEB_URL + "/" + finalPath, name, false).start();
                            if (flag.equals("public")) {//公共白板
                                sql = "select * from documents where file_id='" + file_id + "' " +
                                        "and page ='" + curPage + "' and uid='00'";
                            } else {//私有白板
                                sql = "select * from documents where file_id='" + file_id + "' " +
                                        "and page ='" + curPage + "' and uid='" + seat_no + "'";
                            }
                            getSaveData(sql);
                            return false;
                        }
                    })
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        } else {
            curPage = 1;
            // Both branches call getPaletteBgInfo. type 2 is set back to 0 first, so code that
            // runs later no longer sees the first-open mode.
            if (type == 2) {//打开头一页，需要重置type的值为0
                type = 0;
                getPaletteBgInfo(finalPath);
            } else {
                getPaletteBgInfo(finalPath);
            }
        }
    }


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
     * Loads the background of page curPage for path. A path containing "blank" falls back to the
     * blank board. Otherwise png_check is called with the document path under the "pdf" key and
     * returns the folder of its converted page images and their count; page N is the image
     * "p_N.png" in that folder. For example, curPage 3 with folder "/conv" fetches WEB_URL +
     * "/conv/p_3.png". Either way, the saved strokes for the page are queried afterwards.
     */
    private void getPaletteBgInfo(final String path) {
        if (path.indexOf("blank") >= 0) {//空白文件
            whiteBoardFragment.ClearAll();
            // initEmptyFile sets curPage and count back to 1 before the query below is built, so
            // on this route the query asks for page 1.
            initEmptyFile();
            if (flag.equals("public")) {//公共白板
                sql = "select * from documents where file_id='" + file_id + "' " +
                        "and page ='" + curPage + "' and uid='00'";
            } else {//私有白板
                sql = "select * from documents where file_id='" + file_id + "' " +
                        "and page ='" + curPage + "' and uid='" + seat_no + "'and id='" + doc_id + "'";
            }
            getSaveData(sql);
        } else {
            Map<String, String> parameters = Config.getParameters();
            parameters.put("pdf", path);
            RequestManager.getInstance().mServiceStore.png_check(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String s) {
                            LogUtils.e("getPaletteBgInfo", s);
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    JSONObject object = new JSONObject(s);
                                    boolean isSuccess = object.getBoolean("success");
                                    if (isSuccess) {
                                        String localurl = object.getString("path");
                                        // count is stored and shown even when the returned folder
                                        // path is empty; in that case no image or strokes are
                                        // loaded.
                                        count = object.getInt("count");
                                        mTextCount.setText(count + "");
                                        if (!TextUtils.isEmpty(localurl) && count > 0) {//有值且大于0
                                            String pngName = "p_" + curPage + ".png";
                                            // PPT pages use the size known from the files table,
                                            // set before the download. PDF pages take their size
                                            // from the downloaded bitmap, which is why ispdf is
                                            // true only in the PDF branch.
                                            if (path.endsWith(".ppt") || path.endsWith(".pptx")) {//如果是ppt就设置为ppt
                                                whiteBoardFragment.ClearAll();
                                                whiteBoardFragment.setPptFile(fileWidth, fileHeight);
                                                new BitmapThread(Config.WEB_URL + localurl + "/" + pngName, pngName, false).start();
                                            } else {
                                                whiteBoardFragment.ClearAll();
                                                whiteBoardFragment.setPdfFile();
                                                new BitmapThread(Config.WEB_URL + localurl + "/" + pngName, pngName, true).start();
                                            }
                                            // The stroke query is sent at once, in parallel with
                                            // the image download, so strokes and background can
                                            // arrive in either order.
                                            if (flag.equals("public")) {//公共白板
                                                sql = "select * from documents where file_id='" + file_id + "' " +
                                                        "and page ='" + curPage + "' and uid='00'";
                                            } else {//私有白板
                                                sql = "select * from documents where file_id='" + file_id + "' " +
                                                        "and page ='" + curPage + "' and uid='" + seat_no + "'";
                                            }
                                            getSaveData(sql);
                                        }
                                    } else {
                                        // A false success means the server has no page images for
                                        // this document. The toast is the only feedback, and the
                                        // board stays cleared.
                                        ToastUtil.showSingletonShort("该资料不支持平板模式11");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String s) {
                            LogUtils.e("getPaletteBgInfo", s);
                        }
                    }));
        }
    }

    /**
     * Downloads one background image off the UI thread and hands it to the board. The constructor
     * runs on the thread that creates it and opens the loading dialog there. Every outcome of run
     * (a non-200 status, a failed decode, any exception) dismisses the dialog on the UI thread.
     */
    class BitmapThread extends Thread {
        private String bitmapUrl;
        private String key;
        private boolean ispdf;

        BitmapThread(String bitmapUrl, String name, boolean ispdf) {
            this.bitmapUrl = bitmapUrl;
            key = name;
            this.ispdf = ispdf;
            Helper.showDialog(PersonalPaletteActivity.this);
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            final Bitmap bmp;
            try {
                URL url = new URL(bitmapUrl);
                LogUtils.e("bitmapUrl", "bitmapUrl=" + bitmapUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode. That takes the same
                    // dismiss-only path as a failed request below.
                    bmp = BitmapFactory.decodeStream(inputStream);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    bmp = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                if (bmp != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For PDF pages, setPdfFile receives the image's own width and height
                            // before the background is set; other callers have already sized the
                            // board.
                            if (ispdf) {
                                whiteBoardFragment.setPdfFile(bmp.getWidth(), bmp.getHeight());
                            }
                            whiteBoardFragment.setBackgroundBitMap(bmp);
                            // The page labels are refreshed only after the image is set, so they
                            // show the curPage and count that are current when the download
                            // finishes.
                            mTextCurPage.setText(curPage + "");
                            mTextCount.setText(count + "");
                            Helper.dismisDialog();
                        }
                    });
                } else {
                    LogUtils.e("bitmapdown", "bitmapdown=null");
                    runOnUiThread(Helper::dismisDialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
                XLog.writeLog("白板获取bitmap" + e.getMessage());
                runOnUiThread(Helper::dismisDialog);
            } finally {
                // Runs on every path, so the connection and the stream are released whether the
                // download succeeded, failed or threw.
                if (conn != null) {
                    conn.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Binds the toolbar and its page-counter views, and makes the second title and the page layout
     * visible. A meeting flatTheme containing "red" changes the toolbar color to tomato, in line
     * with the red theme that initTheme chose.
     */
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        try {
            String flatTheme = "";
            if (Config.meetingInfo.has("flatTheme")) {
                flatTheme = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(flatTheme)) {
                if (flatTheme.contains("red")) {//toolbar默认是蓝色，如果是red，需要改变其背景
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
                }
            }
        } catch (JSONException e) {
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Sends a query, with type "hql", for stored page documents and passes the rows to resolveJson
     * on success. A false success shows a toast, and transport errors are only logged. doc_id is
     * reset to "0" first, so if no row comes back, or the request fails, the next save carries
     * "0".
     */
    private void getSaveData(String sql) {//从服务器获取之前的数据
        doc_id = "0";
        Map<String, String> parameters2 = Config.getParameters();
        parameters2.put("type", "hql");
        parameters2.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(parameters2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        LogUtils.e("getSaveData onSuccess", s);
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                JSONObject object = new JSONObject(s);
                                boolean isSuccess = object.getBoolean("success");
                                if (isSuccess) {
                                    String rows = object.getString("rows");
                                    resolveJson(rows);
                                } else {
                                    Toast.makeText(PersonalPaletteActivity.this, "数据查询失败！",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String s) {
                        LogUtils.e("getSaveData onError", s);
                    }
                }));
    }


    /**
     * Turns each row into a PaletteEntity in row order and hands the list to drawPalettePath.
     * doc_id ends up as the id of the last row. If a row lacks a field, the JSONException skips
     * drawing entirely, although doc_id may already hold that row's id.
     */
    private void resolveJson(String rows) {//解析服务器数据json
        List<PaletteEntity> entities = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(rows);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                PaletteEntity entity = new PaletteEntity();
                doc_id = object.getString("id");
                entity.setId(object.getString("id"));
                entity.setFile_id(object.getString("file_id"));
                entity.setMeeting_id(object.getString("meeting_id"));
                entity.setUid(object.getString("uid"));
                entity.setFile_url(object.getString("file_url"));
                entity.setPage(object.getString("page"));
                entity.setDoc_content(object.getString("doc_content"));
                entity.setDoc_name(object.getString("doc_name"));
                entity.setModified(object.getString("modified"));
                entity.setHeight(object.getInt("height"));
                entity.setWidth(object.getInt("width"));
                entities.add(entity);
            }
            drawPalettePath(entities);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds StrokeRecords from each entity's doc_content, appends them to the fragment's
     * current SketchData, and hands that back with setLocData. The "type" of each JSON entry picks
     * one branch, and unknown types are skipped. p1 is the press point and p2 the end point.
     * Colors arrive as signed numbers and go through ColorUtil.int2Hex2 and Color.parseColor.
     */
    private void drawPalettePath(List<PaletteEntity> paletteEntityList) {//绘制之前服务器的数据
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        // isOperating is cleared before loading, so strokes that came from the server alone do not
        // trigger the save prompts in onBackPressed or onOpenFileListener.
        sketchData.isOperating = false;
        // One try block covers all entities, so the first malformed entry stops loading of
        // everything after it. Strokes already appended stay, and setLocData still runs.
        try {
            for (PaletteEntity paletteEntity : paletteEntityList) {
                String doc_content = paletteEntity.getDoc_content();
                if (!TextUtils.isEmpty(doc_content)) {
                    JSONArray array = new JSONArray(doc_content);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String type = object.getString("type");
                        if (DawingTypes.LINE.equals(type)) {//直线
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            JSONObject jsonObject_p2 = new JSONObject(object.getString("p2"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            int stopX = jsonObject_p2.getInt("x");
                            int stopY = jsonObject_p2.getInt("y");
                            String hexString = ColorUtil.int2Hex2(object.getInt("color"));
                            int paleteColor = Color.parseColor(hexString);//16进制颜色值
                            double pen = object.getDouble("pen");// 线的宽度
                            // A line keeps both ends in its down and pre coordinates and is drawn
                            // as a two-point path.
                            StrokeRecord lineStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_LINE);
                            lineStroke.setDownX(startX);
                            lineStroke.setDownY(startY);
                            lineStroke.setPreX(stopX);
                            lineStroke.setPreY(stopY);
                            Path path = new Path();
                            path.moveTo(startX, startY);
                            path.lineTo(stopX, stopY);
                            lineStroke.setPath(path);
                            lineStroke.setPaint(PaletteUtils.getDefaultPaint());
                            lineStroke.getPaint().setColor(paleteColor);
                            lineStroke.getPaint().setStrokeWidth((float) pen);
                            lineStroke.setStrokeColor(paleteColor);
                            sketchData.strokeRecordList.add(lineStroke);
                        } else if (DawingTypes.ARROW.equals(type)) {//箭头
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            JSONObject jsonObject_p2 = new JSONObject(object.getString("p2"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            int stopX = jsonObject_p2.getInt("x");
                            int stopY = jsonObject_p2.getInt("y");
                            String hexString = ColorUtil.int2Hex2(object.getInt("color"));
                            int paleteColor = Color.parseColor(hexString);//16进制颜色值
                            double pen = object.getDouble("pen");// 线的宽度
                            StrokeRecord arrowStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_ARROW);
                            arrowStroke.setDownX(startX);
                            arrowStroke.setDownY(startY);
                            arrowStroke.setPreX(stopX);
                            arrowStroke.setPreY(stopY);
                            Path path = new Path();
                            path.moveTo(startX, startY);
                            // The path already starts at p1, and drawArrow adds the tapered shaft
                            // and the head as one closed outline. The paint is switched to FILL so
                            // that outline is drawn solid.
                            drawArrow(startX, startY, stopX, stopY, path);
                            arrowStroke.setPath(path);
                            arrowStroke.setPaint(PaletteUtils.getDefaultPaint());
                            arrowStroke.getPaint().setStyle(Paint.Style.FILL);
                            arrowStroke.getPaint().setColor(paleteColor);
                            arrowStroke.getPaint().setStrokeWidth((float) pen);
                            arrowStroke.setStrokeColor(paleteColor);
                            sketchData.strokeRecordList.add(arrowStroke);
                        } else if (DawingTypes.FREE_LINE.equals(type)) {//曲线（包含荧光笔）
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            JSONObject jsonObject_p2 = new JSONObject(object.getString("p2"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            int stopX = jsonObject_p2.getInt("x");
                            int stopY = jsonObject_p2.getInt("y");
                            String hexString = ColorUtil.int2Hex2(object.getInt("color"));
                            int paleteColor = Color.parseColor(hexString);//16进制颜色值
                            double pen = object.getDouble("pen");// 线的宽度
                            StrokeRecord freeLineStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_DRAW);
                            freeLineStroke.setDownX(startX);
                            freeLineStroke.setDownY(startY);
                            freeLineStroke.setPreX(stopX);
                            freeLineStroke.setPreY(stopY);
                            Path path = new Path();
                            path.moveTo(startX, startY);
                            freeLineStroke.setPath(path);
                            freeLineStroke.setPaint(PaletteUtils.getDefaultPaint());
                            freeLineStroke.setStrokeColor(paleteColor);
                            freeLineStroke.getPaint().setColor(paleteColor);
                            freeLineStroke.getPaint().setStrokeWidth((float) pen);
                            // Free strokes carry their points as "x|y" strings. Each point is
                            // appended with quadTo using the point as both control and end, which
                            // gives straight segments between consecutive points. Each point is
                            // also kept as a PointEntity whose start and end are equal.
                            String points = object.getString("points");
                            JSONArray pointArray = new JSONArray(points);
                            List<PointEntity> pointEntities = new ArrayList<PointEntity>();//点的集合
                            for (int j = 0; j < pointArray.length(); j++) {
                                String point = pointArray.getString(j);
                                // The bar is escaped because split takes a regex: "12.5|40" gives
                                // x 12.5 and y 40.
                                String split[] = point.split("\\|");
                                float pointX = Float.parseFloat(split[0]);
                                float pointY = Float.parseFloat(split[1]);
                                freeLineStroke.getPath().quadTo(pointX, pointY, pointX, pointY);
                                PointEntity pointEntity = new PointEntity(pointX, pointY,
                                        pointX, pointY);
                                pointEntities.add(pointEntity);
                            }
                            freeLineStroke.setPoints(pointEntities);
                            sketchData.strokeRecordList.add(freeLineStroke);
                        } else if (DawingTypes.ERASER.equals(type)) {//橡皮擦
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            JSONObject jsonObject_p2 = new JSONObject(object.getString("p2"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            int stopX = jsonObject_p2.getInt("x");
                            int stopY = jsonObject_p2.getInt("y");
                            double pen = object.getDouble("pen");// 线的宽度

                            // An eraser gets no color. Its CLEAR transfer mode wipes pixels along
                            // the path instead of painting them.
                            StrokeRecord eraserStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_ERASER);
                            eraserStroke.setDownX(startX);
                            eraserStroke.setDownY(startY);
                            eraserStroke.setPreX(stopX);
                            eraserStroke.setPreY(stopY);
                            Path path = new Path();
                            path.moveTo(startX, startY);
                            eraserStroke.setPath(path);
                            eraserStroke.setPaint(PaletteUtils.getDefaultPaint());
                            eraserStroke.getPaint().setStrokeWidth((float) pen);
                            eraserStroke.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff
                                    .Mode.CLEAR));

                            String points = object.getString("points");
                            List<PointEntity> eraserEntities = new ArrayList<PointEntity>();//点的集合
                            JSONArray pointArray = new JSONArray(points);
                            for (int j = 0; j < pointArray.length(); j++) {
                                String point = pointArray.getString(j);
                                String split[] = point.split("\\|");
                                float pointX = Float.parseFloat(split[0]);
                                float pointY = Float.parseFloat(split[1]);
                                eraserStroke.getPath().quadTo(pointX, pointY, pointX, pointY);
                                PointEntity eraserEntity = new PointEntity(pointX, pointY,
                                        pointX, pointY);
                                eraserEntities.add(eraserEntity);
                            }
                            eraserStroke.setPoints(eraserEntities);
                            sketchData.strokeRecordList.add(eraserStroke);
                        } else if (DawingTypes.CIRCLE.equals(type)) {//圆
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            JSONObject jsonObject_p2 = new JSONObject(object.getString("p2"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            int stopX = jsonObject_p2.getInt("x");
                            int stopY = jsonObject_p2.getInt("y");
                            String hexString = ColorUtil.int2Hex2(object.getInt("color"));
                            int paleteColor = Color.parseColor(hexString);//16进制颜色值
                            double pen = object.getDouble("pen");// 线的宽度
                            StrokeRecord circleStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_CIRCLE);
                            circleStroke.setDownX(startX);
                            circleStroke.setDownY(startY);
                            circleStroke.setPreX(stopX);
                            circleStroke.setPreY(stopY);
                            circleStroke.setRect(new RectF(startX, startY, startX, startY));
                            circleStroke.setPaint(PaletteUtils.getDefaultPaint());
                            circleStroke.setStrokeColor(paleteColor);
                            circleStroke.getPaint().setColor(paleteColor);
                            circleStroke.getPaint().setStrokeWidth((float) pen);
                            RectF rectF = circleStroke.getRect();
                            // The rectangle is normalized so left and top are the smaller
                            // coordinates whatever the drag direction. For example, p1 (100,50)
                            // and p2 (40,80) give (40,50,100,80).
                            float left = startX < stopX ? startX : stopX;
                            float top = startY < stopY ? startY : stopY;
                            float right = startX > stopX ? startX : stopX;
                            float bottom = startY > stopY ? startY : stopY;
                            rectF.set(left, top, right, bottom);
                            sketchData.strokeRecordList.add(circleStroke);
                        } else if (DawingTypes.RECTANGLE.equals(type)) {//矩形
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            JSONObject jsonObject_p2 = new JSONObject(object.getString("p2"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            int stopX = jsonObject_p2.getInt("x");
                            int stopY = jsonObject_p2.getInt("y");
                            String hexString = ColorUtil.int2Hex2(object.getInt("color"));
                            int paleteColor = Color.parseColor(hexString);//16进制颜色值
                            double pen = object.getDouble("pen");// 线的宽度

                            StrokeRecord rectStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_RECTANGLE);
                            rectStroke.setDownX(startX);
                            rectStroke.setDownY(startY);
                            rectStroke.setPreX(stopX);
                            rectStroke.setPreY(stopY);
                            rectStroke.setRect(new RectF(startX, startY, startX,
                                    startY));
                            rectStroke.setPaint(PaletteUtils.getDefaultPaint());
                            rectStroke.setStrokeColor(paleteColor);
                            rectStroke.getPaint().setColor(paleteColor);
                            rectStroke.getPaint().setStrokeWidth((float) pen);
                            RectF rectF = rectStroke.getRect();
                            float left = startX < stopX ? startX : stopX;
                            float top = startY < stopY ? startY : stopY;
                            float right = startX > stopX ? startX : stopX;
                            float bottom = startY > stopY ? startY : stopY;
                            rectF.set(left, top, right, bottom);
                            sketchData.strokeRecordList.add(rectStroke);
                        } else if (DawingTypes.PANE_CLEAR.equals(type)) {//矩形擦除
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            JSONObject jsonObject_p2 = new JSONObject(object.getString("p2"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            int stopX = jsonObject_p2.getInt("x");
                            int stopY = jsonObject_p2.getInt("y");
                            String hexString = ColorUtil.int2Hex2(object.getInt("color"));
                            int paleteColor = Color.parseColor(hexString);//16进制颜色值
                            double pen = object.getDouble("pen");// 线的宽度

                            // A filled rectangle drawn with CLEAR mode erases the whole area. The
                            // color is stored on the record, but CLEAR produces transparent pixels
                            // whatever the color.
                            StrokeRecord paneClearStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_PANE_CLEAR);
                            paneClearStroke.setDownX(startX);
                            paneClearStroke.setDownY(startY);
                            paneClearStroke.setPreX(stopX);
                            paneClearStroke.setPreY(stopY);
                            paneClearStroke.setRect(new RectF(startX, startY, startX,
                                    startY));
                            paneClearStroke.setPaint(PaletteUtils.getDefaultPaint());
                            paneClearStroke.setStrokeColor(paleteColor);//设置矩形擦除的颜色
                            paneClearStroke.getPaint().setColor(paleteColor);
                            paneClearStroke.getPaint().setStrokeWidth((float) pen);
                            paneClearStroke.getPaint().setStyle(Paint.Style.FILL);
                            RectF rectF = paneClearStroke.getRect();
                            float left = startX < stopX ? startX : stopX;
                            float top = startY < stopY ? startY : stopY;
                            float right = startX > stopX ? startX : stopX;
                            float bottom = startY > stopY ? startY : stopY;
                            rectF.set(left, top, right, bottom);
                            paneClearStroke.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff
                                    .Mode.CLEAR));
                            sketchData.strokeRecordList.add(paneClearStroke);
                        } else if (DawingTypes.TEXT.equals(type)) {//文本框
                            JSONObject jsonObject_p1 = new JSONObject(object.getString("p1"));
                            int startX = jsonObject_p1.getInt("x");
                            int startY = jsonObject_p1.getInt("y");
                            String hexString = ColorUtil.int2Hex2(object.getInt("color"));
                            int paleteColor = Color.parseColor(hexString);//16进制颜色值
                            // The value is discarded, but the call still makes a missing or
                            // non-numeric pen throw, which ends the whole load.
                            object.getDouble("pen");

                            // Text size is fixed at 24, and carriage returns become newlines.
                            // width is read as a string and parsed as an int, so a non-integer
                            // width throws.
                            JSONObject extraJsonObj = new JSONObject(object.getString("extra"));
                            String extraText = extraJsonObj.getString("text");
                            String extraWidth = extraJsonObj.getString("width");

                            StrokeRecord textStroke = new StrokeRecord(StrokeRecord.STROKE_TYPE_TEXT);
                            textStroke.setTextOffX(startX);
                            textStroke.setTextOffY(startY);
                            TextPaint pt = new TextPaint();
                            pt.setAntiAlias(true);
                            pt.setDither(true);
                            pt.setColor(paleteColor);
                            pt.setTextSize(24f);
                            textStroke.setTextPaint(pt);
                            extraText = extraText.replaceAll("\r", "\n");
                            textStroke.setText(extraText);
                            textStroke.setStrokeColor(paleteColor);
                            textStroke.setTextWidth(Integer.parseInt(extraWidth));
                            sketchData.strokeRecordList.add(textStroke);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        whiteBoardFragment.setLocData(sketchData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, so the save prompt guards it as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before leaving only when the board has changed since the last load or save
     * (isOperating) and holds at least one stroke; otherwise it leaves at once.
     */
    @Override
    public void onBackPressed() {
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
     * Either choice ends the activity. "Save" first issues the save with flag 0, then calls finish
     * without waiting for the server's reply.
     */
    private void showTipsViews(String prompt, final SketchData data, final Bitmap bitmap) {
        dialogFragment = TipsDialogFragment.getInstance(prompt, "不保存", "保存");
        dialogFragment.show(getSupportFragmentManager(), "Tips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {//不保存，直接退出
                dialogFragment.dismissAllowingStateLoss();
                finish();
            }

            @Override
            public void onClickOk() {//保存后退出
                dialogFragment.dismissAllowingStateLoss();
                analysisSketchData(data, bitmap, 0);
                finish();
            }
        });
    }

    @Override
    public void onPageUp() {//上一页
        if (curPage == 1) {
            whiteBoardFragment.setScrollUp(false);
            return;
        } else {
            whiteBoardFragment.setScrollUp(true);
        }

        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();//保存上一页的数据
        if (sketchData.isOperating) {//true表示在操作
            if (sketchData.strokeRecordList.size() > 0) {
                analysisSketchData(sketchData, whiteBoardFragment.getResultBitmap(), 0);
            }
        }
        curPage -= 1;
        name = "p_" + curPage + ".png";
        whiteBoardFragment.ClearAll();
        getPaletteBgInfo(path);//获取文件
    }

    @Override
    public void onPageNext() {//下一页
        if (curPage >= count) {
            whiteBoardFragment.setScrollNext(false);
            return;
        } else {
            whiteBoardFragment.setScrollNext(true);
        }

        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();//保存上一页的数据
        if (sketchData.isOperating) {//true表示在操作
            if (sketchData.strokeRecordList.size() > 0) {
                analysisSketchData(sketchData, whiteBoardFragment.getResultBitmap(), 0);
            }
        }
        curPage += 1;
        name = "p_" + curPage + ".png";
        whiteBoardFragment.ClearAll();
        getPaletteBgInfo(path);//获取文件
    }

    @Override
    public void onOpenFileListener() {
        SketchData sketchData = whiteBoardFragment.mSketchView.getSketchData();
        if (sketchData.isOperating) {//true表示在操作
            if (sketchData.strokeRecordList.size() > 0) {//如果有数据提示存盘
                showTipsViews2("请确认是否保存?", sketchData, whiteBoardFragment.getResultBitmap());
            } else {//如果没有数据，直接显示列表
                showFilePop();
            }
        } else {//没有数据，直接显示列表
            showFilePop();
        }
    }

    /**
     * Like showTipsViews, but the board stays open. "Don't save" opens the file list at once, and
     * "save" passes flag 1 so saveData opens the list only after the server confirms.
     */
    private void showTipsViews2(String prompt, final SketchData data, final Bitmap bitmap) {
        dialogFragment = TipsDialogFragment.getInstance(prompt, "不保存", "保存");
        dialogFragment.show(getSupportFragmentManager(), "Tips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {//不保存
                dialogFragment.dismissAllowingStateLoss();
                showFilePop();//显示打开文件窗口
            }

            @Override
            public void onClickOk() {//保存，成功后再显示文件窗口
                dialogFragment.dismissAllowingStateLoss();
                analysisSketchData(data, bitmap, 1);
            }
        });
    }

    /**
     * handleLogic wires the popup's views and sends its file query before the popup is shown, so
     * the list fills in when that reply arrives.
     */
    private void showFilePop() {
        View convertView = LayoutInflater.from(PersonalPaletteActivity.this).
                inflate(R.layout.pop_file, null);
        handleLogic(convertView);
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(convertView)
                .closeAct(true)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Rebuilds the visible list from fileList for one folder, and shows the back bar only below
     * the root, when the stack holds more than one id. The root id "0" is looked up as the text
     * "null", so root entries are those whose father_id reads "null". Rows stored with no
     * father_id get "" and match no folder.
     */
    private void showListView(PopFilesAdapter filesAdapter, String father_id) {
        myFileLits.clear();
        if (father_ids.size() > 1) {
            folderBar.setVisibility(View.VISIBLE);
        } else {
            folderBar.setVisibility(View.GONE);
        }
        if (father_id.equals("0")) {
            father_id = "null";
        }
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getFather_id().equals(father_id)) {
                myFileLits.add(fileList.get(i));
            }
        }
        filesAdapter.notifyDataSetChanged();
    }

    /**
     * Sets up the file list popup. The new button switches to a fresh plain whiteboard, a folder
     * click pushes onto father_ids, and a file click reopens the board through initFile. The query
     * lists every files row of this meeting with file_type '00', left-joined to one documents row
     * per file so each item carries a stored document id.
     */
    private void handleLogic(View convertView) {
        RecyclerView recyclerView = convertView.findViewById(R.id.rc_view);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        folderBar = convertView.findViewById(R.id.folder_bar);
        folderBack = convertView.findViewById(R.id.folder_back);
        folderName = convertView.findViewById(R.id.folder_name);
        Button addFile = convertView.findViewById(R.id.btn_add_file);
        addFile.setText("新建");
        addFile.setOnClickListener(v -> {
            getSupportActionBar().setTitle("电子白板");
            whiteBoardFragment.ClearAll();
            // initFileName answers asynchronously, so the numbered name is set while the blank
            // board is already loading.
            initFileName();
            initEmptyFile();
            popWindow.dissmiss();
        });
        PopFilesAdapter filesAdapter =
                new PopFilesAdapter(R.layout.lv_file_item, fileList);
        folderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the current folder and shows its parent. The bar holding this button is
                // visible only when the stack holds more than the root, so at least one id remains
                // after the removal.
                father_ids.remove(father_ids.size() - 1);
                showListView(filesAdapter, father_ids.get(father_ids.size() - 1));
            }
        });
        recyclerView.setAdapter(filesAdapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(
                this, LinearLayoutManager.HORIZONTAL));
        filesAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                FileItem item = myFileLits.get(position);
                // File ext "catalog" marks a folder. Anything else is opened: path, file_id, name
                // and doc_id are taken from the item before initFile uses them, and getSaveData
                // later replaces doc_id with the id found for the page.
                if (item.getFile_ext().equals("catalog")) {//文件夹
                    father_ids.add(item.getId());
                    folderName.setText(item.getFile_name());
                    showListView(filesAdapter, item.getId());
                } else {//文件
                    PersonalPaletteActivity.this.path = item.getFile_path();
                    file_id = item.getId();
                    name = item.getFile_name();
                    doc_id = item.getDocument_id();
                    popWindow.dissmiss();
                    // Width and height are copied only for PPT files, the only type whose page
                    // size does not come from the image itself.
                    if (path.endsWith(".ppt") || path.endsWith(".pptx")) {
                        fileWidth = item.getWidth();
                        fileHeight = item.getHeight();
                    }
                    whiteBoardFragment.ClearAll();
                    initFile(PersonalPaletteActivity.this.path, item.getFile_name());
                }
            }
        });
        String ql = "select a.*,b.id as document_id " +
                "from files a left outer join " +
                "(select * from documents where meeting_id='" + Config.meetingId
                + "' group by file_id) b on a.id=b.file_id" +
                " where a.meeting_id='" + Config.meetingId + "' and a.file_type='00'";
        HashMap<String, String> parameters = Config.getParameters();
        parameters.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            JSONObject object = new JSONObject(s);
                            // success is compared as text, so both a boolean true and the string
                            // "true" pass.
                            if (object.getString("success").equals("true")) {
                                fileList.clear();
                                JSONArray array = object.getJSONArray("rows");
                                for (int i = 0; i < array.length(); i++) {
                                    object = array.getJSONObject(i);
                                    // Video files are left out, since the board can show no page
                                    // image for them.
                                    if ((!object.getString("file_path").endsWith(".mp4")) && (!object.getString("file_path").endsWith(".flv"))) {
                                        FileItem fileItem = new FileItem();
                                        fileItem.setFile_name(object.getString("file_name"));
                                        // father_id is optional in a row; the "" default means
                                        // showListView places that row in no folder, the root
                                        // included.
                                        fileItem.setFather_id(object.has("father_id") ? object.getString("father_id") : "");
                                        fileItem.setFile_path(object.getString("file_path").toLowerCase());
                                        fileItem.setFile_ext(object.getString("file_ext").toLowerCase());
                                        fileItem.setId(object.getString("id"));
                                        fileItem.setDocument_id(object.getString("document_id"));
                                        fileItem.setWidth(object.optInt("width"));
                                        fileItem.setHeight(object.optInt("height"));
                                        fileList.add(fileItem);
                                    }
                                }
                                // setNewData makes the adapter show myFileLits. The folder stack
                                // restarts at the root "0" for each new popup, and showListView
                                // then fills myFileLits with the root entries.
                                filesAdapter.setNewData(myFileLits);
                                father_ids = new ArrayList<>();
                                father_ids.add("0");
                                showListView(filesAdapter, "0");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String s) {
                        LogUtils.e("saveDoc", s);
                    }
                }));
    }

    @Override
    public void onDrawPagePre() {
        // A page swipe drawn on the board is handled exactly like the page-up button.
        onPageUp();
    }

    @Override
    public void onDrawPageNext() {
        // A page swipe drawn on the board is handled exactly like the page-down button.
        onPageNext();
    }

    // 存图片到SD卡
    public static boolean saveImageToGallery(Context context, Bitmap bmp, String key) {
        // Writes bmp as a JPEG at quality 100 into Config.STOREPATH, using key as the file name,
        // and returns the result of compress. mkdir creates only the last directory level, so the
        // parent must already exist. An IOException is logged and returns false.
        File storDirectory = new File(Config.STOREPATH);//打开相应目录
        if (!storDirectory.exists()) storDirectory.mkdir();
        String sn = "" + key;
        File file = new File(storDirectory, sn);//打开相应文件
        boolean flag = false;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            flag = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            return flag;
        } catch (IOException e) {
            e.printStackTrace();
            XLog.log(e.getMessage());
            return false;
        }
    }

    /***
     * 将白板笔迹转换为json后保存
     */
    private void analysisSketchData(SketchData sketchData, Bitmap bitmap, int flag) {
        // Serializes each stroke into one JSON object, in list order. p1 is the press point, p2
        // the end point, pen the paint's stroke width as a string, color a signed 24-bit RGB
        // number as a string, and type the drawing type. Erasers and free strokes also carry "x|y"
        // point strings. Stroke types without a branch are skipped, a null sketchData gives an
        // empty array, and the array always goes on to saveData with flag.
        System.out.println("personalpalette,mfilename2=" + mFileName);
        JSONArray array = new JSONArray();
        if (sketchData != null) {
            for (int i = 0; i < sketchData.strokeRecordList.size(); i++) {
                StrokeRecord strokeRecord = sketchData.strokeRecordList.get(i);
                int type = strokeRecord.type;
                if (type == StrokeRecord.STROKE_TYPE_ARROW) {//箭头
                    int pointX_start = strokeRecord.downX;//开始结点X
                    int pointY_start = strokeRecord.downY;//开始结点Y
                    int pointX_stop = strokeRecord.preX;//结束结点X
                    int pointY_stop = strokeRecord.preY;//结束结点Y
                    float pen = strokeRecord.paint.getStrokeWidth();
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    // The alpha byte is dropped and the remaining 24 bits are read as signed.
                    // Opaque red 0xFFFF0000 gives 16711680, which is above 8388608 and becomes
                    // 16711680 - 16777216 = -65536. Opaque blue stays 255.
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    // The bound is strict, so exactly 8388608 (0x800000) stays positive.
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p2 = PaletteUtils.getPointJson(pointX_stop, pointY_stop);
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p2", p2);
                        json.put("p1", p1);
                        json.put("pen", "" + pen);
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.ARROW);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == StrokeRecord.STROKE_TYPE_LINE) {//直线
                    int pointX_start = strokeRecord.downX;//开始结点X
                    int pointY_start = strokeRecord.downY;//开始结点Y
                    int pointX_stop = strokeRecord.preX;//结束结点X
                    int pointY_stop = strokeRecord.preY;//结束结点Y
                    float pen = strokeRecord.paint.getStrokeWidth();
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p2 = PaletteUtils.getPointJson(pointX_stop, pointY_stop);
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p2", p2);
                        json.put("p1", p1);
                        json.put("pen", "" + pen);
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.LINE);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == StrokeRecord.STROKE_TYPE_ERASER) {//橡皮擦
                    int pointX_start = strokeRecord.downX;//开始结点X
                    int pointY_start = strokeRecord.downY;//开始结点Y
                    int pointX_stop = strokeRecord.preX;//结束结点X
                    int pointY_stop = strokeRecord.preY;//结束结点Y
                    float pen = strokeRecord.paint.getStrokeWidth();
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }

                    // Eraser points come from strokeRecord.erasers, while free strokes below use
                    // strokeRecord.points. Only each point's end coordinates are written, and the
                    // load side sets start and end to that same value.
                    List<PointEntity> eraserHandle = strokeRecord.erasers;
                    JSONArray erasers = new JSONArray();
                    for (PointEntity pointEntity : eraserHandle) {
                        String point = pointEntity.getEndX() + "|" + pointEntity.getEndY();//点集合
                        erasers.put(point);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p2 = PaletteUtils.getPointJson(pointX_stop, pointY_stop);
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p2", p2);
                        json.put("p1", p1);
                        json.put("pen", "" + pen);
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.ERASER);
                        json.put("points", erasers);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == StrokeRecord.STROKE_TYPE_RECTANGLE) {//矩形
                    int pointX_start = strokeRecord.downX;//开始结点X
                    int pointY_start = strokeRecord.downY;//开始结点Y
                    int pointX_stop = strokeRecord.preX;//结束结点X
                    int pointY_stop = strokeRecord.preY;//结束结点Y
                    float pen = strokeRecord.paint.getStrokeWidth();
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p2 = PaletteUtils.getPointJson(pointX_stop, pointY_stop);
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p2", p2);
                        json.put("p1", p1);
                        json.put("pen", "" + pen);
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.RECTANGLE);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == StrokeRecord.STROKE_TYPE_PANE_CLEAR) {// 矩形擦除
                    int pointX_start = strokeRecord.downX;//开始结点X
                    int pointY_start = strokeRecord.downY;//开始结点Y
                    int pointX_stop = strokeRecord.preX;//结束结点X
                    int pointY_stop = strokeRecord.preY;//结束结点Y
                    float pen = strokeRecord.paint.getStrokeWidth();
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p2 = PaletteUtils.getPointJson(pointX_stop, pointY_stop);
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p2", p2);
                        json.put("p1", p1);
                        json.put("pen", "" + pen);
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.PANE_CLEAR);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == StrokeRecord.STROKE_TYPE_DRAW) {//荧光笔/曲线

                    int pointX_start = strokeRecord.downX;//开始结点X
                    int pointY_start = strokeRecord.downY;//开始结点Y
                    int pointX_stop = strokeRecord.preX;//结束结点X
                    int pointY_stop = strokeRecord.preY;//结束结点Y
                    float pen = strokeRecord.paint.getStrokeWidth();
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }

                    List<PointEntity> points = strokeRecord.points;
                    JSONArray pointArray = new JSONArray();
                    for (PointEntity pointEntity : points) {
                        String pointStr = pointEntity.getEndX() + "|" + pointEntity.getEndY();//点集合
                        pointArray.put(pointStr);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p2 = PaletteUtils.getPointJson(pointX_stop, pointY_stop);
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p2", p2);
                        json.put("p1", p1);
                        json.put("pen", "" + pen);
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.FREE_LINE);
                        json.put("points", pointArray);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == StrokeRecord.STROKE_TYPE_CIRCLE) {//圆
                    int pointX_start = strokeRecord.downX;//开始结点X
                    int pointY_start = strokeRecord.downY;//开始结点Y
                    int pointX_stop = strokeRecord.preX;//结束结点X
                    int pointY_stop = strokeRecord.preY;//结束结点Y
                    float pen = strokeRecord.paint.getStrokeWidth();
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p2 = PaletteUtils.getPointJson(pointX_stop, pointY_stop);
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p2", p2);
                        json.put("p1", p1);
                        json.put("pen", "" + pen);
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.CIRCLE);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == StrokeRecord.STROKE_TYPE_TEXT) {//文本框

                    // Text is placed by its offset, not by a down and pre pair, so only p1 is
                    // written.
                    int pointX_start = strokeRecord.textOffX;//开始结点X
                    int pointY_start = strokeRecord.textOffY;//开始结点Y
                    // 替换掉text中的&字符
                    String text = strokeRecord.text.replace("&", "%26");
                    TextPaint textPaint = strokeRecord.textPaint;
                    int strokeColor = strokeRecord.strokeColor;//颜色
                    int R = (strokeColor & 0xff0000) >> 16;
                    int G = (strokeColor & 0x00ff00) >> 8;
                    int B = (strokeColor & 0x0000ff);
                    int rgb = R * 256 * 256 + G * 256 + B;
                    if (rgb > (1 << 23)) {//转换为负数的范围
                        rgb = rgb - (1 << 24);
                    }

                    try {
                        JSONObject json = new JSONObject();
                        JSONObject p1 = PaletteUtils.getPointJson(pointX_start, pointY_start);
                        json.put("p1", p1);
                        json.put("pen", 3);//设置默认值3
                        json.put("color", rgb + "");
                        json.put("type", DawingTypes.TEXT);
                        JSONObject textJson = new JSONObject();
                        textJson.put("x", pointX_start + "");
                        textJson.put("y", pointY_start + "");
                        // The name is "tf" plus the current date without the time, so text boxes
                        // saved on the same day get the same name.
                        textJson.put("name", "tf" + getNowTime());
                        textJson.put("color", rgb + "");
                        textJson.put("text", text + "");
                        // Width is written as a number; drawPalettePath reads it back with
                        // getString and parseInt.
                        textJson.put("width", strokeRecord.textWidth);
                        LogUtils.e("extra", "extra==" + textJson.toString());
                        json.put("extra", textJson);
                        array.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        saveData(array, bitmap, flag);
    }

    /**
     * Opens a centered popup with the given text that an outside touch does not close, and stores
     * it in popWindow, replacing any popup held there. saveData's callbacks close whatever
     * popWindow refers to when they run.
     */
    private void showPop(String prompt) {
        View view = LayoutInflater.from(this).inflate(R.layout.pop_schedule, null);
        handleLogic(view, prompt);
        popWindow = new CustomPopWindow.PopupWindowBuilder(this).setView(view)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .enableOutsideTouchableDissmiss(false)
                .setBgDarkAlpha(5.0f)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void handleLogic(View view, String prompt) {
        TextView tvText = view.findViewById(R.id.tv_text);
        tvText.setText(prompt);
    }

    /**
     * Sends one page. The base64 snapshot goes as rawImage with end_filter "on_upload_image", and
     * under raw goes a JSON record with the file, meeting, seat, display name, file_url, curPage,
     * document name, date, stroke array, image size and doc_id. All values are read from the
     * fields at call time, so a caller that moves to another page must call this first. A null
     * bitmap stops before the popup appears.
     */
    private void saveData(final JSONArray array, Bitmap bitmap, final int flag) {
        if (bitmap == null) {
            Toast.makeText(PersonalPaletteActivity.this, "bitmap不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        showPop("正在保存...");
        try {
            // A missing meeting or client key throws a JSONException, which closes the popup and
            // sends nothing.
            String meetingID = Config.meetingInfo.getString("id");
            String nickName = Config.clientInfo.getString("display_name");
            String meetingName = Config.meetingInfo.getString("name");
            String clientId = Config.clientInfo.getString("tid");

            String base64Str = PaletteUtils.bitmapToBase64(bitmap);
            Map<String, String> fileparam = new HashMap<String, String>();
            fileparam.put("end_filter", "on_upload_image");
            fileparam.put("rawImage", base64Str);
            JSONObject json = new JSONObject();
            json.put("file_id", file_id);
            json.put("meeting_id", meetingID);
            json.put("meeting_name", meetingName);
            json.put("uid", clientId);
            json.put("uname", nickName);
            json.put("file_url", path);
            json.put("page", curPage);
            json.put("doc_name", mFileName);
            json.put("modified", getNowTime());
            json.put("doc_content", array.toString());
            json.put("width", "" + bitmap.getWidth());
            json.put("height", "" + bitmap.getHeight());
            json.put("doc_id", doc_id);

            fileparam.put("raw", json.toString());
            new JSONObject(fileparam);
            RequestManager.getInstance().mServiceStore.saveDoc(fileparam)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String s) {
                            LogUtils.e("saveDoc success", s);
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    boolean isSuccess = jsonObject.getBoolean("success");
                                    // Clearing isOperating on success keeps the back and open-file
                                    // prompts quiet until the board changes again. flag 1 then
                                    // opens the file list.
                                    if (isSuccess) {
                                        ToastUtil.showSingletonShort("保存成功！");
                                        popWindow.dissmiss();
                                        SketchData sketchData2 = whiteBoardFragment.mSketchView.getSketchData();
                                        sketchData2.isOperating = false;//true表示在操作
                                        if (flag == 1) {//弹出文件窗口
                                            showFilePop();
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
                        public void onError(String s) {
                            ToastUtil.showSingletonShort(s);
                            popWindow.dissmiss();
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
            popWindow.dissmiss();
        }
    }


    /**
     * The current time in milliseconds since the epoch, as text.
     */
    private String getID() {
        Date date = new Date();
        return date.getTime() + "";
    }

    /**
     * Only the date part is formatted, so every save on one day gets the same "modified" value.
     */
    private String getNowTime() {//获取格式化后的当前日期
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
        return sdf.format(date);
    }

    // 绘制箭头，箭头大小随线段长度变化
    private void drawArrow(float sx, float sy, float ex, float ey, Path path) {
        // Extends a path that already starts at (sx,sy) into a closed arrow outline. The outline
        // runs to a point halfway between the head's right base corner and the base midpoint, then
        // to that corner, the tip, the left corner, the point halfway on the left side, and back
        // to the start. This gives a tapering shaft with a triangular head, meant to be filled.
        double dx = ex - sx;
        double dy = ey - sy;
        double lineLen = Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0));
        double arrowLen = 25.0; // 箭头的长度
        double arrowAngle; // 箭头角度(度)
        // Head size depends on the line length. Under 250 it is a fixed 12.5 long at 25 degrees.
        // From 250 to 500 it grows with the length: 300 gives 25*300/750 = 10 long at 300*50/750 =
        // 20 degrees. From 500 on it is 25 long at 30 degrees.
        if (lineLen < 250.0) {
            arrowAngle = 25.0;
            arrowLen = 12.5;
        } else if (lineLen < 500.0) {
            arrowLen = 25.0 * lineLen / 750.0;
            arrowAngle = lineLen * 50.0 / 750.0;
        } else {
            arrowAngle = 30.0;
        }
        // The line direction in degrees. Each head corner lies arrowLen back from the tip, turned
        // by plus or minus arrowAngle from that direction.
        double lineAngle = Math.atan2(dy, dx) / Math.PI * 180.0;
        double rad1 = (lineAngle + arrowAngle) * (Math.PI / 180.0);
        float x3 = (float) (ex - Math.cos(rad1) * arrowLen); // (x3,y3)是第一端点
        float y3 = (float) (ey - Math.sin(rad1) * arrowLen);
        double rad2 = (lineAngle - arrowAngle) * (Math.PI / 180.0);
        float x4 = (float) (ex - Math.cos(rad2) * arrowLen); // (x4,y4)是第二端点
        float y4 = (float) (ey - arrowLen * Math.sin(rad2));

        // Example for (0,0) to (600,0): the corners are (578.35,-12.5) and (578.35,12.5), the base
        // midpoint is (578.35,0), and the shaft joins the head at (578.35,6.25) and
        // (578.35,-6.25).
        float x41 = (x4 + x3) / 2.0f;
        float y41 = (y4 + y3) / 2.0f;
        path.lineTo((x4 + x41) / 2.0f, (y4 + y41) / 2.0f);
        path.lineTo(x4, y4);
        path.lineTo(ex, ey);
        path.lineTo(x3, y3);
        path.lineTo((x41 + x3) / 2.0f, (y41 + y3) / 2.0f);
        path.close();
    }

    /**
     * Counts this seat's documents in the meeting whose doc_name contains the new-document name.
     * With n such documents, mFileName becomes that name followed by n; with none, it stays the
     * plain name. Because the reply is asynchronous, mFileName keeps its old value until it
     * arrives.
     */
    private void initFileName() {//初始化文件名
        try {
            String meetingID = Config.meetingInfo.getString("id");
            String sql = "select * from documents where doc_name like '%新建文档%' and uid='" + seat_no +
                    "' and meeting_id='" + meetingID + "'";

            Map<String, String> parameters = Config.getParameters();
            parameters.put("type", "hql");
            parameters.put("ql", sql);
            RequestManager.getInstance().mServiceStore.do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String s) {
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    JSONObject object = new JSONObject(s);
                                    String isSuccess = object.getString("success");
                                    if (isSuccess.equals("true")) {
                                        JSONArray jsonArray = object.getJSONArray("rows");
                                        if (jsonArray.length() > 0) {
                                            // For example, two existing matches give the name with
                                            // a 2 appended, the next new board after those two.
                                            mFileName = "新建文档" + jsonArray.length();
                                        } else {
                                            mFileName = "新建文档";
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String s) {
                            Log.e("doQuery onError", s);
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化主题相关
     */
    private void initTheme() {
        // Picks the red theme when meetingInfo has a flatTheme containing "red", and the blue
        // theme otherwise, including when meetingInfo is null. It must run before setContentView
        // for the theme to reach the inflated views.
        try {
            if (Config.meetingInfo == null) {
                theme = 1;//默认蓝色
            } else {
                String flatTheme = "";
                if (Config.meetingInfo.has("flatTheme")) {
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                }
                if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {//红色
                    theme = 0;
                } else {
                    theme = 1;
                }
            }
            if (theme == 0) {//red
                setTheme(R.style.redTheme);
            } else {//blue
                setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Runs a full-screen whiteboard screen whose drawing background is either a blank board image from
 * the web server or a document checked through the server's png_check call. onCreate builds the
 * toolbar, adds the whiteboard fragment, reads the intent extras into the curent fields and then
 * calls initFile, which picks the background from those fields. The fragment's page up and page
 * next callbacks move curentPage between 1 and countPage and tell the fragment whether that scroll
 * may happen. countPage starts at 1 and is replaced by the server's "count" when png_check reports
 * success.
 */
package lorderia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.yinghe.whiteboardlib.fragment.WhiteBoardFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;

public class EditDocument extends BaseActivity
        implements WhiteBoardFragment.SendBtnCallback
        , WhiteBoardFragment.OnPageSelectListener,
        WhiteBoardFragment.OpenFileListener,
        WhiteBoardFragment.OnDrawPageListener {

    /**
     * Read from the "personal" extra; initFile loads a background only when this is true.
     */
    private boolean personal = false;
    private WhiteBoardFragment whiteBoardFragment;
    private Toolbar toolbar;
    private FrameLayout layout_page;
    private TextView toolbarCurrentPage, toolbarCountPage;
    private TextView toolbarTitle;
    /**
     * Filled from intent extras in onCreate; a curentFileId of "0" selects the blank background
     * instead of a document.
     */
    private String curentFileId, curentFileName, curentFilePath,curentDocumentId;

    /**
     * One-based page cursor and page total; because countPage starts at 1, both scroll directions
     * are refused until a successful png_check stores a larger count.
     */
    int curentPage = 1, countPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_personal_palette);
        initActionBar();//创建标题
        whiteBoardFragment = WhiteBoardFragment.newInstance(true, true);
        whiteBoardFragment.setOnPageSelectListener(this);
        // commitAllowingStateLoss lets the add go through even if the activity state was already
        // saved, at the cost of that state not covering this transaction.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_content, whiteBoardFragment, "wbf")
                .commitAllowingStateLoss();//加载白板
        Intent intent = getIntent();
        // Defaults to false when the extra is absent, in which case no background is loaded.
        personal = intent.getBooleanExtra("personal", false);//判断是晚画板
        curentDocumentId = intent.getStringExtra("document_id");
        curentFileId = intent.getStringExtra("file_id");
        curentFileName = intent.getStringExtra("file_name");
        curentFilePath = intent.getStringExtra("file_path");
        LogUtils.e("EditDocument_getStringExtra_personal","" + personal);
        LogUtils.e("EditDocument_getStringExtra_curentFileId",curentFileId);
        LogUtils.e("EditDocument_getStringExtra_curentFileName",curentFileName);
        LogUtils.e("EditDocument_getStringExtra_curentFilePath",curentFilePath);
        LogUtils.e("EditDocument_getStringExtra_curentDocumentId",curentDocumentId);
        // Must run after the extras are read, since it branches on personal, curentFileId and
        // curentFilePath.
        initFile();
    }

    @Override
    public void onSendBtnClick(File file) {

    }

    @Override
    public void onOpenFileListener() {

    }

    @Override
    public void onPageUp() {
        LogUtils.e("EditDocument_onPageNext_curPage", "" + curentPage);
        LogUtils.e("EditDocument_onPageNext_countPage", "" + countPage);
        // At page 1 the fragment is told not to scroll and the counter stays put; from page 3
        // scrolling is allowed and curentPage becomes 2.
        if (curentPage <= 1) {//页面已经是第一页
            whiteBoardFragment.setScrollUp(false);
        } else {
            whiteBoardFragment.setScrollUp(true);
            curentPage--;
        }
    }

    @Override
    public void onPageNext() {
        LogUtils.e("EditDocument_onPageNext_curPage", "" + curentPage);
        LogUtils.e("EditDocument_onPageNext_countPage", "" + countPage);
        // With countPage 4, page 4 refuses the scroll and keeps the counter; from page 2 scrolling
        // is allowed and curentPage becomes 3.
        if (curentPage >= countPage) {//页面已经是最后一页
            whiteBoardFragment.setScrollNext(false);
        } else {
            whiteBoardFragment.setScrollNext(true);
            curentPage++;
        }

    }

    @Override
    public void onDrawPagePre() {

    }

    @Override
    public void onDrawPageNext() {

    }

    private void initFile() {
        Helper.showDialog(EditDocument.this);
        Helper.dismisDialog();
        if (personal) {
            // When personal is true the file_id extra has to be present, because equals is called
            // on curentFileId directly.
            if (curentFileId.equals("0")) {//fileid是0是空白背景
                setBackgroundEmpty();//设置空背景
            } else {//fileid有值是文档
                setBackgroundByFilePath(curentFilePath);
            }
        }
    }

    private void searchFileInfo() {
        int meetingID = Config.meetingId;

    }

    private void setBackgroundEmpty(){//设置画板
        // The application context ties the request to the app rather than this activity, and with
        // no view target the bitmap is used only inside the listener.
        Glide
                .with(getApplicationContext())
                .asBitmap()
                .load(Config.WEB_URL+"/public/images/android/bord_empty.jpg")
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide; the board simply keeps
                        // no background.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The canvas is sized to the bitmap's width and height before the bitmap
                        // is drawn as its background.
                        whiteBoardFragment.setPngFile(resource.getWidth(),resource.getHeight());
                        whiteBoardFragment.mSketchView.setBackgroundByBitmap(resource);
                        return false;
                    }
                })
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    private void setBackgroundByFilePath(String filePath){
        LogUtils.e("EditDocument_setBackgroundByFilePath_filePath",filePath);
        Map<String, String> requestData = Config.getParameters();
        requestData.put("pdf", filePath);
        // The request runs on the io scheduler and its result comes back on the main thread, so
        // the callback can update fields and show toasts.
        RequestManager.getInstance().mServiceStore.png_check(requestData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("getPaletteBgInfo", result);
                        // An empty response is ignored and leaves countPage unchanged.
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject re = new JSONObject(result);
                                boolean success = re.getBoolean("success");
                                if (success) {
                                    String path = re.getString("path");
                                    // The count is stored whenever success is true, even if path
                                    // turns out empty; a missing "count" or "path" key throws
                                    // JSONException, which is only printed.
                                    countPage = re.getInt("count");
                                    if (!TextUtils.isEmpty(path) && countPage > 0) {
                                    }
                                } else {
                                    ToastUtil.showSingletonShort("该资料不支持平板模式11");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Errors are only logged, so the page total stays at its last value.
                        LogUtils.e("getPaletteBgInfo", error);
                    }
                }));
    }

    private void initActionBar() {
        toolbar = findViewById(R.id.toolbar);
        try {
            String colorStr = "";
            // flatTheme is optional; only a value containing "red" recolors the toolbar to tomato,
            // and any other value keeps the layout's color.
            if (Config.meetingInfo.has("flatTheme")) {
                colorStr = Config.meetingInfo.getString("flatTheme");
            }
            if (StringUtils.isNotEmpty(colorStr)) {
                if (colorStr.contains("red")) {
                    toolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The toolbar has to be installed as the action bar before getSupportActionBar is called,
        // or that call returns null.
        setSupportActionBar(toolbar);
        //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        layout_page = toolbar.findViewById(R.id.layout_page);
        toolbarTitle = findViewById(R.id.tv_title2);
        toolbarTitle.setVisibility(View.VISIBLE);
        layout_page.setVisibility(View.VISIBLE);
        // The page number views are found inside the toolbar's layout_page group, which is made
        // visible just above.
        toolbarCurrentPage = toolbar.findViewById(R.id.tv_num);
        toolbarCountPage = toolbar.findViewById(R.id.tv_count);
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //android.R.id.home 为 应用程序左上角返回键id
        if (id == android.R.id.home) {
            // The toolbar's home button is the way out of this screen, because onBackPressed does
            // nothing.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so the system back button leaves the activity open.
     */
    @Override
    public void onBackPressed() {
    }
}

/*
 * Shows a one-item-per-page, horizontally paged list of external video sources, plays the current
 * page's stream, and lets a device with dev_type "01" broadcast a source over MQTT. On start it
 * queries the `videos` table, keeps rows with status "0", and restores share flags from
 * `Config.videoBean`. Each bound item gets a `MyCallBack`; when its surface is created, it stops
 * the shared `decoder` and `frameGetThread` and starts new ones for that item's IP. Frames then
 * arrive through `onFrameGot`. The share buttons and `onBackPressed` keep `Config.videoBean`,
 * `Config.external` and the rows' screen flags in step.
 */
package svs.meeting.activity.external2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;

/**
 * 外部视频
 */
public class VideoExternalVideoListActivity extends BaseActivity implements IFrameGet, PagingScrollHelper.onPageChangeListener {
    private RecyclerView rvData;
    /**
     * Rows exactly as the query returned them; `setData` reads them to rebuild `rowsBeanList2`.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList;
    /**
     * Filtered rows backing the adapter; the share buttons change their `screen` and `screenAll`
     * flags in place, and `convert` reads those flags on each bind.
     */
    private List<ExternalViedeoBean.RowsBean> rowsBeanList2 = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;
    private ImageView ivExit;
    /**
     * Size in pixels given to every item's `SurfaceView` and to the decoder; set in `setData`
     * before the adapter is built.
     */
    private int tw;
    private int th;
    /**
     * Read once in `onCreate`; "01" enables the share buttons and the share-stop logic in
     * `onBackPressed`.
     */
    private String dev_type;
    /**
     * Meeting-wide share mode; in `onBackPressed`, "01" selects the broadcast-stop path and any
     * other value selects the throw-screen STOP path.
     */
    private String shareMode;
    private VideoExternalVideoAdapter adapter;

    /**
     * Reads the meeting and client settings before `init` starts the query. If a key is missing,
     * the exception is only printed and the fields that had not been read stay null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.translucent(this, 0);
        setContentView(R.layout.activity_video_external_video_list);
        screenHeight = DisplayHelper.getScreenHeight(this);//获取屏幕高度
        screenWidth = DisplayHelper.getScreenWidth(this);
        try {
            shareMode = Config.meetingInfo.getString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        init();
    }

    /**
     * Runs on the main thread after the video query succeeds, then builds the paging list and
     * adapter from the filtered rows.
     */
    private void setData() {
        // Cleared first so a repeated call does not append the same rows twice.
        rowsBeanList2.clear();
        for (int i = 0; i < rowsBeanList.size(); i++) {
            if (rowsBeanList.get(i).getStatus().equals("0")) {
                rowsBeanList2.add(rowsBeanList.get(i));
            }
        }
        // Restores which source is being shared, so reopening the screen shows the right button
        // labels; only the first row with the same `matrix_id` is updated.
        if (Config.videoBean != null) {
            for (int i = 0; i < rowsBeanList2.size(); i++) {
                if (rowsBeanList2.get(i).getMatrix_id().equals(Config.videoBean.getMatrix_id())) {
                    rowsBeanList2.get(i).setScreenAll(Config.videoBean.isScreenAll());
                    rowsBeanList2.get(i).setScreen(Config.videoBean.isScreen());
                    break;
                }
            }
        }
        // With no status "0" rows, no layout manager or adapter is set, so the list stays empty.
        if (rowsBeanList2.size() > 0) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rvData.getLayoutParams();//获取RecyclerView的布局参数
            // Both the width and the height use the left margin on each side. Example: a 1920×1080
            // screen, a 20 px margin and an 80 px exit icon give w = 1880 and tempHeight = 1080 −
            // 80 − 40 = 960. th becomes min(960, 1880) = 960, and tw becomes 1880.
            int w = (screenWidth - 2 * lp.leftMargin) / 1;
            int tempHeight = (screenHeight - ivExit.getHeight() - 2 * lp.leftMargin) / 1;
            th = tempHeight > w / 1 ? w / 1 : tempHeight;
            tw = w;
            // One row, scrolling horizontally; with `PagingScrollHelper` this shows one source per
            // page.
            rvData.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false));
            PagingScrollHelper scrollHelper = new PagingScrollHelper();
            scrollHelper.setUpRecycleView(rvData);
            scrollHelper.setOnPageChangeListener(this);
            rvData.setItemViewCacheSize(-1);
            adapter = new VideoExternalVideoAdapter(this, R.layout.activity_video_external_video, rowsBeanList2, tw, th, dev_type);
            rvData.setAdapter(adapter);
        }
    }

    /**
     * Meeting id read in `onCreate` and joined into the query string in `getBigScreen`.
     */
    private String meeting_id;

    /**
     * Queries this meeting's enabled devices of type "04" whose IP matches a device that has a
     * matrix id, and returns the second device's `matrix_id` as `matrix_id2`. On success it sends
     * an "04" broadcast with an empty payload.
     */
    private void getBigScreen(ExternalViedeoBean.RowsBean rowBean) {
        String ql = "select a.*,b.matrix_id as matrix_id2 from meeting_devices a join (select * from devices where matrix_id is not null) b on a.ip_addr=b.ip_addr where a.meeting_id='" + meeting_id + "' and a.dev_type='04' and a.enabled='01'";
        Map<String, String> parameters = Config.getParameters();
        parameters.put("ql", ql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String response) {
                        MettingDeviceBean mettingDeviceBean = new Gson().fromJson(response, MettingDeviceBean.class);
                        if (mettingDeviceBean.getSuccess()) {
                            List<MettingDeviceBean.RowsBean> datas = mettingDeviceBean.getRows();
                            String ids = "";
                            // `ids` stays empty only when the query returned no rows, and that
                            // case is what triggers `execSocketCmdA`.
                            for (int i = 0; i < datas.size(); i++) {
                                if (i > 0) {
                                    ids += "," + rowBean.getMatrix_id() + "," + datas.get(i).getMatrix_id();
                                } else {
                                    ids = rowBean.getMatrix_id() + "," + datas.get(i).getMatrix_id();
                                }
                            }
                            if (TextUtils.isEmpty(ids)) {
                                execSocketCmdA();
                            }
                            sendExternalVideo("", null, "04");
                        } else {
                            ToastUtil.showSingletonShort("异常");
                        }
                    }

                    @Override
                    public void onError(String errorResultMsg) {
                        ToastUtil.showSingletonShort("异常");
                        LogUtils.e("doQuery onError", errorResultMsg);
                    }
                }));
    }

    /**
     * Publishes a throw-screen START command for one source. It uses the same field layout as
     * `sendStopMessage`: display name, tid, message type, JSON body, time in milliseconds and
     * client IP, joined by the separator.
     */
    private void sendMessage(ExternalViedeoBean.RowsBean bean) {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "START");
            jsonObject.put("shareMode", "02");
            jsonObject.put("matrix_id", bean.getMatrix_id());
            jsonObject.put("matrix_ids", bean.getMatrix_id() + "");
            String data = jsonObject.toString();
            String tid = Config.clientInfo.getString("tid");
            instance.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_THROW_SCREEN + "\\~^" + data + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The exit icon only finishes the activity. Share-stop cleanup happens in `onBackPressed`, not
     * on this click.
     */
    private void init() {
        rvData = findViewById(R.id.rv_data);
        ivExit = findViewById(R.id.iv_exit);
        ivExit.setOnClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listSignResult();
    }

    /**
     * Loads the video sources with an HQL query; the result is delivered on the main thread so
     * `setData` can touch views.
     */
    private void listSignResult() {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("type", "hql");
  parameters.put("ql", "select * from videos where status='0'");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String response) {
                        // An empty response is ignored without a toast, leaving the list unbuilt.
                        if (!TextUtils.isEmpty(response)) {
                            ExternalViedeoBean externalViedeoBean = new Gson().fromJson(response, ExternalViedeoBean.class);
                            if (externalViedeoBean.getSuccess()) {
                                rowsBeanList = externalViedeoBean.getRows();
                                setData();
                            } else {
                                ToastUtil.showSingletonShort("异常");
                            }
                        }
                    }

                    @Override
                    public void onError(String errorResultMsg) {
                        ToastUtil.showSingletonShort("异常");
                    }
                }));
    }
    /**
     * Publishes a video broadcast over MQTT to `target`. `rowBean` becomes the JSON payload, or an
     * empty payload when null, which is what every stop path sends. `type` is "all" for every
     * terminal or "04" for the big screen.
     */
    private void sendExternalVideo(String target, ExternalViedeoBean.RowsBean rowBean, String type) {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            String json = "";
            if (rowBean != null) {
                json = new Gson().toJson(rowBean);
            }
            String tid = Config.clientInfo.getString("tid");
            // Fields are "me", tid, message type, payload, type and "parent", joined by the Java
            // literal "\\~^", so the separator on the wire is backslash, tilde, caret.
            instance.send("me" + "\\~^" + tid + "\\~^" + MsgType.MSG_BROADCAST_VIDEO + "\\~^" + json + "\\~^" + type + "\\~^parent", target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a dev_type "01" device that has started a share (`Config.external` non-empty) sends a
     * stop before leaving.
     */
    @Override
    public void onBackPressed() {
        if (dev_type.equals("01") && !TextUtils.isEmpty(Config.external)) {
            if (shareMode.equals("01")) {
                sendExternalVideo("", null, "all");
            } else {
                sendStopMessage();
                execSocketCmdA();
            }
            // Cleared so the next `setData` does not restore a share that has just been stopped.
            Config.videoBean = null;
            Config.external = "";
        }
        super.onBackPressed();
    }

    /**
     * Publishes a throw-screen STOP command in share mode "02"; it has the same field layout as
     * `sendMessage` but no matrix ids.
     */
    private void sendStopMessage() {
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "STOP");
            jsonObject.put("shareMode", "02");
            String data = jsonObject.toString();
            String tid = Config.clientInfo.getString("tid");
            instance.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_THROW_SCREEN + "\\~^" + data + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes each received frame to the current decoder. Frames are dropped while `decoder` is
     * null, before the first surface exists and during the switch in `surfaceCreated`.
     */
    @Override
    public void onFrameGot(byte[] frame, int readPtr, boolean isIFrame) {
        if (decoder != null) {
            decoder.onFrameGot(frame, readPtr, isIFrame);
        }
    }

    /**
     * Stops the current frame thread and starts a new one on `host`; the decoder is left as it is.
     */
    @Override
    public void reStart(String host) {
        if (frameGetThread != null) {
            frameGetThread.interrupt();
            frameGetThread.stopThread();
            frameGetThread = null;
        }
        frameGetThread = new FrameGetThread2(this);
        frameGetThread.setHost(host);
        frameGetThread.start();
    }

    /**
     * Stops decoding and frame fetching while the screen is not in front. When the surface is
     * created again, `MyCallBack.surfaceCreated` builds a new decoder and thread.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != decoder) {
            decoder.stop();
        }
        if (frameGetThread != null) {
            frameGetThread.interrupt();
            frameGetThread.stopThread();
            frameGetThread = null;
        }
    }

    /**
     * Same teardown as `onPause`; any exception during it is swallowed so destruction carries on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (null != decoder) {
                decoder.stop();
            }
            if (frameGetThread != null) {
                frameGetThread.interrupt();
                frameGetThread.stopThread();
                frameGetThread = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Binds each source to a page with a video surface, a name and, for dev_type "01", two share
     * toggle buttons. It chains surface callbacks so only the latest created surface drives the
     * shared decoder.
     */
    public class VideoExternalVideoAdapter extends BaseQuickAdapter<ExternalViedeoBean.RowsBean, BaseViewHolder> {
        private int tw;
        private int th;
        private int mCount;
        private Activity activity;
        private String dev_type;
        /**
         * Callback created for the most recently bound item; the next bind passes it on so it can
         * be detached.
         */
        private MyCallBack myCallBack;
        private MyCallBack tempCallback;
        /**
         * Surface of the most recently bound item, passed to the next callback together with
         * `tempCallback`.
         */
        private SurfaceView tempVideo;

        private VideoExternalVideoAdapter(Activity activity, int layoutResId, List<ExternalViedeoBean.RowsBean> data, int tw, int th, String dev_type) {
            super(layoutResId, data);
            this.tw = tw;
            this.th = th;
            this.activity = activity;
            this.dev_type = dev_type;
        }

        /**
         * Called for each bind, including recycled views, so labels, size and callbacks are all
         * reset here from the row's current flags.
         */
        @Override
        protected void convert(BaseViewHolder helper, final ExternalViedeoBean.RowsBean bean) {
            helper.addOnClickListener(R.id.btn_all);
            helper.addOnClickListener(R.id.btn_screen);
            final Button btn_all = helper.getView(R.id.btn_all);
            final Button btn_screen = helper.getView(R.id.btn_screen);
            // Only dev_type "01" sees the buttons. The labels follow the row's flags: "停止…" (stop)
            // when that share is active, "投屏…" (share) otherwise.
            if (dev_type.equals("01")) {
                btn_screen.setVisibility(View.VISIBLE);
                btn_all.setVisibility(View.VISIBLE);
                LogUtils.e("------------all-----"+helper.getPosition()+"--------"+bean.isScreenAll());
                LogUtils.e("------------Screen--"+helper.getPosition()+"--------"+bean.isScreen());
                if (bean.isScreen()) {
                    btn_screen.setText("停止投屏大屏");
                } else {
                    btn_screen.setText("投屏大屏终端");
                }
                if(bean.isScreenAll()){
                    btn_all.setText("停止投屏全部");
                }else {
                    btn_all.setText("投屏全部终端");
                }
            } else {
                btn_screen.setVisibility(View.GONE);
                btn_all.setVisibility(View.GONE);
            }
         // Sized to tw × th so the surface matches the size passed to `Decoder.getInstance`.
         SurfaceView ev_video = helper.getView(R.id.ev_video);
            ViewGroup.LayoutParams params = ev_video.getLayoutParams();
            params.height = th;
            params.width = tw;
            ev_video.setLayoutParams(params);
          // Saves the previous item's callback before `myCallBack` is replaced.
          tempCallback = myCallBack;

            // the previous item's callback is removed from its surface once this one is created
            myCallBack= new MyCallBack(tempVideo,tempCallback,bean.getIp_addr(),helper.getPosition());
            // A recycled view still carries the callback of the row it showed before, stored in
            // its tag. Removing it stops the old row's host from being started when this surface
            // is created.
            ev_video.getHolder().removeCallback((SurfaceHolder.Callback) ev_video.getTag());
            ev_video.getHolder().addCallback(myCallBack);
            ev_video.setTag(myCallBack);
            tempVideo = ev_video;
            // Toggles broadcasting this source to all terminals.
            btn_all.setOnClickListener(v -> {
                if(!bean.isScreenAll()){
                    sendExternalVideo("",bean, "all");
                    bean.setScreenAll(true);
                    btn_all.setText("停止全部投屏");
                    btn_screen.setText("投屏大屏终端");
                    Config.videoBean = bean;
                    Config.external = "1";
                    // Only this row keeps a share flag. The other rows show matching labels the
                    // next time they are bound.
                    for (int j = 0; j < rowsBeanList2.size(); j++) {
                        if(rowsBeanList2.get(j).getMatrix_id().equals(bean.getMatrix_id())){
                            rowsBeanList2.get(j).setScreen(false);
                            rowsBeanList2.get(j).setScreenAll(true);
                        }else {
                            rowsBeanList2.get(j).setScreen(false);
                            rowsBeanList2.get(j).setScreenAll(false);
                        }
                    }
                }else {
                    // Stopping sends "all" with an empty payload and clears every row's flags and
                    // the global share state.
                    sendExternalVideo("",null,"all");
                    bean.setScreenAll(false);
                    btn_all.setText("投屏全部终端");
                    btn_screen.setText("投屏大屏终端");
                    Config.videoBean = null;
                    Config.external = "";
                    for (int j = 0; j < rowsBeanList2.size(); j++) {
                        rowsBeanList2.get(j).setScreen(false);
                        rowsBeanList2.get(j).setScreenAll(false);
                    }
                }

            });
            // Toggles sharing this source to the big screen only.
            btn_screen.setOnClickListener(v -> {

                if(!bean.isScreen()){
                    // Sends the "all" stop first, so a running broadcast to every terminal ends
                    // before the big-screen share starts.
                    sendExternalVideo("",null,"all");
                    sendExternalVideo("",bean, "04");
                    bean.setScreen(true);
                    btn_all.setText("投屏全部终端");
                    btn_screen.setText("停止投屏大屏");
                    Config.videoBean = bean;
                    Config.external = "1";
                    for (int j = 0; j < rowsBeanList2.size(); j++) {
                        if(rowsBeanList2.get(j).getMatrix_id().equals(bean.getMatrix_id())){
                            rowsBeanList2.get(j).setScreen(true);
                            rowsBeanList2.get(j).setScreenAll(false);
                        }else {
                            rowsBeanList2.get(j).setScreen(false);
                            rowsBeanList2.get(j).setScreenAll(false);
                        }
                    }
                }else {
                    // Stops only the big-screen share, then clears every flag and the global share
                    // state.
                    sendExternalVideo("",null,"04");
                    bean.setScreen(false);
                    btn_all.setText("投屏全部终端");
                    btn_screen.setText("投屏大屏终端");
                    Config.videoBean = null;
                    Config.external = "";
                    for (int j = 0; j < rowsBeanList2.size(); j++) {
                        rowsBeanList2.get(j).setScreen(false);
                        rowsBeanList2.get(j).setScreenAll(false);
                    }
                }

            });
            helper.setText(R.id.tv_name, bean.getName());
        }

        private void setText() {

        }
    }

    /**
     * Page changes are only logged. Playback follows surface creation, not this event.
     */
    @Override
    public void onPageChange(int index) {
        LogUtils.e("----------------NO.pos:::" + index);
    }

    /**
     * One frame thread and one decoder are shared by all items, so at most one stream plays at a
     * time.
     */
    private FrameGetThread2 frameGetThread;
    private Decoder decoder;

    private void execSocketCmdA() { }

    /**
     * Starts the stream for one item when its surface is created. It also carries the previous
     * item's surface and callback so it can detach them.
     */
    private class MyCallBack implements SurfaceHolder.Callback {
        private String host;
        private SurfaceView video;
        private MyCallBack tempCallback;
        private int pos;
        private MyCallBack(SurfaceView video,MyCallBack tempCallback, String host, int pos) {
            this.host = host;
            this.pos = pos;
            this.video=video;
            this.tempCallback=tempCallback;
        }
        /**
         * Tears down the current decoder and thread, then starts new ones for this item's host.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (null != decoder) {
                    decoder.stop();
                }
                if (frameGetThread != null) {
                    frameGetThread.interrupt();
                    frameGetThread.stopThread();
                    frameGetThread = null;
                }
                // Detaches the previous item's callback so its surface cannot restart its own
                // stream later.
                if(tempCallback!=null&&video!=null){
                    video.getHolder().removeCallback(tempCallback);
                }
                LogUtils.e("---------------"+pos+"---------先销毁--------");
            } catch (Exception e) {
                LogUtils.e("------------------------exex--------"+e.getMessage());
            }finally {
                // Both fields are nulled even if teardown threw, so the new decoder and thread
                // below always replace them.
                frameGetThread = null;
                decoder = null;
            }
            LogUtils.e("---------------"+pos+"---------创建--------");
            // Decodes into this surface's holder at the tw × th size computed in `setData`.
            decoder = Decoder.getInstance(holder, tw, th);
            frameGetThread = new FrameGetThread2(VideoExternalVideoListActivity.this);
            frameGetThread.setHost(host);
            frameGetThread.start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {


        }

    }
}

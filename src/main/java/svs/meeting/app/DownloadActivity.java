/*
 * Measures download speed by fetching a test file from the meeting server into the cache
 * directory, then reports the results over MQTT. startAction sends a ranged Retrofit request on an
 * io thread, and writeCache streams the body into a memory-mapped file. While it writes,
 * writeCache updates the shared DownLoadInfo and posts progress and state changes to the main
 * thread, where onDownloadProgressed updates max, min and average speeds and the text on screen.
 * When a run ends in FINISH, onComplete compares the average with reach_rate and sends a final
 * reply; progress updates send interim replies. An MQTT assess stop message closes the screen, and
 * onDestroy sets PAUSE so the write loop stops.
 */
package svs.meeting.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import svs.meeting.activity.BaseActivity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.download.DownLoadInfo;
import svs.meeting.download.DownLoadState;
import svs.meeting.download.DownloadObserver;
import svs.meeting.download.HttpDownService;
import svs.meeting.download.VerificationUtils;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RxBus;
import svs.meeting.util.StringUtils;

/**
 * 网络测速
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener, DownloadObserver {

    ProgressBar progress_bar;
    private DownLoadInfo info;
    private TextView tv_parse, tv_speed, tv_pass;
    /**
     * Speeds are in MB/s. maxSpeed and minSpeed stay 0 until the first progress update, which
     * treats 0 as unset. reach_rate is the pass threshold.
     */
    private float maxSpeed, minSpeed, avgSpeed, reach_rate;
    /**
     * startTime and startLength are reset each time writeCache starts, so the average covers only
     * the current run; readTime is elapsed whole seconds.
     */
    private long startTime, readTime, startLength;
    private CompositeDisposable mCompositeDisposable;
    private ImageView ivBg;
    private Toolbar mToolbar;
    /**
     * Set only in onComplete after a FINISH, so interim replies before that send false.
     */
    private boolean is_pass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        ivBg = findViewById(R.id.iv_bg);
        setBackgroundImg();
        initActionBar();

        // Pass threshold in MB/s, 3.0 when the intent carries none.
        reach_rate = getIntent().getFloatExtra("reach_rate", 3.0f);
        progress_bar = findViewById(R.id.progress_bar);
        tv_parse = findViewById(R.id.tv_parse);
        tv_speed = findViewById(R.id.tv_speed);
        tv_pass = findViewById(R.id.tv_pass);
        info = new DownLoadInfo();
        info.setId(790282457l);
        info.setPackageName("clearOne");
        info.setAppName("测试文件");
        info.setVersionCode("6700");
        info.setUrl(Config.WEB_URL + "/download_test_files");
        // Saved under the app cache directory; writeCache creates the parent folders if they are
        // missing.
        info.setSavePath(getCacheDir().getAbsolutePath() + "/" + "clearOne.zip");


        initRxbus();

    }


    @Override
    public DownLoadInfo getDownLoadInfo() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume with the same info object, so the read length left by an
        // earlier run becomes the next request's range start; a run still going on goes on.
        if (info.getStateInte() != DownLoadState.DOWN.getState()) {
            startAction(info);
        }
    }
    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("网络测速");
        // A JSONException while reading the theme only skips the red toolbar; the action bar is
        // still installed below.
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
        // The up button is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void setBackgroundImg() {

        try {
            // The logo path comes from meetingInfo; on a JSONException no background image is
            // loaded.
            String logoUrl = Config.WEB_URL + "/" + Config.meetingInfo.getString("logo");
            Glide.with(this)
                    .load(logoUrl)
                    .into(ivBg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick( View v) {
        // The view tag must be a numeric String, and only 1 starts a run.
        int command = Integer.parseInt((String) v.getTag());
        if (command == 1) {
            startAction(info);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void startAction(DownLoadInfo info) {

        // Marks the run DOWN before the request, so onResume does not start a second run and the
        // write loop keeps going until something else changes the state.
        info.setStateInte(DownLoadState.DOWN.getState());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(info.getConnectonTime(), TimeUnit.SECONDS);



            // urlSubBase gives the Retrofit base URL; removing that base from the full URL leaves
            // the relative path passed to download.
            String baseUrl = VerificationUtils.urlSubBase(info.getUrl());
        HttpDownService service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build()).build().create(HttpDownService.class);
        String relate = info.getUrl().replace(baseUrl,"");

        // The Range header asks for bytes from the current read length onward, e.g. bytes=0- on a
        // fresh run or bytes=5242880- after 5 MB.
        service.download("bytes=" + info.getReadLength() + "-", relate)
                .subscribeOn(Schedulers.io())//请求数据的事件发生在io线程
                .unsubscribeOn(Schedulers.io())//打断线程，防止后台继续下载
                .map(new Function<ResponseBody, DownLoadInfo>() {
                    @Override
                    public DownLoadInfo apply(ResponseBody responseBody) throws Exception {
                        // Write errors become states instead of errors, so the stream emits info
                        // and onComplete runs. An InterruptedIOException leaves the state as it
                        // was, a SocketException becomes PAUSE and any other exception becomes
                        // ERROR.
                        try {
                            writeCache(responseBody, new File(info.getSavePath()), info);
                        } catch (InterruptedIOException e) {

                        } catch (final SocketException e) {

                            System.out.println("SocketException: " + e.getMessage());
                            info.setStateInte(DownLoadState.PAUSE.getState());
                            notifyDownloadStateChanged(info);

                        } catch (Exception e) {

                            e.printStackTrace();
                            info.setStateInte(DownLoadState.ERROR.getState());
                            notifyDownloadStateChanged(info);

                        }
                        return info;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())//回调处理函数所处的线程
                .subscribe(new Observer<DownLoadInfo>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DownLoadInfo info) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Only a finished run is graded; a paused or failed run completes with no
                        // verdict and no final reply.
                        if (info.getStateInte() == DownLoadState.FINISH.getState()) {
                            tv_pass.setVisibility(View.VISIBLE);
                            // avgSpeed is this run's average in MB/s from onDownloadProgressed.
                            if (avgSpeed >= reach_rate) {
                                is_pass = true;
                                tv_pass.setText("达标");
                                tv_pass.setTextColor(getResources().getColor(R.color.green));
                            } else {
                                is_pass = false;
                                tv_pass.setText("不达标");
                                tv_pass.setTextColor(getResources().getColor(R.color.yellow));
                            }
                            netAccessReply(true);
                        }
                    }

                });
    }

    /**
     * 暂停下载
     */
    public void pause(DownLoadInfo info) {
        if (info == null) {
            return;
        }
        // Setting PAUSE makes writeCache leave its loop after the current chunk.
        info.setStateInte(DownLoadState.PAUSE.getState());
        notifyDownloadStateChanged(info);
    }

    /**
     * 文件写入
     *
     * @param body
     * @param file
     * @throws Exception
     */
    public void writeCache(ResponseBody body, File file, DownLoadInfo info) throws Exception {
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        long allLength;
        // The total comes from the first response and is stored in countLength. On a resumed run
        // the body holds only the remainder, so the stored total is used instead.
        if (info.getCountLength() == 0) {
            allLength = body.contentLength();
        } else {
            allLength = info.getCountLength();
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd");
        // The file is set to its full length only on a fresh run; a resumed run keeps the bytes
        // already written.
        if (info.getReadLength() == 0) {
            randomAccessFile.setLength(allLength);
        }
        randomAccessFile.seek(info.getReadLength());

        FileChannel channelOut = randomAccessFile.getChannel();
        System.out.println(channelOut.size());
        // Maps the region from the read offset to the end, so puts land after the saved bytes;
        // writes go through this mapping, not through the seek position.
        MappedByteBuffer mappedBuffer = channelOut.map(FileChannel.MapMode.READ_WRITE, info.getReadLength(), allLength - info.getReadLength());

        byte[] buffer = new byte[1024 * 4];
        int len;
        long record = 0;

        long contentLength = body.contentLength();
        InputStream inputSteam = body.byteStream();
        long startTime = System.currentTimeMillis();
        long timeCount = 0;
        this.startTime = System.currentTimeMillis();
        this.startLength = info.getReadLength();
        while ((len = inputSteam.read(buffer)) != -1) {

            // A chunk is copied only when the mapped region still has room for all of it.
            if (mappedBuffer.remaining() >= len) {
                mappedBuffer.put(buffer, 0, len);
            }

            record += len;
            info.getPercentage();
            // A stored total larger than this body means a resumed range. E.g. total 100 MB,
            // resumed at 40 MB, body 60 MB: after 10 MB read now, the read length is 100 − 60 + 10
            // = 50 MB.
            if (info.getCountLength() > body.contentLength()) {//判断是否重新下载
                info.setReadLength(info.getCountLength() - body.contentLength() + record);
            } else {
                info.setCountLength(body.contentLength());
                info.setReadLength(record);
            }

            long currentTime = System.currentTimeMillis();
            // About once a second, the bytes counted in the window go to the UI as secondCount and
            // the window restarts. The chunk that closes a window is counted in neither window.
            if (currentTime - startTime > 1000) {
                info.setSecondCount(timeCount);
                notifyDownloadProgressed(info);
                startTime = currentTime;
                timeCount = 0;
            } else {
                timeCount += len;
            }
            // Checked after each chunk, so a PAUSE from pause or onDestroy stops writing within
            // one 4 KB read.
            if (info.getStateInte() != DownLoadState.DOWN.getState()) {
                System.out.println("状态改变，暂停写入");
                break;
            }

        }
        // The run is complete only when this body was read to its end. A break or a short body
        // ends in PAUSE, and the read length stays for the next range request.
        if (record == contentLength) {
            info.setStateInte(DownLoadState.FINISH.getState());
            notifyDownloadProgressed(info);
            notifyDownloadStateChanged(info);
        } else {
            info.setStateInte(DownLoadState.PAUSE.getState());
            notifyDownloadStateChanged(info);
        }

        inputSteam.close();
        body.close();
        if (channelOut != null) {
            channelOut.close();
        }

        randomAccessFile.close();

    }


    public void notifyDownloadProgressed(DownLoadInfo info) {
        // writeCache runs on an io thread, so progress is passed to the main thread before any
        // view is touched.
        Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                onDownloadProgressed(info);
            }
        });

    }


    public void notifyDownloadStateChanged(DownLoadInfo info) {
        // Same main-thread handoff for state changes.
        Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                onDownloadStateChanged(info);
            }
        });
    }

    @Override
    public void onDownloadStateChanged(DownLoadInfo info) {
        // Only FINISH changes the view, by filling the bar; other states make no UI change.
        if (DownLoadState.FINISH.getState() == info.getStateInte()) {
            progress_bar.setProgress(100);
        }
    }


    @Override
    public void onDownloadProgressed(DownLoadInfo info) {
        // A zero window counts as 1 byte, so the remaining-time division below never divides by
        // zero.
        long secondCount = info.getSecondCount() == 0 ? 1 : info.getSecondCount();
        // Bytes in the window converted to MB: 2,097,152 bytes give 2.0 MB/s.
        float second = secondCount / 1024.0f / 1024.0f;

        // Zero means no sample yet, so the first sample sets both extremes.
        if (maxSpeed == 0 || second > maxSpeed) {
            maxSpeed = second;
        }
        if (minSpeed == 0 || second < minSpeed) {
            minSpeed = second;
        }

        // Remaining seconds at the current rate: 10 MB left at 2 MB per second gives 5.
        int remain = (int) ((info.getCountLength() - info.getReadLength()) / secondCount);
        String pars = "实时速度：" +  String.format("%.1f", second )  + "MB/s   已下载:" + info.getPercentage() + "%  剩余时间:" + remain + "s\n";
        // readTime is refreshed only below, so this text shows the time from the previous update.
        pars += "累计用时：" + readTime + "秒";
        progress_bar.setProgress(info.getPercentage());
        tv_parse.setText(pars );
        readTime = (System.currentTimeMillis() - startTime) / 1000;
        // Timed in ms: a run under a second would divide by 0 and the report could not be sent.
        avgSpeed = ((info.getReadLength() - startLength) / 1024.0f / 1024.0f) / (Math.max(System.currentTimeMillis() - startTime, 1) / 1000.0f);
        // E.g. 6 MB read over 2000 ms gives 3.0 MB/s, which just meets the default reach_rate.
        System.out.println("平均速度" + String.format("%.1f", avgSpeed));
        tv_speed.setText("最大速度"+  String.format("%.1f", maxSpeed)  + "MB/s" +
                "\n最小速度" + String.format("%.1f", minSpeed)+ "MB/s" +
                "\n平均速度" + String.format("%.1f", avgSpeed)+ "MB/s" );

        // An interim, not-complete reply is sent when the elapsed whole seconds are a multiple of
        // 3. Updates come about once a second, so this is roughly every third update.
        if (readTime % 3 == 0) {
            netAccessReply(false);
        }
    }

    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        // Listens on the app-wide RxBus; the subscription is kept in mCompositeDisposable so
        // onDestroy can drop it.
        Disposable disposable = RxBus.getInstance()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object activityBus) throws Exception {
                        if (activityBus instanceof EventEntity) {
                            EventEntity ActivityEntity = (EventEntity) activityBus;
                            String key = ActivityEntity.type;
                            String value = ActivityEntity.value;
                            if (key.equals("MQTT_MSG")) {
                                EventEntity.MQEntity mqEntity = ActivityEntity.getMqEntity();
                                if (MsgType.MSG_NETWORK_ASSESS.equals(mqEntity.getMsgType())) {
                                    // The content is split on ';' and only the first part is
                                    // parsed as the JSON command; an assess stop closes the
                                    // screen.
                                    String strArr[] = mqEntity.getContent().split(";");
                                    JSONObject jsonObject = new JSONObject(strArr[0]);
                                    String action = jsonObject.getString("action");
                                    String type = jsonObject.getString("type");
                                    if (type.equals("assess") && action.equals("stop")) {
                                        finish();
                                    }

                                }
                            }

                        }
                    }
                });

        mCompositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // Clearing stops bus delivery, and PAUSE makes a running write loop break after its next
        // chunk.
        mCompositeDisposable.clear();
        info.setStateInte(DownLoadState.PAUSE.getState());
        super.onDestroy();
    }

    private void netAccessReply(boolean isComplete) {
        try {
            //将测速数据发送到后台
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            // Carries the current speeds in MB/s, the elapsed seconds and the pass flag; both id
            // keys hold the same tid.
            JSONObject resultJson = new JSONObject();
            resultJson.put("action", "reply");
            resultJson.put("type", "assess");
            resultJson.put("mac", LogUtils.getMacAddress(getApplicationContext()));
            resultJson.put("cliet_id", Config.clientInfo.getString("tid"));
            resultJson.put("client_id", Config.clientInfo.getString("tid"));
            resultJson.put("fact_time", readTime);
            resultJson.put("high_rate", maxSpeed);
            resultJson.put("low_rate", minSpeed);
            resultJson.put("avg_rate", avgSpeed);
            resultJson.put("is_pass", is_pass);//是否达标
            resultJson.put("is_complete:", isComplete);//是否测速完成

            String msg = resultJson.toString();
            String to_id = Config.clientInfo.getString("tid");
            // The fields are joined with the literal separator \~^ (the Java string escapes the
            // backslash): sender name, target tid, message type, JSON body, send time in ms and
            // client IP. The target is this client's own tid.
            mqttManager.send(Config.clientInfo.getString("display_name") + "\\~^" + to_id + "\\~^" + MsgType.MSG_NETWORK_ASSESS + "\\~^" + msg + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
            Log.i("download", resultJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

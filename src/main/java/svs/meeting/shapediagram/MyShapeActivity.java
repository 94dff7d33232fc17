/*
 * Shows a seat map for a meeting. The "dots" rows are queried from the server and stored, then a
 * background image is downloaded and scaled on a worker thread. A handler message brings control
 * back to the main thread, which shows the image and adds one button per row. An RxBus
 * subscription takes terminal-config MQTT messages. These can send a scan reply, reload the map,
 * or flash a color sequence when the message names this device's MAC. onCreate binds the service
 * and registers the receiver, and onDestroy undoes both and stops the subscriptions and the timer.
 */
package svs.meeting.shapediagram;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.app.MainActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.service.LocalService;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.util.XLog;

public class MyShapeActivity extends BaseActivity{

    /**
     * Parent view that the row buttons are added to and removed from.
     */
    RelativeLayout container;
    /**
     * Shows the background, and its measured width and height drive both the bitmap fit and the
     * button positions.
     */
    ImageView image_view_main;

    /**
     * Carries the finished background from the download thread to the main thread.
     */
    MyHandler mMyHandler;
    /**
     * Written by the download thread and read in handleMessage after message 1 arrives.
     */
    Bitmap backgroundBitmap;

    /**
     * Rows from the last setInfo call; the first row also carries bg_width and bg_height, the
     * coordinate space of every x and y.
     */
    JSONArray allInfo;
    private LocalReceiver myReceiver = null;
    private CompositeDisposable mCompositeDisposable;
    LinearLayout layout1;
    LinearLayout layout2;
    CountDownTimer countDownTimer;
    /**
     * Fit ratio set by setBackground; add computes its own local scale rather than reading this
     * one.
     */
    float scale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全屏
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        setContentView(R.layout.activity_my_shape);
        layout1 = findViewById(R.id.main_layout1);
        layout2 = findViewById(R.id.main_layout2);
        image_view_main = findViewById(R.id.image_view_main);
        container = findViewById(R.id.map_continer);
        mMyHandler = new MyHandler(this);
        mCompositeDisposable = new CompositeDisposable();

        // The same Config.connection object is passed to unbindService in onDestroy.
        bindService(new Intent(this, LocalService.class), Config.connection, Context.BIND_AUTO_CREATE);
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(LocalService.ACTION);
        myReceiver = new LocalReceiver();
        this.registerReceiver(myReceiver, myFilter);

        // Asynchronous; the map is drawn only after the query returns and the background has
        // downloaded.
        getAndSetSeatInfo();

        initRxBus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The receiver is nulled after unregistering so it is never unregistered twice; an
        // exception here is logged and teardown goes on.
        try {
            if (myReceiver != null) {
                this.unregisterReceiver(myReceiver);
                myReceiver = null;
            }
            unbindService(Config.connection);
        } catch (Exception e) {
            XLog.error(e.toString(), MainActivity.class);
        }
        // Disposing the bus subscription stops events from reaching views of a destroyed activity.
        mCompositeDisposable.clear(); // 取消所有订阅
        // Stops a running flash so onFinish does not touch layout1 after destroy.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    private void initRxBus() {
        mCompositeDisposable = new CompositeDisposable();

        // Any object may arrive on the bus; only an EventEntity of type MQTT_MSG carrying a
        // terminal-config message is acted on, and it is observed on the main thread so views can
        // be changed directly.
        Disposable mDispo = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof EventEntity) {
                            EventEntity event = (EventEntity) o;
                            String type = event.type;
                            String data = event.value;
                            if (type.equals("MQTT_MSG")) {
                                EventEntity.MQEntity entity = event.getMqEntity();
                                String msgType = entity.getMsgType();
                                if (MsgType.MSG_TERMINAL_CONFIG.equals(msgType)) {
                                    try {
                                        String content = entity.getContent();
                                        // Only the part before the first ";" is parsed. It must be
                                        // JSON with "action" and "type" keys; any other message is dropped.
                                        String[] split = content.split(";");
                                        JSONObject msgJson = new JSONObject(split[0]);
                                        String action = msgJson.getString("action");
                                        String type1 = msgJson.getString("type");
                                        if (type1.equals("scan")) {
                                            //扫码登陆
                                            if (action.equals("start")) {
                                                // A scan with action "start" only sends a reply;
                                                // other scan actions do nothing.
                                                WDXSendMessage.sendReply(getApplicationContext());
                                            }
                                        } else if (type1.equals("bind")) {
                                            // 座位变色
                                            if (action.equals("start")) {
                                                // Re-runs the query, which replaces all buttons once
                                                // the new background has loaded.
                                                getAndSetSeatInfo();
                                            } else if (action.equals("tip")) {
                                                // The flash runs only when the message has a "mac"
                                                // key equal to this device's MAC address.
                                                if (msgJson.has("mac") && msgJson.getString("mac").equals(LogUtils.getMacAddress(getApplicationContext()))) shakeColor();
                                            } else if (action.equals("end")) {

                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
        mCompositeDisposable.add(mDispo);
    }

    public void shakeColor(){
        // layout1 stays hidden for the whole 2000 ms flash and is shown again in onFinish.
        layout1.setVisibility(View.GONE);

        // 2000 ms in 500 ms ticks. The remaining time is about 1999, 1499, 999 and 499, so index is 3,
        // 2, 1, 0: green, red, blue, yellow. If the first tick reports exactly 2000, index is 4 and
        // get throws, which the catch absorbs.
        countDownTimer = new CountDownTimer(2000,500) {
            @Override
            public void onTick(long millisUntilFinished) {
                int index = (int)millisUntilFinished/500;
                List<Integer> colors = new ArrayList<>();
                colors.add(Color.YELLOW);
                colors.add(Color.BLUE);
                colors.add(Color.RED);
                colors.add(Color.GREEN);

                try {
                    layout2.setBackgroundColor(colors.get(index));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                // Runs once after the last tick, restoring the layout hidden at the start.
                layout1.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Stores the rows, removes buttons from the previous load, and starts the background download;
     * new buttons are added later by handleMessage, not here.
     */
    public void setInfo(JSONArray info){
        allInfo =  info;
        // myViews is null before the first load, so nothing is removed then.
        if (myViews != null){
            for (int i = 0; i < myViews.size(); i++){
                container.removeView(myViews.get(i));
            }

        }
        myViews = new ArrayList<>();
        int bgWidth = 0;
        int bgHeight = 0;
        // An empty array leaves both sizes at 0 and no buttons will be added.
        if (info.length() > 0 ){
            try {
                bgWidth = info.getJSONObject(0).getInt("bg_width");
                bgHeight = info.getJSONObject(0).getInt("bg_height");

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        setBackground("http://203.0.113.10/box/rectanglebig.png", bgWidth, bgHeight);
    }
    private void setBackground(final String imageUrl, final int bgWidth, final int bgHeight){

        // The download runs off the main thread, because Android rejects network access there;
        // results return only through the handler.
        new Thread(() -> {
            try
            {
                URL url = new URL(imageUrl);

                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // If the stream does not decode, the bitmap is null, the next line throws, the
                // catch absorbs it, and no message is sent.
                backgroundBitmap = BitmapFactory.decodeStream(is);

                // The smaller ratio wins so the whole image fits. For a 900x600 view and a 600x600
                // image, scale1 is 1.0 and scale2 is 1.5, so scale is 1.0 and the new size is
                // 600x600.
                float scale1 = (float)image_view_main.getHeight()/(float)backgroundBitmap.getHeight();
                float scale2 = (float)image_view_main.getWidth()/(float)backgroundBitmap.getWidth();
                int newW;
                int newH;
                int oW = backgroundBitmap.getWidth();
                int oH = backgroundBitmap.getHeight();
                if (scale1 >= scale2){
                    scale = scale2;
                    newW = image_view_main.getWidth();
                    newH = (int)(scale * backgroundBitmap.getHeight());
                }else {
                    scale = scale1;
                    newH = image_view_main.getHeight();
                    newW = (int)(scale * backgroundBitmap.getWidth());
                }

                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,newW,newH, true);
                System.out.println("!!!!!!!!!!!!!scale" + scale);
                System.out.println("!!!!!!!!!!!!!原w=" + oW + "/原h=" + oH);
                System.out.println("!!!!!!!!!!!!!新w=" + backgroundBitmap.getWidth() + "/新h=" + backgroundBitmap.getHeight());

                // handleMessage acts only on what == 1.
                Message msg = new Message();
                msg.what = 1;
                mMyHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    /**
     * Creates one map button for a row and adds it to the container. oWidth and oHeight are the
     * row coordinate space, and x and y are scaled into the view and centered like the fitted
     * background. Only dot, pc and pad buttons are enabled, so only they can send a click; any
     * unknown type gets the chahao drawable and is disabled.
     */
    public View add(float oWidth, float oHeight, int x,int y, String bid, String type) {
        //创建并配置ImageButton
        final MyImageButton button = new MyImageButton(this);
        button.setBid(bid);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bid is read from the button at click time and sent as the chosen dot.
                WDXSendMessage.sendChoseMyDot(button.getBid(),getApplicationContext());

            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        System.out.println("-------------------" + image_view_main.getHeight() + "-" + image_view_main.getWidth() + "----------------------------");
        // Scale is the smaller ratio, as the background is fitted. For a 1000x600 view and an 800x400
        // background, scale is 1.25. Then x=200, y=100 gives leftMargin 250 + (1000 - 1000)/2 = 250
        // and topMargin 125 + (600 - 500)/2 = 175. Sizes of 0 make scale non-finite.
        float scale = Math.min((float)(image_view_main.getHeight() )/(oHeight), (float)(image_view_main.getWidth())/(oWidth));
        lp.topMargin = (int) (y * scale +  (image_view_main.getHeight() - oHeight * scale)/2);
        lp.leftMargin = (int)(x * scale + (image_view_main.getWidth()  - oWidth * scale)/2);
        // Every button is 100x100 pixels whatever the scale; the margins place its top-left
        // corner.
        lp.width = 100;
        lp.height = 100;
        switch (type) {
            case "person":
                button.setBackgroundResource(R.drawable.map_person);
                button.setEnabled(false);
                break;
            case "door":
                button.setBackgroundResource(R.drawable.map_door);
                button.setEnabled(false);
                break;
            case "dot": {
                button.setBackgroundResource(R.drawable.map_dot);
                button.setEnabled(true);
                break;
            }
            case "chair": {
                button.setBackgroundResource(R.drawable.map_chair);
                button.setEnabled(false);
                break;
            }
            case "pc": {
                button.setBackgroundResource(R.drawable.map_pc);
                button.setEnabled(true);
                break;
            }
            case "pad": {
                button.setBackgroundResource(R.drawable.map_pad);
                button.setEnabled(true);
                break;
            }
            case "flag": {
                button.setBackgroundResource(R.drawable.map_flag);
                button.setEnabled(false);
                break;
            }
            case "thumbtack": {
                button.setBackgroundResource(R.drawable.map_thumbtack);
                button.setEnabled(false);
                break;
            }
            default:
                button.setBackgroundResource(R.drawable.chahao);
                button.setEnabled(false);
        }
        container.addView(button,lp);
        return button;
    }
    /**
     * Static, so it is shared by all instances; setInfo uses it to remove the buttons from the
     * previous load.
     */
    static List<View> myViews;

    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may change views.
     */
    private class MyHandler extends Handler {

        // WeakReference to the outer class's instance.
        private WeakReference<MyShapeActivity> mWeakReference;


        private MyHandler(MyShapeActivity activity) {
            mWeakReference = new WeakReference<MyShapeActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // 操作UI
            if (message.what == 1){
                // The bitmap is shown first, then the buttons are rebuilt from allInfo over it.
                image_view_main.setImageBitmap(backgroundBitmap);
                myViews = new ArrayList<>();
                int bgWidth = 0;
                int bgHeight = 0;
                if (allInfo.length() > 0 ){
                    try {
                        bgWidth = allInfo.getJSONObject(0).getInt("bg_width");
                        bgHeight = allInfo.getJSONObject(0).getInt("bg_height");

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                // A row missing x, y, id or type throws and is skipped; the other rows are still
                // placed.
                for (int i = 0; i < allInfo.length(); i++){
                    try {
                        View view = add(bgWidth,bgHeight,allInfo.getJSONObject(i).getInt("x"),allInfo.getJSONObject(i).getInt("y"),allInfo.getJSONObject(i).getString("id"),allInfo.getJSONObject(i).getString("type"));
                        myViews.add(view);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Queries every row of dots as an hql query. The result must be JSON whose "success" reads as
     * "true"; otherwise it is only printed. An empty result is ignored and a request error is
     * logged.
     */
    private void getAndSetSeatInfo(){
        Map parameters = Config.getParameters();
        parameters.put("type", "hql");
        parameters.put("ql", "select * from dots");
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("success") && jsonObject.getString("success").equals("true") ){
                                    JSONArray rows = jsonObject.getJSONArray("rows");
                                    setInfo(rows);
                                }else {
                                    System.out.println("XXXXXXXXXXXXXXXXXXXX搜索sql错误");
                                }
                            } catch (JSONException e) { e.printStackTrace();}
                        }
                    }
                    @Override
                    public void onError(String result) {
                        LogUtils.e("doQuery onError", result);
                    }
                }));
    }
}

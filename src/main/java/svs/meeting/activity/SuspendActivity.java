package svs.meeting.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.trycatch.mysnackbar.TSnackbar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.util.RxBus;
import svs.meeting.util.SnackbarUtils;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;

/**
 * Full-screen pause screen. It shows the meeting name and the "text" extra and blocks back
 * navigation. It closes only after a "quit" action arrives over MQTT and the resulting snackbar is
 * dismissed.
 */
public class SuspendActivity extends BaseActivity {
    private TextView mTvMettTitle;
    private TextView mTvMettMsg;
    private CompositeDisposable mCompositeDisposable;
    private ImageView mIvBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suspend);
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        initView();
        initData();
    }

    private void initData() {
        try {
            // The logo path is appended to WEB_URL with one "/" between them. A missing "logo" key
            // is caught and leaves the background unloaded.
            String bgUrl = Config.WEB_URL + "/" + Config.meetingInfo.getString("logo");
            Glide.with(this).load(bgUrl).into(mIvBg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mIvBg = findViewById(R.id.iv_bg);
        mTvMettTitle = findViewById(R.id.tv_mett_title);
        mTvMettMsg = findViewById(R.id.tv_mett_msg);
        Intent intent = getIntent();
        try {
            String msg = intent.getStringExtra("text");
            // If "name" is missing, getString throws before either setText runs, so neither the
            // title nor the message is shown.
            String title = Config.meetingInfo.getString("name");
            mTvMettTitle.setText(title);
            mTvMettMsg.setText(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCompositeDisposable = new CompositeDisposable();
        // Results are delivered on the main thread because the handler updates views. Bus objects
        // other than EventEntity are ignored.
        Disposable subscribe1 = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        try {
                            if (o instanceof EventEntity) {
                                EventEntity eventEntity = (EventEntity) o;
                                String type = eventEntity.type;
                                String value = eventEntity.value;
                                switch (type) {
                                    case "MQTT_MSG":
                                        EventEntity.MQEntity mqEntity = eventEntity.getMqEntity();
                                        String msgType = mqEntity.getMsgType();
                                        if (MsgType.MSG_INFO.equals(msgType)) {
                                            String content = mqEntity.getContent();
                                            JSONObject contentObj = new JSONObject(content);
                                            // Only MSG_INFO messages whose JSON content has an
                                            // "action" key are acted on. Other actions are ignored.
                                            if (contentObj.has("action")) {
                                                String action = contentObj.getString("action");
                                                Bundle b = new Bundle();
                                                switch (action) {
                                                    case "quit":
                                                        // "quit" ends the pause: the message is updated, and
                                                        // the activity finishes once the snackbar is
                                                        // dismissed.
                                                        mTvMettMsg.setText("会议继续进行...");
                                                        ShowSuccs("会议继续进行...");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Held in the composite so onDestroy can drop the bus subscription.
        mCompositeDisposable.add(subscribe1);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed here, on both press and release, before normal key handling.
        // The pause screen cannot be left with it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //不响应back事件
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops bus events from reaching this activity's views after destruction.
        mCompositeDisposable.clear();
    }

    /**
     * Shows a 2000 ms snackbar anchored on the title view. Any dismissal finishes the activity,
     * whatever the dismiss event.
     */
    private void ShowSuccs(String msg) {
        SnackbarUtils.Custom(mTvMettTitle, msg, 2000)
                .gravityFrameLayout(Gravity.CENTER_HORIZONTAL)
                .backColor(getResources().getColor(R.color.color_58bf22))
                .messageColor(getResources().getColor(R.color.white))
                .leftAndRightDrawable(R.drawable.tips_xiaolian, null)
                .radius(5)
                .setAction("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setCallback(new TSnackbar.Callback() {
                    @Override
                    public void onDismissed(TSnackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        ToastUtil.showSingletonShort("会议暂停中...");
    }
}

package svs.meeting.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.service.LocalService;
import svs.meeting.util.Helper;
import svs.meeting.util.RxBus;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.StrokeTextView;

/**
 * The nameplate ("桌牌显示"): this attendee's card name over the meeting title on the logo
 * background, drawn as SignInActivity draws them.
 * Extra "flag" "1": the attendee has left the meeting, so this screen is all that is left to
 * them and Back does not leave it; "isEnd" true: the meeting's sign-in is over as well.
 * Without "flag", an attendee who hasn't signed in waits here: the host's start of the sign-in
 * (MSG_LOGIN "start"), or a sign-in already running when this screen opens, hands over to
 * SignInActivity.
 */
public class ShowDesktopActivity extends BaseActivity {
    private ImageView mImg;
    private StrokeTextView mTextName;
    private TextView mTextTitle;
    private TextView mTextTips;
    private boolean left;
    private Disposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_desktop);
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        mImg = findViewById(R.id.img_bg);
        mTextName = findViewById(R.id.tv_name);
        mTextTitle = findViewById(R.id.tv_title);
        mTextTips = findViewById(R.id.tv_tips);

        left = "1".equals(getIntent().getStringExtra("flag"));
        if (left) {
            mTextTips.setText(getIntent().getBooleanExtra("isEnd", false) ? "您已离开会议，签到已结束" : "您已离开会议");
            mTextTips.setVisibility(View.VISIBLE);
        }
        try {
            Glide.with(this).load(Config.WEB_URL + "/" + Config.meetingInfo.getString("logo")).into(mImg);
            mTextName.setText(Config.clientInfo.getJSONObject("display_atts").getString("cardName"));
            mTextTitle.setText(Config.meetingInfo.getString("name"));
            // Stored in px, shown in dp; the colour is hex without '#', "null" or empty keeps the layout's.
            mTextTitle.setTextSize(Helper.Px2Dp(getApplicationContext(), Config.meetingInfo.getInt("size")));
            String color = Config.meetingInfo.getString("color");
            if (!TextUtils.isEmpty(color) && !"null".equals(color)) {
                mTextTitle.setTextColor(Color.parseColor("#" + color));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        bindService(new Intent(this, LocalService.class), Config.connection, BIND_AUTO_CREATE);
        mDisposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof EventEntity && "MQTT_MSG".equals(((EventEntity) o).type)) {
                            EventEntity.MQEntity mqEntity = ((EventEntity) o).getMqEntity();
                            if (MsgType.MSG_LOGIN.equals(mqEntity.getMsgType())
                                    && "start".equals(new JSONObject(mqEntity.getContent().split(";")[0]).optString("action"))) {
                                openSignIn();
                            }
                        }
                    }
                });
        if ("01".equals(Config.meetingSignStatus)) {
            openSignIn();
        }
    }

    /** The meeting's sign-in, with the extras MainActivity gives it, for a seat that hasn't signed in. */
    private void openSignIn() {
        if (!left && Config.sign_statu == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("sign_status", "01");
            Helper.switchActivity(this, SignInActivity.class, bundle);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
        try {
            unbindService(Config.connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (left) {
            ToastUtil.showSingletonShort(mTextTips.getText().toString());
        } else {
            super.onBackPressed();
        }
    }
}

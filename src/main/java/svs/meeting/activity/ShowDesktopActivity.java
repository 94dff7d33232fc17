package svs.meeting.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONException;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.Helper;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.StrokeTextView;

/**
 * The nameplate ("桌牌显示"): this attendee's card name over the meeting title on the logo
 * background, drawn as SignInActivity draws them.
 * Extra "flag" "1": the attendee has left the meeting, so this screen is all that is left to
 * them and Back does not leave it; "isEnd" true: the meeting's sign-in is over as well.
 */
public class ShowDesktopActivity extends BaseActivity {
    private ImageView mImg;
    private StrokeTextView mTextName;
    private TextView mTextTitle;
    private TextView mTextTips;
    private boolean left;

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

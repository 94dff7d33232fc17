/*
 * Shows the screen for a meeting that has ended. The message text is set first. The meeting's name
 * and logo are then read from the shared meeting info, and the logo is loaded with Glide from the
 * server base URL joined with the logo path. If either key is missing the exception is only
 * logged, so the title and background stay unset. Back never leaves the screen; it only repeats
 * the ended message as a toast.
 */
package svs.meeting.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONException;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;

/**
 * Meeting-ended screen, opened on MSG_SETTING_CHANGE "end": the logo background, the meeting
 * name and "会议已结束". The meeting is over, so Back does not lead back into it.
 */
public class EndActivity extends BaseActivity {
    private ImageView mIvBg;
    private TextView mTvMettTitle;
    private TextView mTvMettMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end);
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        mIvBg = findViewById(R.id.iv_bg);
        mTvMettTitle = findViewById(R.id.tv_mett_title);
        mTvMettMsg = findViewById(R.id.tv_mett_msg);
        // Set before the JSON reads, so the message still appears when those reads throw.
        mTvMettMsg.setText("会议已结束");
        try {
            mTvMettTitle.setText(Config.meetingInfo.getString("name"));
            Glide.with(this).load(Config.WEB_URL + "/" + Config.meetingInfo.getString("logo")).into(mIvBg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        ToastUtil.showSingletonShort("会议已结束");
    }
}

/*
 * Builds each vote row: number, name, mode label, sign-in and vote status labels, and the start
 * and check buttons. Button text and enabled state come from the item's atts JSON, its status
 * codes and the global Config sign-in flags. Both buttons are registered as child clicks for the
 * host screen to handle.
 */
package svs.meeting.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.app.R;
import svs.meeting.app.VoteBallotEntity;
import svs.meeting.data.Config;

public class VoteBallot2Adapter extends BaseQuickAdapter<VoteBallotEntity, com.chad.library.adapter.base.BaseViewHolder> {
    /**
     * Held as a field, so a vote_mode outside the four codes keeps the label from the previously
     * bound row.
     */
    private String mText;

    public VoteBallot2Adapter(int layoutResId, List<VoteBallotEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, VoteBallotEntity item) {
        helper.addOnClickListener(R.id.btn_start);
        helper.addOnClickListener(R.id.btn_check);
        Button btnCheck = helper.getView(R.id.btn_check);
        Button btnStart = helper.getView(R.id.btn_start);
        TextView tvStatu = helper.getView(R.id.tv_statu);
        TextView tvSignStatu = helper.getView(R.id.tv_sign_statu);
        // getPos is zero-based, so pos 0 shows as "1".
        helper.setText(R.id.tv_num, item.getPos() + 1 + "");
        helper.setText(R.id.tv_name, item.getVote_name());
        switch (item.getVote_mode()){
            case "01":
                mText="表决模式";
                break;
            case "02":
                mText="投票模式";
                break;
            case "03":
                mText="评分模式";
                break;
            case "04":
                mText="自定义模式";
                break;
        }

        helper.setText(R.id.tv_type,mText);
        String status = item.getStatus();
        String sign_status = item.getSign_status();
        try {
            // atts must be JSON with an alone_sign key; if parsing fails or the key is missing,
            // the catch below skips every later update, leaving the sign-in label and buttons as
            // the recycled view last had them.
            JSONObject json = new JSONObject(item.getAtts());
            String alone_sign = json.getString("alone_sign");
            if (alone_sign.equals("true")) {

                btnStart.setText("发起签到投票");
                // Either Config flag equal to "02" allows starting the signed vote; otherwise the
                // button reads 待签到结束 and stays disabled.
                if (Config.meetingSignStatus.equals("02") || Config.isSign.equals("02")) {
                    btnStart.setEnabled(true);
                    // A blank sign_status or the literal text "null" counts as not yet signed in.
                    if (TextUtils.isEmpty(sign_status) || sign_status.equals("null")) {
                        tvSignStatu.setText("待签到");

                    } else if( sign_status.equals("01")){
                        tvSignStatu.setText("签到中");
                    }else {
                        tvSignStatu.setText("结束");
                    }
                } else {
                    btnStart.setText("待签到结束");
                    btnStart.setEnabled(false);

                }
            } else {
                btnStart.setText("直接发起投票");
                tvSignStatu.setText("结束");
                if (Config.meetingSignStatus.equals("02")) {
                    btnStart.setEnabled(true);
                } else {
                    btnStart.setEnabled(true);
                }
            }
            if("00".equals(status)){
                tvStatu.setText("待进行");
            }else if("02".equals(status)){
                tvStatu.setText("进行中");
            }else if("03".equals(status)){
                tvStatu.setText("已关闭");
            }
            // Runs after the sign-in branch so it can override the enabled state: status "03"
            // disables start and renames it 已关闭 even when the sign-in flags allowed it, while any
            // status other than "02" or "03" leaves start as the sign-in branch set it.
            if ("02".equals(status)) {
                btnCheck.setVisibility(View.INVISIBLE);
                btnCheck.setEnabled(false);
                btnStart.setEnabled(false);
            } else if ("03".equals(status)) {
                btnCheck.setVisibility(View.VISIBLE);
                btnCheck.setEnabled(true);
                btnStart.setEnabled(false);
                btnStart.setText("已关闭");
            } else {
                btnCheck.setVisibility(View.INVISIBLE);
                btnCheck.setEnabled(false);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

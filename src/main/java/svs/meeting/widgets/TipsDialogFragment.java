package svs.meeting.widgets;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import svs.meeting.app.R;

/**
 * Message dialog with cancel and OK buttons; the caller decides what each does and closes it.
 * startTimeRun disables OK and counts down on it while an answer is awaited; when the time is up
 * the dialog closes. The four-argument getInstance starts such a countdown (buttons still usable)
 * as soon as the dialog shows.
 */
public class TipsDialogFragment extends DialogFragment {
    /** The dialog created last; an answer to a request stops its countdown through it. */
    public static TipsDialogFragment fragmentM;

    private OnDialogClickListener mListener;
    private WdxListener mWdxListener;
    private Button mBtnOk;
    private CountDownTimer mTimer;

    public interface OnDialogClickListener {
        void onClickCancel();

        void onClickOk();
    }

    /** Called when a countdown runs out, before the dialog closes. */
    public interface WdxListener {
        void onTimeOut();
    }

    public static TipsDialogFragment getInstance(String message) {
        return getInstance(message, "取消", "确定", 0);
    }

    public static TipsDialogFragment getInstance(String message, String cancelText, String okText) {
        return getInstance(message, cancelText, okText, 0);
    }

    public static TipsDialogFragment getInstance(String message, String cancelText, String okText, int seconds) {
        TipsDialogFragment fragment = new TipsDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("cancel", cancelText);
        args.putString("ok", okText);
        args.putInt("seconds", seconds);
        fragment.setArguments(args);
        fragmentM = fragment;
        return fragment;
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        mListener = listener;
    }

    public void setWdxListenerListener(WdxListener listener) {
        mWdxListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tips, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tv_tips_message)).setText(args.getString("message"));
        Button btnCancel = view.findViewById(R.id.btn_tips_cancel);
        btnCancel.setText(args.getString("cancel"));
        btnCancel.setOnClickListener(v -> {
            if (mListener != null) mListener.onClickCancel();
        });
        mBtnOk = view.findViewById(R.id.btn_tips_ok);
        mBtnOk.setText(args.getString("ok"));
        mBtnOk.setOnClickListener(v -> {
            if (mListener != null) mListener.onClickOk();
        });
        if (args.getInt("seconds") > 0) {
            runTimer(args.getInt("seconds"));
        }
        return view;
    }

    public void startTimeRun(int seconds) {
        if (mBtnOk != null) mBtnOk.setEnabled(false);
        runTimer(seconds);
    }

    /** Stops a running countdown and closes the dialog; does nothing when none runs. */
    public void stopTimeRun() {
        if (mTimer == null) return;
        mTimer.cancel();
        mTimer = null;
        if (isAdded()) dismissAllowingStateLoss();
    }

    private void runTimer(int seconds) {
        if (mTimer != null) mTimer.cancel();
        final String okText = getArguments().getString("ok");
        mTimer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mBtnOk != null) mBtnOk.setText(okText + "(" + (millisUntilFinished + 500) / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                mTimer = null;
                if (mWdxListener != null) mWdxListener.onTimeOut();
                if (isAdded()) dismissAllowingStateLoss();
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mBtnOk = null;
        super.onDestroyView();
    }
}

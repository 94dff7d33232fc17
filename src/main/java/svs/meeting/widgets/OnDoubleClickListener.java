package svs.meeting.widgets;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports two taps within the double-tap timeout. It never consumes the
 * touch, so the view's own handling goes on.
 */
public class OnDoubleClickListener implements View.OnTouchListener {
    private final DoubleClickCallback mCallback;
    private long mLastDownTime;

    public interface DoubleClickCallback {
        void onDoubleClick();
    }

    public OnDoubleClickListener(DoubleClickCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long time = event.getEventTime();
            if (mLastDownTime != 0 && time - mLastDownTime <= ViewConfiguration.getDoubleTapTimeout()) {
                mLastDownTime = 0;
                if (mCallback != null) mCallback.onDoubleClick();
            } else {
                mLastDownTime = time;
            }
        }
        return false;
    }
}

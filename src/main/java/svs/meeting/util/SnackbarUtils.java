package svs.meeting.util;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.trycatch.mysnackbar.TSnackbar;

/**
 * Chainable styling for a TSnackbar: position in the content FrameLayout, background colour and
 * corner radius, message colour and icons, action and callback. show() displays it.
 */
public class SnackbarUtils {
    private final TSnackbar snackbar;
    private final GradientDrawable background = new GradientDrawable();

    private SnackbarUtils(TSnackbar snackbar) {
        this.snackbar = snackbar;
        background.setColor(0xFF323232);
        snackbar.getView().setBackground(background);
    }

    /** Stays until its action is clicked. */
    public static SnackbarUtils Indefinite(View view, String message) {
        return new SnackbarUtils(TSnackbar.make(view, message, TSnackbar.LENGTH_INDEFINITE));
    }

    /** Shown for duration milliseconds. */
    public static SnackbarUtils Custom(View view, String message, int duration) {
        return new SnackbarUtils(TSnackbar.make(view, message, duration));
    }

    public SnackbarUtils gravityFrameLayout(int gravity) {
        ViewGroup.LayoutParams params = snackbar.getView().getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        }
        return this;
    }

    public SnackbarUtils backColor(int color) {
        background.setColor(color);
        return this;
    }

    public SnackbarUtils messageColor(int color) {
        messageView().setTextColor(color);
        return this;
    }

    /** Drawable resource ids shown left and right of the message; null leaves that side empty. */
    public SnackbarUtils leftAndRightDrawable(Integer left, Integer right) {
        TextView message = messageView();
        message.setCompoundDrawablesWithIntrinsicBounds(left == null ? 0 : left, 0, right == null ? 0 : right, 0);
        message.setCompoundDrawablePadding(dp(8));
        return this;
    }

    /** Corner radius in dp. */
    public SnackbarUtils radius(int radius) {
        background.setCornerRadius(dp(radius));
        return this;
    }

    public SnackbarUtils setAction(String text, View.OnClickListener listener) {
        snackbar.setAction(text, listener);
        return this;
    }

    public SnackbarUtils setCallback(TSnackbar.Callback callback) {
        snackbar.setCallback(callback);
        return this;
    }

    public void show() {
        snackbar.show();
    }

    private TextView messageView() {
        return ((TSnackbar.SnackbarLayout) snackbar.getView()).getMessageView();
    }

    private int dp(int value) {
        return Math.round(value * snackbar.getView().getResources().getDisplayMetrics().density);
    }
}

// Stand-in for TSnackbar (com.trycatch.mysnackbar, a snackbar shown at the top of the screen): only the members this app calls.
package com.trycatch.mysnackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message bar added to the top of the screen's content FrameLayout and removed again after its
 * duration, when its action is clicked or when dismiss() is called. Showing a new bar removes the
 * one still showing.
 */
public final class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static TSnackbar current;

    private final ViewGroup parent;
    private final SnackbarLayout view;
    private final int duration;
    private Callback callback;
    private final Runnable timeout = () -> dismiss(Callback.DISMISS_EVENT_TIMEOUT);

    public static abstract class Callback {
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        public void onDismissed(TSnackbar snackbar, int event) {
        }

        public void onShown(TSnackbar snackbar) {
        }
    }

    /** The bar's view: a message and an action button, side by side. */
    public static class SnackbarLayout extends LinearLayout {
        private final TextView messageView;
        private final Button actionView;

        SnackbarLayout(Context context) {
            super(context);
            int dp = Math.round(context.getResources().getDisplayMetrics().density);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(16 * dp, 8 * dp, 8 * dp, 8 * dp);
            setBackgroundColor(0xFF323232);
            setClickable(true);
            ViewCompat.setElevation(this, 6 * dp);
            messageView = new TextView(context);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(16);
            addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            actionView = new Button(context);
            actionView.setBackground(null);
            actionView.setTextColor(Color.WHITE);
            actionView.setVisibility(GONE);
            addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        public TextView getMessageView() {
            return messageView;
        }

        public Button getActionView() {
            return actionView;
        }
    }

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new SnackbarLayout(parent.getContext());
        view.getMessageView().setText(text);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /** duration: LENGTH_SHORT, LENGTH_LONG, LENGTH_INDEFINITE or a time in milliseconds. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        // In this stub the bar goes into the root's content frame; the design-library Snackbar
        // walks up from the view to the nearest CoordinatorLayout or to that content frame.
        View root = view.getRootView();
        View content = root.findViewById(android.R.id.content);
        ViewGroup parent = content instanceof FrameLayout ? (ViewGroup) content
                : root instanceof ViewGroup ? (ViewGroup) root : (ViewGroup) view.getParent();
        return new TSnackbar(parent, text, duration);
    }

    public TSnackbar setAction(CharSequence text, final View.OnClickListener listener) {
        Button action = view.getActionView();
        if (TextUtils.isEmpty(text) || listener == null) {
            action.setVisibility(View.GONE);
            action.setOnClickListener(null);
        } else {
            action.setVisibility(View.VISIBLE);
            action.setText(text);
            action.setOnClickListener(v -> {
                listener.onClick(v);
                dismiss(Callback.DISMISS_EVENT_ACTION);
            });
        }
        return this;
    }

    public TSnackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (current != null && current != this) {
            current.dismiss(Callback.DISMISS_EVENT_CONSECUTIVE);
        }
        current = this;
        if (view.getParent() == null) {
            parent.addView(view);
        }
        // In this stub onShown comes at once, with no slide-in animation; the library animates the
        // bar in and calls onShown when the animation ends.
        if (callback != null) {
            callback.onShown(this);
        }
        if (duration != LENGTH_INDEFINITE) {
            HANDLER.removeCallbacks(timeout);
            HANDLER.postDelayed(timeout, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
        }
    }

    public void dismiss() {
        dismiss(Callback.DISMISS_EVENT_MANUAL);
    }

    private void dismiss(int event) {
        HANDLER.removeCallbacks(timeout);
        if (current == this) {
            current = null;
        }
        if (view.getParent() == null) {
            return;
        }
        ((ViewGroup) view.getParent()).removeView(view);
        if (callback != null) {
            callback.onDismissed(this, event);
        }
    }
}

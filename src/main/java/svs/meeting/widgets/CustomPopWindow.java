/*
 * Wraps a PopupWindow configured through PopupWindowBuilder, whose setters write straight into a
 * CustomPopWindow's fields before create() calls build() to make the PopupWindow. showAtLocation
 * shows it and, according to the flags, registers a lifecycle watcher and dims the host activity's
 * window; onDismiss, which the PopupWindow calls however it closes, undoes both and then calls the
 * caller's dismiss listener. Dimming and the watcher need the context to be an Activity and are
 * skipped otherwise. showAtLocation needs create() first, because mPopupWindow stays null until
 * build().
 */
package svs.meeting.widgets;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A focusable PopupWindow set up through PopupWindowBuilder: it can dim its activity while it
 * shows, close or ignore touches outside it, resize for the soft keyboard, and close itself when
 * its activity is destroyed.
 */
public class CustomPopWindow implements PopupWindow.OnDismissListener {
    private final Context mContext;
    private PopupWindow mPopupWindow;
    private View mContentView;
    private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean mClippingEnable = true;
    private boolean mIsBackgroundDark;
    /**
     * Used only when enableBackgroundDark(true) was set.
     */
    private float mBackgroundDarkAlpha = 0.7f;
    private boolean mEnableOutsideTouchDismiss = true;
    private boolean mSoftInputResize;
    private boolean mCloseAct;
    private PopupWindow.OnDismissListener mOnDismissListener;
    /**
     * Non-null exactly while a watcher is registered; the null check in showAtLocation keeps
     * repeated shows from registering a second one.
     */
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    private CustomPopWindow(Context context) {
        mContext = context;
    }

    public CustomPopWindow showAtLocation(View parent, int gravity, int x, int y) {
        mPopupWindow.showAtLocation(parent, gravity, x, y);
        // The watcher is registered with the Application, so it hears every activity's destruction
        // and filters for mContext itself.
        if (mCloseAct && mContext instanceof Activity && mLifecycleCallbacks == null) {
            mLifecycleCallbacks = new HostDestroyedCallbacks();
            ((Activity) mContext).getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        Window window = hostWindow();
        if (mIsBackgroundDark && window != null) {
            // Alpha applies to the whole activity window: 0.7 lets 70% of it through, while the
            // popup, a separate window, stays fully opaque.
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = mBackgroundDarkAlpha;
            window.setAttributes(params);
        }
        return this;
    }

    public boolean isShowIng() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * Does nothing unless showing, so a second call, or one before show, does not run onDismiss
     * again.
     */
    public void dissmiss() {
        if (isShowIng()) mPopupWindow.dismiss();
    }

    @Override
    public void onDismiss() {
        // The cast holds because a watcher is only registered when mContext is an Activity.
        if (mLifecycleCallbacks != null) {
            ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            mLifecycleCallbacks = null;
        }
        Window window = hostWindow();
        if (mIsBackgroundDark && window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Restores 1.0, not the alpha the window had before the popup showed.
            params.alpha = 1.0f;
            window.setAttributes(params);
        }
        // The caller's listener runs last, after the host window is restored.
        if (mOnDismissListener != null) mOnDismissListener.onDismiss();
    }

    /** Closes the popup when its activity is destroyed (closeAct). */
    private class HostDestroyedCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityDestroyed(Activity activity) {
            // Dismissing runs onDismiss, which unregisters this watcher right after the host is
            // destroyed.
            if (activity == mContext) dissmiss();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    private Window hostWindow() {
        // Contexts that are not activities have no window here, so dimming is skipped for them.
        return mContext instanceof Activity ? ((Activity) mContext).getWindow() : null;
    }

    private CustomPopWindow build() {
        // Focusable, so the popup receives key events such as back.
        mPopupWindow = new PopupWindow(mContentView, mWidth, mHeight, true);
        mPopupWindow.setClippingEnabled(mClippingEnable);
        // Transparent, so only the content view's own background shows.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(mEnableOutsideTouchDismiss);
        // The interceptor consumes ACTION_OUTSIDE and any down outside the content bounds: for a
        // view 300 px wide, a down at x=-5 or x=300 is eaten, while x=299 reaches the popup.
        if (!mEnableOutsideTouchDismiss) {
            // Swallow touches outside the content so they neither close the popup nor reach the
            // activity.
            mPopupWindow.setTouchInterceptor((v, event) -> event.getAction() == MotionEvent.ACTION_OUTSIDE
                    || (event.getAction() == MotionEvent.ACTION_DOWN && (event.getX() < 0 || event.getX() >= v.getWidth()
                    || event.getY() < 0 || event.getY() >= v.getHeight())));
        }
        if (mSoftInputResize) {
            // The popup asks for the soft keyboard and is resized to fit above it.
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Listening here sends every close path through onDismiss.
        mPopupWindow.setOnDismissListener(this);
        return this;
    }

    public static class PopupWindowBuilder {
        private final CustomPopWindow mWindow;

        public PopupWindowBuilder(Context context) {
            mWindow = new CustomPopWindow(context);
        }

        public PopupWindowBuilder setView(View view) {
            mWindow.mContentView = view;
            return this;
        }

        /**
         * Pixel sizes or LayoutParams constants; both default to WRAP_CONTENT.
         */
        public PopupWindowBuilder size(int width, int height) {
            mWindow.mWidth = width;
            mWindow.mHeight = height;
            return this;
        }

        public PopupWindowBuilder setClippingEnable(boolean enable) {
            mWindow.mClippingEnable = enable;
            return this;
        }

        /** Lowers the activity window's alpha to the bgDarkAlpha value while the popup shows. */
        public PopupWindowBuilder enableBackgroundDark(boolean dark) {
            mWindow.mIsBackgroundDark = dark;
            return this;
        }

        public PopupWindowBuilder setBgDarkAlpha(float alpha) {
            mWindow.mBackgroundDarkAlpha = alpha;
            return this;
        }

        /**
         * false installs the touch interceptor when build() runs.
         */
        public PopupWindowBuilder enableOutsideTouchableDissmiss(boolean dismiss) {
            mWindow.mEnableOutsideTouchDismiss = dismiss;
            return this;
        }

        public PopupWindowBuilder setOnDissmissListener(PopupWindow.OnDismissListener listener) {
            mWindow.mOnDismissListener = listener;
            return this;
        }

        /** true: the popup asks for the soft keyboard and resizes above it. */
        public PopupWindowBuilder set2SoftInputMode(boolean resize) {
            mWindow.mSoftInputResize = resize;
            return this;
        }

        /** true: the popup is closed when its activity is destroyed. */
        public PopupWindowBuilder closeAct(boolean close) {
            mWindow.mCloseAct = close;
            return this;
        }

        /**
         * View, size, clipping, outside touch and soft input mode are fixed here; the dark flag,
         * alpha, closeAct and dismiss listener are read at show or dismiss time, so setting them
         * after create() still takes effect.
         */
        public CustomPopWindow create() {
            return mWindow.build();
        }
    }
}

/*
 * Small UI helpers: starting an activity with optional extras, one shared modal loading dialog, a
 * pixel to dp conversion and the list entry animation. The dialog lives in one static field, so
 * each showDialog replaces whatever dialog was open and dismisDialog closes the latest one.
 */
package svs.meeting.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class Helper {

    /**
     * Holds the open dialog, and with it the activity it was built on, until dismisDialog clears
     * it.
     */
    private static ProgressDialog dialog;

    public static void switchActivity(Context context, Class<?> cls) {
        switchActivity(context, cls, null);
    }

    public static void switchActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /** Shows a modal "loading" dialog on the given activity until dismisDialog(). */
    public static void showDialog(Context context) {
        // Closing an earlier dialog first keeps it from staying on screen after the field no
        // longer points to it.
        dismisDialog();
        dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismisDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }
    }

    /** Pixels to density-independent pixels. */
    public static int Px2Dp(Context context, int px) {
        // Adding 0.5 before the cast rounds to the nearest value: 91 px at density 2.0 gives 45.5
        // + 0.5, so 46.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** List items fade in and slide down one after another. */
    public static LayoutAnimationController getAnimationController() {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        set.addAnimation(animation);
        // Each item starts one own height above its place and slides down to it while fading in,
        // both over 300 ms.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        set.addAnimation(animation);
        // The delay of 0.5 starts each next item half an animation (150 ms) after the one before
        // it.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        return controller;
    }
}

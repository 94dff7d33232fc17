// Stand-in for the whiteboard library com.yinghe.whiteboardlib (a modified build no registry serves):
// screen helpers the app calls.
package com.yinghe.whiteboardlib.Utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ScreenUtils {

    /** Hides the soft keyboard shown for the view's window; a null view (nothing focused) is skipped. */
    public static void hideInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

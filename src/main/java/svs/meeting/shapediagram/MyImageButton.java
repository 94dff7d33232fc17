/*
 * An image button carrying a string bid, empty until setBid is called and read back with getBid;
 * its touch-listener override only forwards to the superclass.
 */
package svs.meeting.shapediagram;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;

public class MyImageButton extends AppCompatImageButton {

    String bid = "";

    public MyImageButton(Context context) {
        super(context);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    public void setBid(String id) {
        bid = id;
    }

    public String getBid() {
        return bid;
    }
}

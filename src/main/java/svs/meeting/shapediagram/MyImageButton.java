package svs.meeting.shapediagram;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;

public class MyImageButton extends AppCompatImageButton {

    String Bid = "";

    public MyImageButton(Context context) {
        super(context);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    public void setBid(String id) {
        Bid = id;
    }

    public String getBid() {
        return Bid;
    }
}

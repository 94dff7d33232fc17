/*
 * Activity that only inflates the activity_white_board layout and adds no behaviour of its own.
 */
package svs.meeting.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WhiteBoardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_board);
    }
}

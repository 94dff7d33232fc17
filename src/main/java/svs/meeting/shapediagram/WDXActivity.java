/*
 * Forwards straight to SplashActivity. Every onResume switches, and a later focus gain switches
 * again once onStart has run.
 */
package svs.meeting.shapediagram;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import svs.meeting.app.R;
import svs.meeting.app.SplashActivity;
import svs.meeting.util.Helper;

public class WDXActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wdx);


    }
    /**
     * Set in onStart and never cleared, so it only gates focus gains that come before the first
     * start.
     */
    int started = 0;
    @Override
    protected void onStart() {
        started = 1;
        super.onStart();
    }

    @Override
    protected void onResume() {
        Helper.switchActivity(this, SplashActivity.class);

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && started != 0) {
            Helper.switchActivity(this, SplashActivity.class);
        }
        super.onWindowFocusChanged(hasFocus);
    }
}

/*
 * Base for the app's screens. On creation each activity is made fullscreen, landscape, title-less
 * and kept awake, is themed red or blue from the current meeting's settings, and is added to the
 * shared activity manager. While resumed, it listens for AuthService broadcasts and turns them
 * into a tips dialog. When that dialog carries an "exit" message, either button closes the whole
 * application.
 */
package svs.meeting.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONException;

import svs.meeting.app.MyApplication;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.service.AuthService;
import svs.meeting.service.FloatMenuService;
import svs.meeting.service.LocalService;
import svs.meeting.util.ActivitysManager;
import svs.meeting.util.SharePreferenceUtil;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.StringUtils;
import svs.meeting.widgets.TipsDialogFragment;

public abstract class BaseActivity extends AppCompatActivity {
    public ActivitysManager activitysManager;

    TipsDialogFragment authorizationMessage = null;

    protected SharePreferenceUtil preferenceUtil;

    /**
     * Set to 1 in onResume.
     */
    public int activityStatus = 0; // 0 : on start; 1:on resume

    public AuthReceiver authReceiver = null;

    public int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setTheme only affects views inflated after it, so the theme is applied here during
        // onCreate.
        initTheme();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Android requires window features to be requested before any content is added to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        StatusBarHelper.translucent(this, getResources().getColor(R.color.white));

        StatusBarHelper.setStatusBarLightMode(this);

        // Registers every screen with the shared manager.
        activitysManager = ActivitysManager.getInstance();
        activitysManager.addActivity(this);

        preferenceUtil=SharePreferenceUtil.getInstance(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops the floating menu service whenever one of these screens comes to the front.
        stopService(new Intent(this, FloatMenuService.class));
        activityStatus = 1;
        // A fresh receiver is registered on every resume and unregistered in onPause, so only the
        // foreground screen shows authorization dialogs.
        registerAuth();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(authReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps the meeting's flatTheme value to a style. For example, "red" or any value containing
     * "red" gives 0 and redTheme. A missing key, an empty value, "blue", or no meeting info at all
     * gives 1 and blueTheme.
     */
    private void initTheme(){
        try{
            String flat;
            if(Config.meetingInfo == null){
                theme = 1;
            }
            else{
                if(Config.meetingInfo.has("flatTheme")){
                    flat = Config.meetingInfo.getString("flatTheme");
                } else {
                    flat = "";
                }
                if(StringUtils.isNotEmpty(flat) && flat.contains("red")){
                    theme = 0;
                }
                else{
                    theme = 1;
                }
            }
            if(theme == 0){
                setTheme(R.style.redTheme);
            }
            else{
                setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If a dialog is already visible, the new message is dropped rather than stacked. With finish
     * true, either button dismisses the dialog and exits the application; with false, either
     * button only dismisses it.
     */
    public void showAuthorizationMessage(final boolean finish, String content){
        if(this.authorizationMessage != null && this.authorizationMessage.isVisible()){
            return;
        }
        this.authorizationMessage = TipsDialogFragment.getInstance(content);
        this.authorizationMessage.show(getSupportFragmentManager(),
                "showExitView");
        this.authorizationMessage.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {

            @Override
            public void onClickOk() {
                if(finish){
                    // The dialog is dismissed allowing state loss, so a click arriving after the
                    // activity saved its state does not throw.
                    authorizationMessage.dismissAllowingStateLoss();
                    MyApplication.getInstance().exit();
                }
                else{
                    authorizationMessage.dismissAllowingStateLoss();;
                }
            }

            @Override
            public void onClickCancel() {

                if(finish){
                    authorizationMessage.dismissAllowingStateLoss();
                    MyApplication.getInstance().exit();
                }
                else{
                    authorizationMessage.dismissAllowingStateLoss();;
                }

            }
        });
    }

    /**
     * Listens only for AuthService.ACTION.
     */
    private void registerAuth(){
        IntentFilter i = new IntentFilter();
        i.addAction(AuthService.ACTION);
        authReceiver = new AuthReceiver();
        registerReceiver(authReceiver, i);
    }

    /**
     * Reads three string extras. A type of "exit" shows detail as a closing dialog, and extra is
     * shown as a plain notice unless it equals the literal string "null".
     */
    public class AuthReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!intent.getAction().equals(AuthService.ACTION))
            {
                return;
            }
            String type = intent.getStringExtra("type");
            String detail = intent.getStringExtra("detail");
            String extra = intent.getStringExtra("extra");

            if("exit".equals(type)){
                showAuthorizationMessage(true, detail);
            }

            if(!"null".equals(extra)){
                showAuthorizationMessage(false, extra);
            }
        }
    }

    /**
     * Accepts only LocalService.ACTION broadcasts and reads msgid with a default of 0.
     */
    public class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!intent.getAction().equals(LocalService.ACTION))
            {
                return;
            }
            intent.getIntExtra("msgid",0);
        }
    }

}

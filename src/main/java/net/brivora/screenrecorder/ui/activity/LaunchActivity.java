package net.brivora.screenrecorder.ui.activity;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import net.brivora.screenrecorder.task.RtmpStreamingSender;
import net.brivora.screenrecorder.task.ScreenRecorder;

import svs.meeting.app.R;
import svs.meeting.data.Config;

/**
 * The recorder's start screen. Screen record asks for the screen-capture grant, then records the
 * screen and pushes it to Config.VIDEOPUSH_URL until the screen closes; camera record opens the
 * system's video capture.
 */
public class LaunchActivity extends AppCompatActivity {
    private static final int REQUEST_MEDIA_PROJECTION = 1002;

    Button btnScreenRecord;
    Button btnCameraRecord;

    private MediaProjection mediaProjection;
    private ScreenRecorder recorder;
    private RtmpStreamingSender sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        ButterKnife.bind(this);
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_screen_record:
                if (recorder == null) {
                    MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
                }
                break;
            case R.id.btn_camera_record:
                Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (capture.resolveActivity(getPackageManager()) != null) {
                    startActivity(capture);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA_PROJECTION || resultCode != RESULT_OK) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mediaProjection = manager.getMediaProjection(resultCode, data);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels & ~1;
        int height = metrics.heightPixels & ~1;
        sender = new RtmpStreamingSender(width, height);
        sender.sendStart(Config.VIDEOPUSH_URL);
        new Thread(sender).start();
        recorder = new ScreenRecorder((flvData, type) -> sender.sendFood(flvData, type),
                width, height, 1500 * 1024, metrics.densityDpi, mediaProjection);
        recorder.start();
    }

    @Override
    protected void onDestroy() {
        if (recorder != null) {
            recorder.quit();
            sender.sendStop();
            sender.quit();
            mediaProjection.stop();
        }
        super.onDestroy();
    }
}

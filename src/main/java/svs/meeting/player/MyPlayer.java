/*
 * Extends the GSY standard video player so that a registered SeekUpdateListener hears of completed
 * seeks, pauses and the end of user seekbar drags. It also adds start and pause methods that act
 * only when the player is not already in the target state. Every listener call is skipped while no
 * listener is set.
 */
package svs.meeting.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 播放器
 */
public class MyPlayer extends StandardGSYVideoPlayer {


    /**
     * seekToTime receives the manager's current position after a seek, pause follows each video
     * pause, and setFromuser(true) follows the end of a user drag.
     */
    public interface SeekUpdateListener {
        void seekToTime(long time);
         void pause();
        /**
         * 设置标志位，true 是由用户拖动时触发的事件
         * @param fromuser
         */
        void setFromuser(boolean fromuser);
    }

    private MyPlayer.SeekUpdateListener seekUpdateListener;

    public void setSeekUpdateListener(SeekUpdateListener seekUpdateListener) {
        this.seekUpdateListener = seekUpdateListener;
    }

    public MyPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public MyPlayer(Context context) {
        super(context);
    }

    public MyPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onSeekComplete() {
        super.onSeekComplete();
        if (seekUpdateListener != null) {
            seekUpdateListener.seekToTime(getGSYVideoManager().getCurrentPosition());
        }
    }
    @Override
    public void onVideoPause() {
        super.onVideoPause();
        if (seekUpdateListener != null) {
            seekUpdateListener.pause();
        }
    }
    /**
     * 开始播放
     */
    public void start() {
        if (getGSYVideoManager() != null && getGSYVideoManager().getPlayer() != null) {
            // Skips the playing, preparing and buffering states so an active or pending playback
            // is not restarted. The UI state is set to playing only after the manager starts.
            if (mCurrentState != CURRENT_STATE_PLAYING
                    && mCurrentState != CURRENT_STATE_PREPAREING
                    && mCurrentState != CURRENT_STATE_PLAYING_BUFFERING_START) {
                getGSYVideoManager().start();
                setStateAndUi(CURRENT_STATE_PLAYING);
            }
        }
    }
    /**
     * 暂停播放
     */
    public void pause() {
        if (getGSYVideoManager() != null) {
            // A second pause call does nothing, since the state is already paused.
            if (mCurrentState != CURRENT_STATE_PAUSE) {
                getGSYVideoManager().pause();
                setStateAndUi(CURRENT_STATE_PAUSE);
            }
        }
    }




    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);
      Log.e("fromUser","fromUser:"+fromUser);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);

        Log.e("fromUser","停止拖动");

        // Only the end of a touch drag marks the seek as user-driven. onProgressChanged just logs
        // the flag.
        if(seekUpdateListener!=null){
            seekUpdateListener.setFromuser(true);
        }
    }


}

// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): the IJK decoder behind the player view.
package com.shuyu.gsyvideoplayer.player;

import android.os.SystemClock;
import android.util.Log;

/**
 * A player that decodes nothing: it keeps the source address and a play position that advances
 * with the clock while playing.
 */
public class IjkPlayerManager {
    private static final String TAG = "GSYVideoPlayer";
    private String url;
    private boolean playing;
    private long position;
    private long startedAt;

    public void setDataSource(String url) {
        this.url = url;
        position = 0;
        Log.i(TAG, "source " + url);
    }

    public void start() {
        if (playing) return;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        Log.i(TAG, "play " + url + " at " + position + " ms");
    }

    public void pause() {
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
        Log.i(TAG, "pause " + url + " at " + position + " ms");
    }

    public void seekTo(long msec) {
        position = Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
        Log.i(TAG, "seek " + url + " to " + position + " ms");
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - startedAt : position;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        pause();
        Log.i(TAG, "release " + url);
    }
}

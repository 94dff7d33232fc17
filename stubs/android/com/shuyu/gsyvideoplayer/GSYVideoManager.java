// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): the manager holding the one video that plays.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

/**
 * The single player of the process. A new video replaces the one before it.
 */
public class GSYVideoManager {
    private static GSYVideoManager sInstance;
    private IjkPlayerManager player;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    /** Stops and drops the video that plays. */
    public static void releaseAllVideos() {
        instance().releaseMediaPlayer();
    }

    public void prepare(String url) {
        releaseMediaPlayer();
        player = PlayerFactory.getPlayManager();
        player.setDataSource(url);
    }

    public void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public IjkPlayerManager getPlayer() {
        return player;
    }

    public void start() {
        if (player != null) player.start();
    }

    public void pause() {
        if (player != null) player.pause();
    }

    public void seekTo(long msec) {
        if (player != null) player.seekTo(msec);
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }
}

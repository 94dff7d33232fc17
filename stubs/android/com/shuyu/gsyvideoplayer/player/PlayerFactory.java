// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): where the app chooses the decoder (player manager).
package com.shuyu.gsyvideoplayer.player;

/**
 * Holds the player manager class chosen by the app and makes a new one for each video.
 */
public class PlayerFactory {
    private static Class<? extends IjkPlayerManager> sPlayManager = IjkPlayerManager.class;

    public static void setPlayManager(Class<? extends IjkPlayerManager> playManager) {
        sPlayManager = playManager;
    }

    public static IjkPlayerManager getPlayManager() {
        try {
            return sPlayManager.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

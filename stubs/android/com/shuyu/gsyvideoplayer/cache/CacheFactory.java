// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): where the app chooses the cache manager.
package com.shuyu.gsyvideoplayer.cache;

/**
 * Holds the cache manager class chosen by the app.
 */
public class CacheFactory {
    private static Class<? extends ProxyCacheManager> sCacheManager = ProxyCacheManager.class;

    public static void setCacheManager(Class<? extends ProxyCacheManager> cacheManager) {
        sCacheManager = cacheManager;
    }
}

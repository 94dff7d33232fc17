// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): the cache manager that saves a video while it plays.
package com.shuyu.gsyvideoplayer.cache;

/**
 * Chosen through CacheFactory.setCacheManager. The stand-in player decodes and downloads nothing,
 * so there is nothing to cache: this class only names the choice.
 */
public class ProxyCacheManager {
}

// Stands in for AndroidVideoCache 2.7.x (com.danikula.videocache.CacheListener).
package com.danikula.videocache;

import java.io.File;

/**
 * Told on the main thread how much of a URL is cached: percentsAvailable 0..100, 100 when the
 * whole file is stored in cacheFile.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}

/*
 * Callback that receives MediaCacheEvent notifications from the cache.
 */
package com.obnetor.xfdm.core.media.cache;

public interface CacheEventListener {
  void onCacheEvent(MediaCacheEvent event);
}

/*
 * Index of cached groups: lists records, removes keys, sets protection state, updates cached bytes
 * per group key, and flushes.
 */
package com.obnetor.xfdm.core.media.cache;

import java.util.List;

public interface MediaCacheIndex {
  List<MediaCacheGroupRecord> getCachedKeys();

  void flush();

  void remove(String cacheKey);

  void setProtectionState(String cacheKey, MediaCacheProtectionState state);

  void updateSpan(CacheGroupKey key, long cachedBytes);
}

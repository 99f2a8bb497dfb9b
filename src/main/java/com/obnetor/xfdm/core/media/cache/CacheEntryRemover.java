/*
 * Asynchronously removes the cache entry stored under the given cache key.
 */
package com.obnetor.xfdm.core.media.cache;

import kotlin.coroutines.Continuation;

public interface CacheEntryRemover {
  Object removeEntry(String cacheKey, Continuation $completion);
}

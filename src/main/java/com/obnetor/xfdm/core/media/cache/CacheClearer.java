/*
 * Single asynchronous operation, completed through a Kotlin Continuation, that clears the cache.
 */
package com.obnetor.xfdm.core.media.cache;

import kotlin.coroutines.Continuation;

public interface CacheClearer {
  Object clearCache(Continuation $completion);
}

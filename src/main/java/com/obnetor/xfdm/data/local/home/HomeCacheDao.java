/*
 * Suspend-style access to the cached home feed: one call reads the stored snapshot, the other
 * saves raw JSON with its fetch time.
 */
package com.obnetor.xfdm.data.local.home;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface HomeCacheDao {
    Object readHomeFeed(Continuation<? super HomeFeedCacheSnapshot> continuation);

    Object saveHomeCache(String payloadJson, long fetchedAtEpochMillis, Continuation<? super Unit> continuation);
}

package com.obnetor.xfdm.data.local.home;

import kotlin.coroutines.Continuation;

/**
 * Suspending cache access; each call hands back its result through the passed Continuation.
 */
public interface HomeCacheDao {
    Object clearHomeCache(Continuation continuation);

    Object saveHomeCache(String payloadJson, long syncedAt, Continuation continuation);
}

/*
 * Suspending store contract to save, load and clear stored ad runtime configurations.
 */
package com.obnetor.xfdm.data.local.ad;

import kotlin.coroutines.Continuation;

public interface AdCacheStore {
    Object clear(Continuation continuation);

    Object loadAds(Continuation continuation);

    Object saveAd(StoredAndroidAdRuntimeConfig storedAndroidAdRuntimeConfig, Continuation continuation);
}

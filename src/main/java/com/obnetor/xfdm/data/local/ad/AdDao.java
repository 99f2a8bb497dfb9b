/*
 * Suspending DAO contract to insert, read all and clear stored ad-free leases, plus observeAds,
 * which takes no Continuation.
 */
package com.obnetor.xfdm.data.local.ad;

import kotlin.coroutines.Continuation;

public interface AdDao {
    Object clear(Continuation continuation);

    Object getAllAds(Continuation continuation);

    Object insertAd(StoredAdFreeLease storedAdFreeLease, Continuation continuation);

    kotlinx.coroutines.flow.e observeAds();
}

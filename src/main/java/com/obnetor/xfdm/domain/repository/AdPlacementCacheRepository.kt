package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import dravovex.AdPresentationResult

interface AdPlacementCacheRepository {
    /**
     * Presents the rewarded ad of [placement], keyed by the same AdPlacementCode type as fetchAd.
     */
    suspend fun preloadAd(placement: AdPlacementCode): AdPresentationResult
}

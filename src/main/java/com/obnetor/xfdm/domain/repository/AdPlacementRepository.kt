package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import dravovex.AdLoadState

interface AdPlacementRepository {
    /**
     * Loads the ad of [placement] ahead of its presentation through AdPlacementCacheRepository.
     */
    suspend fun fetchAd(placement: AdPlacementCode): AdLoadState
}

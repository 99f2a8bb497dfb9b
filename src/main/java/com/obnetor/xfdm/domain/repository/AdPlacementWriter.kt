package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import dravovex.AdShowResult

interface AdPlacementWriter {
    /**
     * Requests the interstitial of [placement] for the page instance [value].
     */
    suspend fun saveAdPlacement(placement: AdPlacementCode, value: String): AdShowResult
}

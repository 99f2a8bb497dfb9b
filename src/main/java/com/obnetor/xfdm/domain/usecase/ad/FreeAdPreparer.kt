/*
 * Fetches an ad for the PlayerRewardedAdFree placement through the placement repository,
 * suspending until the call returns.
 */
package com.obnetor.xfdm.domain.usecase.ad

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.repository.AdPlacementRepository

class FreeAdPreparer(private val preparer: AdPlacementRepository) {
    suspend fun prepareFreeAd() = preparer.fetchAd(AdPlacementCode.PlayerRewardedAdFree)
}

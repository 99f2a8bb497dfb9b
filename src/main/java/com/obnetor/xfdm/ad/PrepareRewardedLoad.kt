/*
 * Initializes the ad provider for a placement before a rewarded load, building the request from
 * the placement's wire value and a fresh correlation id, and returns whatever initialize returns.
 */
package com.obnetor.xfdm.ad

import android.app.Activity
import com.obnetor.xfdm.core.ad.SdkRewardedRequest
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode

internal class PrepareRewardedLoad(
    private val coordinator: AdCoordinator,
    private val activity: Activity,
    private val placement: AdPlacementCode,
) {
    suspend fun run() =
        coordinator.adProvider.initialize(
            activity,
            SdkRewardedRequest(placement.wireValue, coordinator.correlationIdFactory()),
        )
}

/*
 * Starts a rewarded presentation only when an activity is current and no presentation block
 * applies, returning either failure as a result. Otherwise the result comes from the coordinator's
 * presentRewarded for that activity.
 */
package com.obnetor.xfdm.ad

import dravovex.AdPresentationResult
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode

internal class ShowRewardedResultBlock(
    private val coordinator: AdCoordinator,
    private val placement: AdPlacementCode,
    private val correlationId: String,
) {
    suspend fun run(): AdPresentationResult {
        val presentationActivity = coordinator.currentActivity()
            ?: return AdPresentationResult.PresentationActivityUnavailable
        coordinator.presentationBlockReason()?.let {
            return AdPresentationResult.PresentationBlocked(it)
        }
        return coordinator.presentRewarded(presentationActivity, placement, correlationId)
    }
}

/*
 * Records one step of the ad coordinator's lifecycle for an AdEventListener, tagged with an
 * optional placement, a correlation id and optional outcome and elapsed-time bucket strings.
 */
package com.obnetor.xfdm.ad

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode

data class AdCoordinatorEvent(
    val type: Type,
    val placement: AdPlacementCode?,
    val correlationId: String,
    val outcome: String? = null,
    val elapsedBucket: String? = null
) {
    enum class Type {
        InitializationStarted,
        InitializationCompleted,
        RequestStarted,
        LoadSucceeded,
        ShowStarted,
        RewardCallbackReceived,
        RequestCompleted
    }
}

/*
 * Rewarded request: placement code and correlation ID, without a page instance.
 */
package com.obnetor.xfdm.core.ad

data class SdkRewardedRequest(
    val placementCode: String,
    val correlationId: String,
)

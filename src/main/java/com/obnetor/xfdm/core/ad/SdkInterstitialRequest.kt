/*
 * Interstitial request: placement code plus correlation and page instance identifiers.
 */
package com.obnetor.xfdm.core.ad

data class SdkInterstitialRequest(
    val placementCode: String,
    val correlationId: String,
    val pageInstanceId: String,
)

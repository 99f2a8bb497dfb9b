/*
 * An immutable snapshot of the home ad state. The defaults hide ads, leave no page instance and
 * keep the interstitial waiting.
 */
package com.obnetor.xfdm.feature.home

data class HomeAdvertisingUiState(
    val operationalAdsVisible: Boolean = false,
    val pageInstanceId: String? = null,
    val interstitialState: HomeInterstitialState = HomeInterstitialState.Waiting,
)

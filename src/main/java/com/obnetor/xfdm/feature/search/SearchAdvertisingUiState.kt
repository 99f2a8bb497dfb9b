/*
 * Holds the search screen's ad state; by default there is no banner, no page instance id, and the
 * interstitial is Waiting.
 */
package com.obnetor.xfdm.feature.search

import dravovex.OperationalAdMaterial

data class SearchAdvertisingUiState(
    val banner: OperationalAdMaterial? = null,
    val pageInstanceId: String? = null,
    val interstitialState: SearchInterstitialState = SearchInterstitialState.Waiting,
)

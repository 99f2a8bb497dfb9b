/*
 * Interstitial ad outcomes: loaded, show started or suppressed, closed, or failed with a failure
 * category.
 */
package com.obnetor.xfdm.core.ad

sealed interface InterstitialState {
    data object Loaded : InterstitialState
    data object ShowStarted : InterstitialState
    data object PresentationSuppressed : InterstitialState
    data object Closed : InterstitialState
    data class Failed(val category: AdSdkFailureCategory) : InterstitialState
}

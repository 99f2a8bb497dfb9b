/*
 * Declares three states whose ordinals follow Waiting, Requesting, then Finished.
 */
package com.obnetor.xfdm.feature.search

enum class SearchInterstitialState {
    Waiting,
    Requesting,
    Finished,
}

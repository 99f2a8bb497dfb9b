/*
 * Names the three states of the interstitial shown on play entry.
 */
package com.obnetor.xfdm.feature.play

enum class PlayEntryInterstitialState {
    Waiting,
    Requesting,
    Finished,
}

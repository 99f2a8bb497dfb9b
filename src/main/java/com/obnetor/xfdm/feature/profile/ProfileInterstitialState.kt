/*
 * Three states for a profile interstitial: waiting, requesting, finished.
 */
package com.obnetor.xfdm.feature.profile

enum class ProfileInterstitialState {
    Waiting,
    Requesting,
    Finished,
}

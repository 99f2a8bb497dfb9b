/*
 * Three states whose ordinals follow declaration order: Waiting 0, Requesting 1, Finished 2.
 */
package com.obnetor.xfdm.feature.home

enum class HomeInterstitialState {
    Waiting,
    Requesting,
    Finished,
}

/*
 * Stages of rewarded preparation: waiting, preparing, ready or unavailable.
 */
package com.obnetor.xfdm.feature.play

enum class RewardedPreparationState {
    Waiting,
    Preparing,
    Ready,
    Unavailable,
}

/*
 * Tracks picture-in-picture state, and the combined flag is true when either the active or the
 * transitioning flag is set.
 */
package com.obnetor.xfdm.feature.play

data class PlaybackPictureInPictureUiState(
    val isActive: Boolean = false,
    val isTransitioning: Boolean = false,
) {
    val isActiveOrTransitioning: Boolean
        get() = isActive || isTransitioning
}

/*
 * Records the episode, source and the playing and fullscreen flags taken at a pause.
 */
package com.obnetor.xfdm.feature.play

internal data class RewardedPlaybackPauseSnapshot(val episodeId: Long, val sourceCode: String, val wasPlaying: Boolean, val wasFullscreen: Boolean) {
    /**
     * True only if playback was running and both episode and source still match.
     */
    fun matchesPlayback(episodeId: Long, currentSourceCode: String): Boolean {
        return wasPlaying && this.episodeId == episodeId && sourceCode == currentSourceCode
    }
}

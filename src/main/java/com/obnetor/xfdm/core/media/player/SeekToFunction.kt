/*
 * Wraps an ExoPlayer as a file-private (Long) -> Unit function that seeks the player to the given
 * millisecond position.
 */
package com.obnetor.xfdm.core.media.player

import androidx.media3.exoplayer.ExoPlayer

private class SeekToFunction(private val receiver: ExoPlayer) : (Long) -> Unit {
    override fun invoke(positionMs: Long) = receiver.seekTo(positionMs)
}

package com.obnetor.xfdm.core.media.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import playback.PlaySession

/** Empty content for the player surface slot. */
internal val PlayerSurfaceContentLambda: @Composable BoxScope.(
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    isPlaying: Boolean,
    isBuffering: Boolean,
    isMuted: Boolean,
    playSession: PlaySession,
) -> Unit = { _, _, _, _, _, _, _ -> }

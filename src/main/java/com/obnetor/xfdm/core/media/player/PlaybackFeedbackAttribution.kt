package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode
import java.time.Instant

/**
 * Value with an optional player code, HLS flag and timestamp, and a required playback mode.
 */
data class PlaybackFeedbackAttribution(
    val playerCode: String?,
    val isHls: Boolean?,
    val occurredAt: Instant?,
    val playbackMode: BrasaNexPlaybackMode
)

package app.cast.session

import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus

/**
 * State of the active cast session.
 */
data class CastSession(
    val connected: Boolean,
    val device: CastDevice?,
    val episodeId: Long?,
    val playback: CastPlaybackStatus,
    /** Playback position in milliseconds. */
    val positionMs: Long,
    val durationMs: Long,
    /** True while device discovery is running. */
    val discovering: Boolean,
)

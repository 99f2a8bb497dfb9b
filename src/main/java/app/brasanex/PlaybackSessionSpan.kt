package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlaybackSessionSpanOp

/**
 * Span of one operation within a session, as offsets in milliseconds.
 */
data class PlaybackSessionSpan(
    val op: PlaybackSessionSpanOp,
    val startOffsetMs: Long,
    val endOffsetMs: Long,
)

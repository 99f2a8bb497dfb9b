/*
 * Holds one route candidate's diagnostic row: server order, source identity, a probe outcome that
 * may be null, bucketed byte and time figures, and whether it won.
 */
package com.obnetor.xfdm.core.media.route

import com.obnetor.xfdm.domain.model.play.PlaybackProbeOutcome

data class PlaybackRouteCandidateDiagnostic(
    val serverOrder: Int,
    val sourceCode: String,
    val sourceName: String,
    val probeOutcome: PlaybackProbeOutcome?,
    val validBytesBucket: String,
    val elapsedBucket: String,
    val isWinner: Boolean,
    val cacheContextValid: Boolean,
)

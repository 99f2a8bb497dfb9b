package com.obnetor.xfdm.core.observability

data class PlaybackQoeSessionReport(
    val sessionId: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long,
    val tags: Map<*, *>,
    val measurements: Map<*, *>,
    val spans: List<*>,
    val forceSample: Boolean,
)

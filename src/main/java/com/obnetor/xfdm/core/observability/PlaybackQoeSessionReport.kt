/*
 * Summarises one playback session: its time window, tags, numeric measurements, spans and a flag
 * that forces sampling.
 */
package com.obnetor.xfdm.core.observability

data class PlaybackQoeSessionReport(
    val sessionId: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long,
    val tags: Map<String, String>,
    val measurements: Map<String, Double>,
    val spans: List<PlaybackQoeSpan>,
    val forceSample: Boolean,
)

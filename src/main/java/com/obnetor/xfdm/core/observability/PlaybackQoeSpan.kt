/*
 * One timed playback operation, with its start and end in epoch milliseconds.
 */
package com.obnetor.xfdm.core.observability

data class PlaybackQoeSpan(
    val op: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long,
)

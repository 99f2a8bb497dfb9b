/*
 * Carries one playback session's error, with tags and an optional cause.
 */
package com.obnetor.xfdm.core.observability

data class PlaybackQoeErrorReport(
    val sessionId: String,
    val atEpochMs: Long,
    val tags: Map<String, String>,
    val cause: Throwable?,
)

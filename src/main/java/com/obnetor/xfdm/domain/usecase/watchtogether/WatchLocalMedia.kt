/*
 * Local media record: epoch, content identity, timeline revision, nullable duration, and failed
 * and mismatch flags that default to false.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

data class WatchLocalMedia(
    val mediaEpoch: Long,
    val contentIdentity: String,
    val timelineRevision: String,
    val durationMs: Long?,
    val failed: Boolean = false,
    val mismatch: Boolean = false,
)

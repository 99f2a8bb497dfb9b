/*
 * State carried from one sync tick to the next; the defaults describe a fresh session with a
 * one-shot pending, factor 1.0, no seek lead and nothing applied yet.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

data class WatchSyncMemory(
    val appliedDirective: WatchPlaybackKey? = null,
    val appliedEpoch: Long? = null,
    val pendingOneShot: Boolean = true,
    val lastHardSeekAtMs: Long? = null,
    val factor: Float = 1.0f,
    val appliedRate: Float? = null,
    val playing: Boolean? = null,
    val seekLeadMs: Long = 0L,
    val awaitingSeekSettle: Boolean = false,
    val seekActivitySeen: Boolean = false
)

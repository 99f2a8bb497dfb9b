/*
 * One sync tick's result: the memory to carry forward, intents to run, the status and an optional
 * drift.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

data class WatchSyncStep(
    val memory: WatchSyncMemory,
    val actions: List<PlaybackIntent>,
    val status: WatchSyncStatus,
    val driftMs: Long?
)

package com.obnetor.xfdm.domain.usecase.watchtogether

/**
 * Plain set of sync status constants, with no data or behaviour.
 */
enum class WatchSyncStatus {
    Syncing,
    Buffering,
    Correcting,
    Synced,
}

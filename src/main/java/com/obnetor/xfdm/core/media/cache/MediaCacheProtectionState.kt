package com.obnetor.xfdm.core.media.cache

/**
 * Only Disposable lets next-episode prefetch write into a group.
 */
enum class MediaCacheProtectionState {
    Disposable,
    Protected,
    Downloading,
    OfflinePlayback,
}

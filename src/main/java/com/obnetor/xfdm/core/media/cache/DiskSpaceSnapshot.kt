package com.obnetor.xfdm.core.media.cache

/**
 * Size and free space of the volume that holds the media cache.
 */
data class DiskSpaceSnapshot(
    val totalBytes: Long,
    val availableBytes: Long,
)

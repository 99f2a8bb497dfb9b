/*
 * Holds the storage screen's byte figures together with cache and download settings, and derives
 * cache, used and low-storage values from them. By default every figure is zero and
 * storageMeasured is false.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel

data class MediaStorageManagementState(
    val downloadBytes: Long = 0L,
    val downloadCount: Int = 0,
    val totalBytes: Long = 0L,
    val availableBytes: Long = 0L,
    val streamingCacheBytes: Long = 0L,
    val imageCacheBytes: Long = 0L,
    val reservedBytes: Long = 0L,
    val otherAppDataBytes: Long = 0L,
    val storageMeasured: Boolean = false,
    val cacheLevel: XfdmMediaCacheLevel = XfdmMediaCacheLevel.Default,
    val onlineMediaCacheWifiOnly: Boolean = false,
    val offlineDownloadsWifiOnly: Boolean = true,
    val offlineDownloadsMaxParallel: Int = 3,
    val deletingAll: Boolean = false,
    val feedback: String? = null,
) {
    val totalCacheBytes: Long
        get() = streamingCacheBytes + imageCacheBytes

    /**
     * Adds downloads, both caches and other app data. For example, 100 + 30 + 20 + 50 MB gives 200
     * MB.
     */
    val usedBytes: Long
        get() = downloadBytes + totalCacheBytes + otherAppDataBytes

    /**
     * Reports low only when totalBytes is nonzero, so the all-zero defaults never report low
     * storage.
     */
    val isStorageLow: Boolean
        get() = totalBytes > 0L && reservedBytes > availableBytes
}

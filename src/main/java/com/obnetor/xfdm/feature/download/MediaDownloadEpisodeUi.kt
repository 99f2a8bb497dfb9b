/*
 * Holds one episode row's display data and derives its progress and remaining time from the byte
 * counts.
 */
package com.obnetor.xfdm.feature.download

import app.cache.store.LicenseState
import app.cache.store.MediaDownloadItem

data class MediaDownloadEpisodeUi(
    val item: MediaDownloadItem,
    val offlinePlaybackResult: LicenseState?,
    val label: String,
    val title: String,
    val downloadedBytes: Long,
    val expectedBytes: Long,
    val bytesPerSecond: Long?,
) {
    val sourceName: String
        get() = item.plan.id.value

    /**
     * An expectedBytes of zero or less counts as 1, so any downloaded bytes show as full.
     */
    fun progress(): Float =
        (downloadedBytes.toFloat() / expectedBytes.coerceAtLeast(1L).toFloat()).coerceIn(0f, 1f)

    /**
     * Returns null without a positive speed; division truncates, so 2500 bytes at 1000 B/s gives
     * 2.
     */
    fun estimateRemainingSeconds(): Long? {
        val speed = bytesPerSecond?.takeIf { it > 0L } ?: return null
        val remaining = (expectedBytes - downloadedBytes).coerceAtLeast(0L)
        return (remaining / speed).coerceAtLeast(0L)
    }
}

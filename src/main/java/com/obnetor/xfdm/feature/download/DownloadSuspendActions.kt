package com.obnetor.xfdm.feature.download

/**
 * Measures the space taken by the image cache and by all of the app's data.
 */
interface DownloadSuspendActions {
    suspend fun imageCacheBytes(): Long

    suspend fun appDataBytes(): Long
}

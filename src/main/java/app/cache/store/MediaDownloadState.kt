/*
 * Lists the states a download can be in, and an exhaustive when over this sealed interface must
 * handle all six.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure

sealed interface MediaDownloadState {
    data object Queued : MediaDownloadState
    /**
     * Progress carries its own expectedBytes, and bytesPerSecond is nullable, so readers must
     * handle a missing rate.
     */
    data class Downloading(
        val downloadedBytes: Long,
        val expectedBytes: Long,
        val bytesPerSecond: Long?,
    ) : MediaDownloadState
    data object Paused : MediaDownloadState
    data object TransferCompleteAwaitingAuthorization : MediaDownloadState
    data class Failed(val reason: MediaDownloadFailure) : MediaDownloadState
    data object RepairRequired : MediaDownloadState
}

/*
 * Models a download request's outcome: either acceptance with a download id, or a rejection that
 * carries a failure reason.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure

sealed interface DownloadRequestResult {
    data class Accepted(
        val id: MediaDownloadId,
        val created: Boolean = true
    ) : DownloadRequestResult

    /**
     * The byte counts and the retry delay are null unless the rejecting code supplies them.
     */
    data class Rejected(
        val reason: MediaDownloadFailure,
        val requiredBytes: Long? = null,
        val reservedBytes: Long? = null,
        val blockedByReserve: Boolean = false,
        val retryAfterSeconds: Int? = null
    ) : DownloadRequestResult
}

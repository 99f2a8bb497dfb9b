package com.obnetor.xfdm.core.media.download

/**
 * Progress of a download that the manager is running now, read from its current downloads.
 */
internal data class LiveDownloadState(
    val bytesDownloaded: Long,
    val contentLength: Long,
)

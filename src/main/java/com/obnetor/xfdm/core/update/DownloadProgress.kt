package com.obnetor.xfdm.core.update

/** Bytes written so far out of the declared artifact size. */
data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long,
)

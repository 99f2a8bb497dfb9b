package com.obnetor.xfdm.core.media.download

/**
 * Expected size and optional `If-Range` validator for a progressive MP4 download.
 *
 * @property expectedBytes The resource's total size in bytes.
 * @property ifRange Validator value for range requests, or `null` when there is none.
 */
data class Mp4DownloadContract(
    val expectedBytes: Long,
    val ifRange: String? = null,
)

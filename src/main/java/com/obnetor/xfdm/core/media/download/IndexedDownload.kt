/*
 * Holds one download's recorded state, sizes, cache key and failure details, which the state
 * tracker merges with live progress.
 */
package com.obnetor.xfdm.core.media.download

import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState.Failure
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState.State

internal data class IndexedDownload(
    val id: String,
    val state: State,
    val bytesDownloaded: Long,
    val contentLength: Long,
    val cacheKey: String?,
    val failure: Failure?,
    val retryAfterSeconds: Long?,
)

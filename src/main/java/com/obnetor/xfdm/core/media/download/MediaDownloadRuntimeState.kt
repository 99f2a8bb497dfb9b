/*
 * Immutable snapshot of one download: its lifecycle state, its byte progress against total length,
 * and, where relevant, a failure category, measured network speed and retry delay.
 */
package com.obnetor.xfdm.core.media.download

data class MediaDownloadRuntimeState(
    val id: String,
    val state: State,
    val bytesDownloaded: Long,
    val contentLength: Long,
    val failure: Failure?,
    val networkBytesPerSecond: Long?,
    val retryAfterSeconds: Long?,
) {
    enum class State {
        Queued,
        Downloading,
        Paused,
        Completed,
        Failed,
        Removing,
    }

    enum class Failure {
        Authorization,
        RateLimited,
        Network,
        Storage,
        Source,
        RevisionChanged,
        Unexpected,
    }
}

/*
 * Builds runtime download states by merging indexed entries with live progress and per-download
 * throughput. For each downloading entry that has a cache key, snapshot feeds that key's network
 * byte count to a meter stored under the download id. Meters for ids that are no longer
 * downloading are then dropped, and their cache keys are passed to forgetKey.
 */
package com.obnetor.xfdm.core.media.download

import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState.State
import throughput.ThroughputEstimator

internal class MediaDownloadStateTracker(
    /** Returns the network byte count recorded for a cache key. */
    private val networkBytesFor: (String) -> Long,
    private val forgetKey: (String) -> Unit,
    private val meterFactory: () -> ThroughputEstimator = { ThroughputEstimator() },
) {
    private data class Tracked(val cacheKey: String, val meter: ThroughputEstimator)

    private val trackedByKey = mutableMapOf<String, Tracked>()

    fun snapshot(
        indexed: List<IndexedDownload>,
        live: Map<String, LiveDownloadState>,
        nowNanos: Long,
    ): List<MediaDownloadRuntimeState> {
        val active = mutableSetOf<String>()
        val result = indexed.map { indexed ->
            val live = live[indexed.id].takeIf { indexed.state == State.Downloading }
            val cacheKey = indexed.cacheKey
            // Throughput is sampled only for downloading entries that have a cache key.
            val network = if (indexed.state == State.Downloading && cacheKey != null) {
                active += indexed.id
                meterFor(indexed.id, cacheKey)
                    .addSample(networkBytesFor(cacheKey), nowNanos)
            } else null
            // Bytes take the larger of the indexed and live counts, and length prefers a positive
            // live value. Example: indexed 500/0 with live 800/2000 gives 800 of 2000.
            MediaDownloadRuntimeState(
                id = indexed.id,
                state = indexed.state,
                bytesDownloaded = maxOf(indexed.bytesDownloaded, live?.bytesDownloaded ?: 0L),
                contentLength = live?.contentLength?.takeIf { it > 0 } ?: indexed.contentLength,
                failure = indexed.failure,
                networkBytesPerSecond = network,
                retryAfterSeconds = indexed.retryAfterSeconds,
            )
        }
        (trackedByKey.keys - active).forEach {
            // Drops the meters of ids not downloading in this snapshot, so a later restart begins
            // with a fresh meter.
            trackedByKey.remove(it)?.let { tracked -> forgetKey(tracked.cacheKey) }
        }
        return result
    }

    /** Returns the meter for [id], starting a new one when its cache key changed. */
    private fun meterFor(id: String, cacheKey: String): ThroughputEstimator {
        val tracked = trackedByKey[id]
        if (tracked != null && tracked.cacheKey == cacheKey) return tracked.meter
        // Forgets the previous key before replacing the meter; the new meter holds no earlier
        // samples.
        tracked?.let { forgetKey(it.cacheKey) }
        val meter = meterFactory()
        trackedByKey[id] = Tracked(cacheKey, meter)
        return meter
    }
}

/*
 * Warms the cache with the last part of an MP4 resource, so the MOOV box can be read without
 * fetching the whole file first. prefetch checks the factory, the write gate, the session lookup
 * and the probed length. It then hands the computed tail range to cacheRange. cacheRange runs a
 * blocking CacheWriter on the IO dispatcher and ties coroutine cancellation to the writer's own
 * cancel.
 */
package com.obnetor.xfdm.core.media.cache

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** Prefetches the tail of an MP4 file, where the MOOV box may live, into the cache. */
internal class Mp4MoovPrefetcher(
    private val dataSourceFactory: CacheDataSource.Factory?,
    private val writeGate: MediaCacheWriteGate,
    private val keyResolver: MediaSessionRegistry,
    private val contentLengthProbe: ContentLengthProbe,
) {
    suspend fun prefetch(url: String) {
        try {
            val factory = dataSourceFactory ?: return
            if (!writeGate.isOpen()) return
            keyResolver.findByResourceUrl(url) ?: return
            val contentLength = contentLengthProbe.removeEntry(url) ?: return
            if (contentLength <= 0L) return

            // For a 5 MiB file, start is 3 MiB and the last 2 MiB are cached. For a 1 MiB file,
            // start clamps to 0 and the whole file is cached.
            val start = maxOf(contentLength - PREFETCH_LIMIT, 0L)
            cacheRange(factory, url, start, contentLength - start)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            // Warmup is best-effort only.
        }
    }

    suspend fun cacheRange(factory: CacheDataSource.Factory, url: String, position: Long, length: Long) {
        if (length <= 0L) return
        coroutineScope {
            val spec = DataSpec.Builder()
                .setUri(url)
                .setPosition(position)
                .setLength(length)
                .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                .build()
            val writer = CacheWriter(factory.createDataSource(), spec, null, null)
            // UNDISPATCHED runs the helper up to awaitCancellation before the blocking write
            // begins. It is therefore already waiting when writer.cache() starts, and cancelling
            // the scope reaches writer.cancel().
            val cancelHelper = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    writer.cancel()
                }
            }
            // Cancelling the helper in finally also lets coroutineScope return, since the scope
            // waits for all its children and this child never finishes on its own.
            try {
                runInterruptible(Dispatchers.IO) {
                    writer.cache()
                }
            } finally {
                // CacheWriter is blocking, so coroutine cancellation alone cannot stop the current read loop.
                cancelHelper.cancel()
            }
        }
    }

    private companion object {
        /** Warm only the tail range where MOOV typically lives. */
        const val PREFETCH_LIMIT: Long = 2L * 1024 * 1024
    }
}

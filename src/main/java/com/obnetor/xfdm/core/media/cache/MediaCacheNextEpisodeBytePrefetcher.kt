package com.obnetor.xfdm.core.media.cache

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import com.obnetor.xfdm.domain.model.play.PlaybackCacheKind
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import playback.request.SegmentRequest

/**
 * Warms the cache for the next episode's MP4 by caching its head bytes and moov. Any skipped
 * condition, timeout or failure returns false instead of throwing.
 */
internal class MediaCacheNextEpisodeBytePrefetcher(
    private val dataSourceFactory: CacheDataSource.Factory?,
    private val writeGate: MediaCacheWriteGate,
    private val keyResolver: MediaSessionRegistry,
    private val groupIndex: MediaCacheIndex,
    private val contentLengthProbe: ContentLengthProbe,
    private val timeoutMillis: Long = 10_000L,
) : MediaSegmentWriter {

    private val mp4MoovPrefetcher = Mp4MoovPrefetcher(
        dataSourceFactory = dataSourceFactory,
        writeGate = writeGate,
        keyResolver = keyResolver,
        contentLengthProbe = contentLengthProbe,
    )

    override suspend fun writeSegment(nextEpisodeId: Long, request: SegmentRequest): Boolean {
        val factory = dataSourceFactory ?: return false
        if (!writeGate.isOpen()) return false
        if (request.localSource != null || request.drmConfig != null) return false
        val ctx = request.cacheContext ?: return false
        if (ctx.kind != PlaybackCacheKind.Mp4) return false
        val mediaUrl = request.urls.firstOrNull()?.url ?: return false
        if (mediaUrl.isBlank()) return false

        // A random suffix keeps concurrent warmups for the same episode from sharing a session id.
        val warmupSessionId = "next-byte-warmup-$nextEpisodeId-${UUID.randomUUID()}"
        return try {
            withTimeout(timeoutMillis) {
                keyResolver.registerSession(
                    MediaSessionDescriptor(
                        sessionId = warmupSessionId,
                        episodeId = nextEpisodeId,
                        context = ctx.toMediaCacheContext(),
                        rendition = MediaRendition("source"),
                    ),
                )
                val locator = keyResolver.findByResourceUrl(mediaUrl) ?: return@withTimeout false
                val key = locator.cacheKey.group
                // Groups in any state other than Disposable are left untouched. A group with no
                // cached key counts as unprotected.
                if (isGroupProtected(groupIndex, key.groupHash)) return@withTimeout false
                groupIndex.updateSpan(key, System.currentTimeMillis())

                cacheHeadRange(factory, mediaUrl)
                mp4MoovPrefetcher.prefetch(mediaUrl)
                true
            }
        } catch (_: TimeoutCancellationException) {
            false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            false
        } finally {
            // Runs on every exit path, so the temporary session never outlives this call.
            keyResolver.removeSession(warmupSessionId)
        }
    }

    private fun isGroupProtected(index: MediaCacheIndex, groupHash: String): Boolean =
        index.cachedKeys.firstOrNull { it.groupHash == groupHash }?.protectionState.let { state ->
            state != null && state != MediaCacheProtectionState.Disposable
        }

    private suspend fun cacheHeadRange(factory: CacheDataSource.Factory, mediaUrl: String) =
        coroutineScope {
            val dataSpec = DataSpec.Builder()
                .setUri(mediaUrl)
                .setPosition(0L)
                .setLength(NEXT_EPISODE_BYTE_CACHE_HEAD_BYTES.toLong())
                .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                .build()
            val cacheWriter = CacheWriter(
                factory.createDataSource(),
                dataSpec,
                null,
                null,
            )
            // Stops the blocking cache write as soon as this scope is cancelled.
            val cancellationListener = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } catch (error: Throwable) {
                    // cancel() makes the blocking cache() return. Rethrowing keeps this child
                    // cancelled.
                    cacheWriter.cancel()
                    throw error
                }
            }
            try {
                // Also interrupts the IO thread on cancellation.
                runInterruptible(Dispatchers.IO) { cacheWriter.cache() }
            } finally {
                // Without this, coroutineScope would wait forever on awaitCancellation after a
                // successful write.
                cancellationListener.cancel()
            }
        }

    private companion object {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        const val NEXT_EPISODE_BYTE_CACHE_HEAD_BYTES = 2 * 1024 * 1024
    }
}

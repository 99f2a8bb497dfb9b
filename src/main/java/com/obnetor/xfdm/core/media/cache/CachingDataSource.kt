/*
 * A media3 DataSource that sends each open either through a cache-backed source or straight
 * upstream, and falls back to upstream when the cache fails. open looks up the request URI through
 * keyResolver, picks cacheFactory or bypassFactory according to writeGate, logs a route event, and
 * hands the chosen source to openSource, which attaches the registered transfer listeners. read
 * counts delivered bytes so that a cache read error can resume upstream at the same offset through
 * reopenFromPosition. close reports the active group's size and resets all per-open state, which
 * is why open calls it first.
 */
package com.obnetor.xfdm.core.media.cache

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

class CachingDataSource(
    private val upstreamFactory: DataSource.Factory,
    private val cacheFactory: DataSource.Factory?,
    private val bypassFactory: DataSource.Factory?,
    private val keyResolver: MediaSessionRegistry,
    private val writeGate: MediaCacheWriteGate,
    private val accessRecorder: MediaCacheIndex?,
    private val onCacheFailure: () -> Unit,
    private val cachedBytesProbe: ContentLengthResolver?,
    private val usageCalculator: ContentSizeReader?,
    private val eventLogger: CacheEventListener,
) : DataSource {
    /**
     * Kept here so listeners added before open also reach every later source, including fallback
     * sources made during read.
     */
    private val transferListeners = mutableListOf<TransferListener>()
    private var currentSource: DataSource? = null
    private var currentSpec: DataSpec? = null
    /**
     * Bytes handed to the caller since open, relative to dataSpec.position; this is the resume
     * offset after a cache failure.
     */
    private var bytesRead: Long = 0
    /**
     * True only while a cache-route source serves reads; read rethrows errors unchanged when this
     * is false.
     */
    private var usingCache = false
    private var activeEntry: ResolvedMediaCacheKey? = null

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
        currentSource?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        close()
        currentSpec = dataSpec
        bytesRead = 0

        val found = keyResolver.findByResourceUrl(dataSpec.uri.toString())
        // With the gate closed, bypassFactory is used; if it yields a source, the request still
        // counts as a cache route.
        val factory = if (writeGate.isOpen()) cacheFactory else bypassFactory
        val cacheSource = factory?.takeIf { found != null }?.createDataSource()

        // Reason order: no matching entry first, then a null cacheFactory, otherwise the gate was
        // closed and bypassFactory was null.
        if (cacheSource == null || found == null) {
            usingCache = false
            eventLogger.onCacheEvent(
                MediaCacheEvent.Route(
                    decision = MediaCacheRouteDecision.Bypass,
                    bypassReason =
                        when {
                            found == null -> MediaCacheRouteBypassReason.NoMatchingContext
                            cacheFactory == null -> MediaCacheRouteBypassReason.CacheUnavailable
                            else -> MediaCacheRouteBypassReason.WritesDisabled
                        },
                ),
            )
            return openSource(upstreamFactory.createDataSource(), dataSpec)
        }

        try {
            keyResolver.addSessionToGroup(found.sessionId, found.cacheKey.group.groupHash)
            accessRecorder?.updateSpan(found.cacheKey.group, System.currentTimeMillis())
            usingCache = true
            activeEntry = found

            // The probe only sets the Hit or Miss label: a null probe or zero bytes counts as
            // Miss, and the cache source opens either way.
            val probedBytes = cachedBytesProbe?.resolveLength(
                found.cacheKey.value,
                dataSpec.position,
                dataSpec.length,
            ) ?: 0L
            eventLogger.onCacheEvent(
                MediaCacheEvent.Route(
                    decision = if (probedBytes > 0L) {
                        MediaCacheRouteDecision.Hit
                    } else {
                        MediaCacheRouteDecision.Miss
                    },
                    keySchema = found.keySchema,
                    groupHashPrefix = found.cacheKey.group.groupHash.take(12),
                    kind = found.kind.wireValue,
                    rendition = found.rendition.value,
                ),
            )
            return openSource(cacheSource, dataSpec)
        } catch (_: IOException) {
            cacheSource.close()
            usingCache = false
            eventLogger.onCacheEvent(
                MediaCacheEvent.Failure(
                    stage = MediaCacheFailureStage.CacheOpen,
                    keySchema = found.keySchema,
                    groupHashPrefix = found.cacheKey.group.groupHash.take(12),
                ),
            )
            onCacheFailure()
            return openSource(upstreamFactory.createDataSource(), dataSpec)
        }
    }

    /**
     * Only cache-route errors are recovered, and only once per failing read; upstream errors
     * propagate as they are.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = try {
        readFromSource(buffer, offset, length)
    } catch (error: IOException) {
        if (!usingCache) {
            throw error
        }

        // Resolves the entry again from the spec instead of using activeEntry, so the event fields
        // may be null.
        val found = currentSpec?.uri?.toString()?.let(keyResolver::findByResourceUrl)
        eventLogger.onCacheEvent(
            MediaCacheEvent.Failure(
                stage = MediaCacheFailureStage.CacheRead,
                keySchema = found?.keySchema,
                groupHashPrefix = found?.cacheKey?.group?.groupHash?.take(12),
            ),
        )
        onCacheFailure()
        // If the single retry also fails, the retry error is thrown with the first error attached
        // as suppressed.
        try {
            reopenFromPosition()
            readFromSource(buffer, offset, length)
        } catch (retryError: IOException) {
            retryError.addSuppressed(error)
            throw retryError
        }
    }

    override fun getUri(): Uri? = currentSource?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = currentSource?.responseHeaders.orEmpty()

    /**
     * Runs at the start of every open, so it must leave the instance ready for a fresh request.
     */
    override fun close() {
        currentSource?.close()
        activeEntry?.let { entry ->
            eventLogger.onCacheEvent(
                MediaCacheEvent.GroupSize(
                    keySchema = entry.keySchema,
                    groupHashPrefix = entry.cacheKey.group.groupHash.take(12),
                    bytes = usageCalculator?.getSize("xfdm-m1/${entry.cacheKey.group.groupHash}/") ?: 0L,
                ),
            )
        }
        currentSource = null
        currentSpec = null
        activeEntry = null
        bytesRead = 0
        usingCache = false
    }

    /**
     * Listeners are attached before open so they observe the open transfer itself.
     */
    private fun openSource(source: DataSource, dataSpec: DataSpec): Long {
        transferListeners.forEach(source::addTransferListener)
        currentSource = source
        return source.open(dataSpec)
    }

    /**
     * Only positive counts are added, so an end-of-input result (negative) leaves bytesRead
     * unchanged.
     */
    private fun readFromSource(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = requireNotNull(currentSource).read(buffer, offset, length)
        if (read > 0) {
            bytesRead += read
        }
        return read
    }

    /**
     * Reads and discards bytes in chunks of at most SkipBufferSize; skipping 20000 bytes with full
     * reads takes 8192, 8192, then 3616. The source ending early raises an IOException.
     */
    private fun skipCachedPrefix(bytesToSkip: Long) {
        if (bytesToSkip <= 0L) {
            return
        }

        val scratch = ByteArray(SkipBufferSize)
        val source = requireNotNull(currentSource)
        var remaining = bytesToSkip
        while (remaining > 0L) {
            val read = source.read(scratch, 0, remaining.coerceAtMost(scratch.size.toLong()).toInt())
            if (read < 0) {
                throw IOException("upstream ended while skipping cached prefix")
            }
            remaining -= read.toLong()
        }
    }

    /**
     * First tries an upstream open at spec.subrange(bytesRead); for a spec at position 1000 with
     * 5000 bytes read, that opens at 6000. If that open fails, it opens the full spec and reads
     * past the 5000 bytes instead.
     */
    private fun reopenFromPosition() {
        val spec = requireNotNull(currentSpec)
        val fromPosition = bytesRead
        try {
            currentSource?.close()
        } catch (_: IOException) {
            // Ignored; the source is replaced below.
        }

        // Cleared before reopening so any later read error propagates instead of looping into
        // another fallback.
        usingCache = false
        try {
            openSource(upstreamFactory.createDataSource(), spec.subrange(fromPosition))
        } catch (_: IOException) {
            try {
                currentSource?.close()
            } catch (_: IOException) {
                // Ignored; the source is replaced below.
            }
            openSource(upstreamFactory.createDataSource(), spec)
            skipCachedPrefix(fromPosition)
        }
    }

    companion object {
        private const val SkipBufferSize = 8 * 1024
    }
}

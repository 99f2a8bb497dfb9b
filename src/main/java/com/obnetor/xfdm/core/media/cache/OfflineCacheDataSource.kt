/*
 * Wraps another DataSource and passes every call through unchanged, while logging each open,
 * failed open, failed read and close to PlaybackTraceLogger. Each successful open gets a request
 * number for this instance and a record of its position, requested length and bytes read; close
 * logs that record and then clears it. The cache is queried only for the open log, and always
 * under the constructor's key rather than dataSpec.key.
 */
package com.obnetor.xfdm.core.media.cache

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.Cache
import com.obnetor.xfdm.core.media.player.PlaybackTraceLogger
import java.io.IOException

@UnstableApi
class OfflineCacheDataSource(
    private val delegate: DataSource,
    private val cache: Cache,
    private val physicalCacheKey: String,
    private val sessionId: String,
) : DataSource {
    /**
     * Identity hash in hex, which tells instances apart in the logs.
     */
    private val dataSourceId = Integer.toHexString(System.identityHashCode(this))
    private val groupPrefix = PlaybackTraceLogger.shortCacheKey(physicalCacheKey)
    /**
     * Starts at 0 and is pre-incremented, so the first open is request 1.
     */
    private var requestCounter = 0L
    private var activeRequest: ActiveRequest? = null

    override fun addTransferListener(transferListener: TransferListener) {
        delegate.addTransferListener(transferListener)
    }

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // An open without a prior close first closes the delegate, so the earlier request is
        // logged before its record is replaced.
        if (activeRequest != null) close()
        val trace = ActiveRequest(
            ++requestCounter,
            dataSpec.position,
            dataSpec.length
        )
        PlaybackTraceLogger.debug(
            sessionId, "offline_cache_open",
            "component" to "offline_cache",
            "data_source" to dataSourceId,
            "request" to trace.id,
            "group_prefix" to groupPrefix,
            "position" to trace.position,
            "requested_length" to trace.requestedLength,
            "cached_length" to runCatching {
                // A failed lookup is logged as null here and as -1 for span_count, so logging
                // never stops the open.
                cache.getCachedLength(physicalCacheKey, dataSpec.position, dataSpec.length)
            }.getOrNull(),
            "span_count" to runCatching { cache.getCachedSpans(physicalCacheKey).size }.getOrDefault(-1),
        )
        return try {
            // The record becomes active only after the delegate opens. After a failed open no
            // record is active, so read failures log null fields and close logs nothing.
            delegate.open(dataSpec).also { resolvedLength ->
                activeRequest = trace
                PlaybackTraceLogger.debug(
                    sessionId, "offline_cache_opened",
                    "component" to "offline_cache",
                    "data_source" to dataSourceId,
                    "request" to trace.id,
                    "resolved_length" to resolvedLength,
                )
            }
        } catch (exception: IOException) {
            PlaybackTraceLogger.warn(
                sessionId, "offline_cache_open_failed",
                "component" to "offline_cache",
                "data_source" to dataSourceId,
                "request" to trace.id,
                "position" to trace.position,
                "error_type" to exception.javaClass.simpleName,
            )
            throw exception
        }
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        try {
            val bytesRead = delegate.read(buffer, offset, length)
            // Only positive counts are added; end of input (-1) and 0 leave bytesRead unchanged.
            if (bytesRead > 0) activeRequest?.let { request ->
                request.bytesRead += bytesRead
            }
            bytesRead
        } catch (exception: IOException) {
            val trace = activeRequest
            PlaybackTraceLogger.warn(
                sessionId, "offline_cache_read_failed",
                "component" to "offline_cache",
                "data_source" to dataSourceId,
                "request" to trace?.id,
                "position" to trace?.position,
                "bytes_read" to trace?.bytesRead,
                "error_type" to exception.javaClass.simpleName,
            )
            throw exception
        }

    override fun getUri(): Uri? = delegate.uri
    override fun getResponseHeaders(): Map<String, List<String>> = delegate.responseHeaders

    @Throws(IOException::class)
    override fun close() {
        val trace = activeRequest
        try {
            delegate.close()
        } finally {
            // This runs in finally, so the record is logged and cleared even when delegate.close
            // throws, and a later open does not close it a second time.
            trace?.let {
                PlaybackTraceLogger.debug(
                    sessionId, "offline_cache_close",
                    "component" to "offline_cache",
                    "data_source" to dataSourceId,
                    "request" to it.id,
                    "position" to it.position,
                    "requested_length" to it.requestedLength,
                    "bytes_read" to it.bytesRead,
                )
            }
            activeRequest = null
        }
    }

    /**
     * Only bytesRead changes, and read adds to it while the request is active.
     */
    private data class ActiveRequest(
        val id: Long,
        val position: Long,
        val requestedLength: Long,
        var bytesRead: Long = 0,
    )
}

/*
 * Adds up the bytes a media3 data source reports as coming from the network, into one running
 * total and into a counter per DataSpec key. Only the bytes callback changes state; the other
 * transfer callbacks do nothing.
 */
package com.obnetor.xfdm.core.media.throughput

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts bytes that arrive from the network, in total and per cache key of the request.
 */
@OptIn(UnstableApi::class)
class NetworkTransferCounter : TransferListener {
    private val total = AtomicLong()
    private val byKey = ConcurrentHashMap<String, AtomicLong>()

    val totalBytes: Long
        get() = total.get()

    /**
     * Zero for a key that was never seen or has been forgotten.
     */
    fun bytesFor(cacheKey: String): Long = byKey[cacheKey]?.get() ?: 0L

    /**
     * Drops only the per-key count; totalBytes still includes those bytes.
     */
    fun forget(cacheKey: String) {
        byKey.remove(cacheKey)
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Cache and other local reads are never counted.
        if (!isNetwork) return
        total.addAndGet(bytesTransferred.toLong())
        // A request without a key adds to the total only. A new key's counter is made on its first
        // bytes, and concurrent callers for that key share one counter.
        dataSpec.key?.let { key -> byKey.getOrPut(key) { AtomicLong() }.addAndGet(bytesTransferred.toLong()) }
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
}

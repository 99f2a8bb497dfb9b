package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.cache.ContentSizeReader
import com.obnetor.xfdm.core.media.cache.PrefixCacheOperations

/** Adapts prefix cache byte lookups to the ContentSizeReader contract. */
internal class BytesForPrefixAdapter(private val bytesSource: PrefixCacheOperations) : ContentSizeReader {
    /**
     * The bytes cached for a prefix stand in for its content size.
     */
    override fun getSize(prefix: String): Long = bytesSource.getContentSize(prefix)
}

/*
 * Uses the DataSpec's own key when it has one, and otherwise asks the online key factory.
 */
package com.obnetor.xfdm.core.media.cache

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory

@OptIn(UnstableApi::class)
internal class SharedMedia3CacheKeyFactory(
    private val onlineFactory: StrictMedia3CacheKeyFactory,
) : CacheKeyFactory {
    override fun buildCacheKey(dataSpec: DataSpec): String {
        // A null, empty or whitespace-only key falls through to onlineFactory.
        dataSpec.key?.takeIf { it.isNotBlank() }?.let { return it }
        return onlineFactory.buildCacheKey(dataSpec)
    }
}

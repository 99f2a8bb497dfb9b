/*
 * Hands out a new CachingDataSource on each createDataSource call, and each one gets the same
 * collaborators that were given to this factory. The factory keeps no state of its own beyond
 * them.
 */
package com.obnetor.xfdm.core.media.cache

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

@OptIn(UnstableApi::class)
internal class OnlineMediaRoutingDataSourceFactory(
    private val upstreamFactory: DataSource.Factory,
    private val cacheFactory: DataSource.Factory?,
    private val localFileSpoolFactory: DataSource.Factory?,
    private val keyResolver: MediaSessionRegistry,
    private val writeGate: MediaCacheWriteGate,
    private val routePolicy: MediaCacheIndex?,
    private val onCacheFailure: () -> Unit,
    private val playbackTracker: ContentLengthResolver?,
    private val routeResolver: ContentSizeReader?,
    private val eventLogger: CacheEventListener,
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        // Arguments are passed by position, and three of them are DataSource.Factory values, so
        // swapping the upstream, cache and spool factories here would still compile.
        return CachingDataSource(
            upstreamFactory,
            cacheFactory,
            localFileSpoolFactory,
            keyResolver,
            writeGate,
            routePolicy,
            onCacheFailure,
            playbackTracker,
            routeResolver,
            eventLogger,
        )
    }
}

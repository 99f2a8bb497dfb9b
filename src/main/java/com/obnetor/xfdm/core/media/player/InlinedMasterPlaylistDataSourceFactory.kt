/*
 * Each createDataSource call makes a new upstream DataSource and wraps it in an
 * OverrideDataSource; all the wrappers share the one PlaylistStore given at construction.
 */
package com.obnetor.xfdm.core.media.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

@OptIn(UnstableApi::class)
internal class InlinedMasterPlaylistDataSourceFactory(
    private val upstreamFactory: DataSource.Factory,
    private val playlistOverride: PlaylistStore
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return OverrideDataSource(upstreamFactory.createDataSource(), playlistOverride)
    }
}

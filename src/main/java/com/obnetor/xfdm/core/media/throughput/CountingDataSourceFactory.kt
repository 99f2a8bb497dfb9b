/*
 * Wraps another data source factory so every data source it creates reports its transfers to the
 * shared counter as a transfer listener.
 */
package com.obnetor.xfdm.core.media.throughput

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

@OptIn(UnstableApi::class)
class CountingDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val counter: NetworkTransferCounter,
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        upstream.createDataSource().also { dataSource -> dataSource.addTransferListener(counter) }
}

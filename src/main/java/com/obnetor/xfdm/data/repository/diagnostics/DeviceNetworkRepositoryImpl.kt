/*
 * Repository that answers transport queries with the probe and passes on change signals from
 * NetworkPathMonitor.
 */
package com.obnetor.xfdm.data.repository.diagnostics

import com.obnetor.xfdm.core.network.NetworkPathMonitor
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport
import com.obnetor.xfdm.domain.repository.NetworkTransportRepository

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow

@Singleton
class DeviceNetworkRepositoryImpl @Inject constructor(
    private val probe: NetworkTransportSource,
    private val networkPathMonitor: NetworkPathMonitor
) : NetworkTransportRepository {

    /**
     * Asks the probe again on each call, with no caching.
     */
    override fun getTransport(): NetworkTransport = probe.current()

    /**
     * The flow carries Unit only, so collectors call getTransport after each emission to learn the
     * current transport.
     */
    override fun observeTransport(): Flow<Unit> = networkPathMonitor.resetFlow
}

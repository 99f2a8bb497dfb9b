package com.obnetor.xfdm.core.media.cache

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport
import com.obnetor.xfdm.domain.repository.NetworkTransportRepository
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Keeps online media-cache writes closed while the "Wi-Fi only" cache setting is on and the device
 * is on a cellular network.
 */
@Singleton
class MediaCacheNetworkPolicyCoordinator @Inject constructor(
    private val scope: CoroutineScope,
    private val preferences: UserPreferencesRepository,
    private val network: NetworkTransportRepository,
    private val writeGate: MediaCacheWriteGate,
) {
    private val started = AtomicBoolean(false)

    fun start() {
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            combine(
                preferences.onlineMediaCacheWifiOnlyFlow,
                // The network flow only signals a change; the transport is read on each signal and each setting change.
                network.observeTransport().onStart { emit(Unit) },
            ) { wifiOnly, _ -> !(wifiOnly && network.transport == NetworkTransport.Cellular) }
                .distinctUntilChanged()
                .collect(writeGate::setAvailable)
        }
    }
}

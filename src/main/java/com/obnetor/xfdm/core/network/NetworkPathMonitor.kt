/*
 * Watches the device's default network and, when the path changes, clears both DNS caches and
 * evicts pooled connections from both HTTP clients, so later requests resolve and connect afresh.
 * Callback events go to a change tracker, which calls back into this class either to reset path
 * state or to emit a recovery signal on resetFlow. registerNetworkCallback must be called before
 * anything is observed.
 */
package com.obnetor.xfdm.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient

@Singleton
class NetworkPathMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClientProvider: Provider<OkHttpClient>,
    @Named("playback_http_client") private val playbackOkHttpClientProvider: Provider<OkHttpClient>,
    private val dns: CachingDns,
    @Named("playback_dns") private val playbackDns: CachingDns,
) {
    /**
     * Set by the first registerNetworkCallback call and never cleared, so later calls return early
     * even if that first registration failed.
     */
    private val callbackRegistered = AtomicBoolean(false)
    private val tracker = NetworkChangeMonitor(
        onPathChanged = ::resetPathState,
        onRecovered = { resetEvents.tryEmit(Unit) },
    )

    /**
     * With no replay and one extra slot that drops the oldest value, tryEmit never fails. Bursts
     * collapse into one pending signal, and signals sent while nothing collects are lost.
     */
    private val resetEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val resetFlow: SharedFlow<Unit> = resetEvents.asSharedFlow()

    private fun resetPathState() {
        dns.clearCache()
        playbackDns.clearCache()
        okHttpClientProvider.get().connectionPool.evictAll()
        playbackOkHttpClientProvider.get().connectionPool.evictAll()
    }

    @Suppress("UnsafeOptInUsageError")
    fun registerNetworkCallback() {
        if (!callbackRegistered.compareAndSet(false, true)) {
            return
        }
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return
        try {
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    // A network that is connected but not yet validated is reported as
                    // unavailable.
                    val isValidated =
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    tracker.onNetworkAvailability(network = network, available = isValidated)
                }

                override fun onLost(network: Network) {
                    tracker.onNetworkLost()
                }
            })
        } catch (_: RuntimeException) {
        }
    }
}

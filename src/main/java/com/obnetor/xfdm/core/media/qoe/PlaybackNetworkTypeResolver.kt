/*
 * Maps the device's active network to a playback session network type. It asks ConnectivityManager
 * for the active network and that network's capabilities, then passes the Wi-Fi, cellular and
 * ethernet transport flags to a simple priority check.
 */
package com.obnetor.xfdm.core.media.qoe

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.obnetor.xfdm.domain.model.play.PlaybackSessionNetworkType

/**
 * 网络类型解析器：只暴露当前活跃网络类型，不输出 metered/vpn 这类扩展维度。
 */
object PlaybackNetworkTypeResolver {
    /**
     * If the service is missing, or any exception is thrown while querying, the result is Other.
     * If there is no active network or no capabilities for it, the result is None.
     */
    fun resolveNetworkType(context: Context): PlaybackSessionNetworkType = runCatching {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            ?: return@runCatching PlaybackSessionNetworkType.Other
        val activeNetwork = connectivityManager.activeNetwork
            ?: return@runCatching PlaybackSessionNetworkType.None
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return@runCatching PlaybackSessionNetworkType.None
        fromTransports(
            wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            ethernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
        )
    }.getOrDefault(PlaybackSessionNetworkType.Other)

    internal fun fromTransports(
        wifi: Boolean,
        cellular: Boolean,
        ethernet: Boolean,
    ): PlaybackSessionNetworkType = when {
        // Wi-Fi wins over ethernet, and ethernet wins over cellular, so wifi=true with
        // cellular=true resolves to Wifi. A network with none of the three flags set falls to
        // Other.
        wifi -> PlaybackSessionNetworkType.Wifi
        ethernet -> PlaybackSessionNetworkType.Ethernet
        cellular -> PlaybackSessionNetworkType.Cellular
        else -> PlaybackSessionNetworkType.Other
    }
}

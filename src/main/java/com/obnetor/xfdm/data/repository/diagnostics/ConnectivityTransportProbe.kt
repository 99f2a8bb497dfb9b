/*
 * Reports how the device's active network connects, reducing Android's connectivity state to a
 * single NetworkTransport value.
 */
package com.obnetor.xfdm.data.repository.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

class ConnectivityTransportProbe @Inject constructor(
    @ApplicationContext private val context: Context
) : NetworkTransportSource {
    override fun current(): NetworkTransport {
        // getSystemService can return null, and in that case the method reports None.
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return NetworkTransport.None
        val network = cm.activeNetwork ?: return NetworkTransport.None
        val caps = cm.getNetworkCapabilities(network) ?: return NetworkTransport.None
        // A network that exists but lacks the internet capability counts as None, so callers never
        // see a transport that cannot reach the internet.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return NetworkTransport.None
        }
        // The checks run in order, so the first match wins. For example, a network that reports
        // both Wi-Fi and cellular transports is classed as Wifi. A network with none of the three
        // listed transports is classed as Other.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransport.Wifi
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransport.Cellular
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkTransport.Ethernet
            else -> NetworkTransport.Other
        }
    }
}

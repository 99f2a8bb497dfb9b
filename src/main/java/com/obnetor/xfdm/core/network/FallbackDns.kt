package com.obnetor.xfdm.core.network

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

// Tries the DoH resolver first and falls back to the other resolver when it cannot resolve the
// host.
internal class FallbackDns(private val dohDns: Dns, private val fallbackDns: Dns) : Dns {
  /**
   * Only UnknownHostException triggers the fallback; other exceptions from dohDns propagate.
   */
  override fun lookup(hostname: String): List<InetAddress> =
    try {
      dohDns.lookup(hostname)
    } catch (e: UnknownHostException) {
      try {
        fallbackDns.lookup(hostname)
      } catch (fallbackError: UnknownHostException) {
        // The DoH failure stays attached to the thrown error.
        fallbackError.addSuppressed(e)
        throw fallbackError
      }
    }
}

/*
 * Sends one HTTP request per call on a new HttpURLConnection and returns the response body as
 * UTF-8 text. The connection is opened through the given Network when there is one, and through
 * the default route otherwise. The same timeout is used for connecting and for reading, and the
 * connection is disconnected in finally whether the call returns or throws.
 */
package com.obnetor.xfdm.core.cast.internal

import android.net.Network
import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP on the local network, bound to [Network] when one is given. A non-2xx status throws [LanHttpStatusException]. */
internal class LanHttpClient(private val defaultTimeoutMs: Int = 8_000) {
    fun get(url: String, network: Network?): String = request(url, "GET", emptyMap(), null, network, defaultTimeoutMs)

    fun post(url: String, headers: Map<String, String>, body: ByteArray, network: Network?, timeoutMs: Int = defaultTimeoutMs): String =
        request(url, "POST", headers, body, network, timeoutMs)

    private fun request(url: String, method: String, headers: Map<String, String>, body: ByteArray?, network: Network?, timeoutMs: Int): String {
        val connection = (network?.openConnection(URL(url)) ?: URL(url).openConnection()) as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                // use closes the request stream, and does so even if the write throws.
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // An error response may have no stream; in that case the body becomes an empty string.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // The exception carries the status and whatever body was read.
            if (status !in 200..299) throw LanHttpStatusException(status, text)
            return text
        } finally {
            connection.disconnect()
        }
    }
}

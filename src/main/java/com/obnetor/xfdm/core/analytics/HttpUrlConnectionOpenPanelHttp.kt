/*
 * Implements EventSender by POSTing a UTF-8 body with the given headers on the IO dispatcher and
 * returning true only for a 2xx status; exceptions such as a malformed URL, a refused connection
 * or a 3-second timeout become false.
 */
package com.obnetor.xfdm.core.analytics

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object HttpUrlConnectionOpenPanelHttp : EventSender {
    override suspend fun sendEvent(
        url:     String,
        headers: Map<String, String>,
        body:    String,
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod  = "POST"
                    connectTimeout = 3_000
                    readTimeout    = 3_000
                    doOutput       = true
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                }
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode waits for the reply: 204 gives true, while 404 or 500 give
                // false.
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }
}

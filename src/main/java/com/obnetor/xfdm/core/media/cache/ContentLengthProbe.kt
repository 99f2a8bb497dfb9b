/*
 * Asks a server for a resource's byte length with a HEAD request and returns it, or null when no
 * usable length comes back. removeEntry runs this blocking probe on the IO dispatcher, through a
 * copy of the given client with a five-second call timeout.
 */
package com.obnetor.xfdm.core.media.cache

import com.obnetor.xfdm.core.media.auth.isJsonContentType
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ContentLengthProbe(
    httpClient: OkHttpClient,
) : CacheEntryRemover {
    private val httpClient = httpClient.newBuilder()
        .callTimeout(Duration.ofMillis(5_000L))
        .build()

    private fun probeLength(url: String): Long? {
        val request = Request.Builder()
            .url(url)
            .head()
            .header("Accept-Encoding", "identity")
            .build()
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val contentType = response.header("Content-Type")
            if (contentType != null && isJsonContentType(contentType)) return null
            // A missing, unparseable, zero or negative length gives null.
            response.header("Content-Length")?.toLongOrNull()?.takeIf { it > 0L }
        }
    }

    override suspend fun removeEntry(url: String): Long? =
        runInterruptible(Dispatchers.IO) { probeLength(url) }

    companion object
}

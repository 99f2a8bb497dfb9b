package com.obnetor.xfdm.data.repository.diagnostics

import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns

/**
 * [DiagnosticsReporter] backed by [Dns]. Measures how long the resolver takes
 * to hand back an address.
 */
class OkHttpDnsProbe @Inject constructor(
    private val dns: Dns,
) : DiagnosticsReporter {

    /**
     * Runs on IO because the lookup blocks.
     */
    override suspend fun reportDiagnostic(host: String): Long = withContext(Dispatchers.IO) {
        val started = System.nanoTime()
        // An empty answer is thrown so callers treat it like a failed resolution.
        if (dns.lookup(host).isEmpty()) {
            throw IOException("DNS lookup for $host returned no address")
        }
        // Truncated to whole milliseconds, so 1.9 ms reports 1.
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
    }
}

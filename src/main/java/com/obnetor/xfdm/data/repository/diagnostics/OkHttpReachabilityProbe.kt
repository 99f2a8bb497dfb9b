/*
 * Checks HTTP reachability of each backend host. loadSnapshot starts one IO coroutine per host
 * from SupabaseHostPool.orderedHosts. Each coroutine sends a GET with the apikey header to the
 * probe URL, moved onto that host. Results come back in pool order, because awaitAll keeps the
 * order of the async list. A host whose URL cannot be built or whose call fails gets a null
 * httpStatus. Any HTTP response, including error codes, records its status.
 */
package com.obnetor.xfdm.data.repository.diagnostics

import com.obnetor.xfdm.core.network.SupabaseHostPool
import app.diagnostics.EndpointProbeResult
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpReachabilityProbe @Inject constructor(
    @Named("diagnostics_http_client") private val client: OkHttpClient,
    private val endpointPool: SupabaseHostPool,
    @Named("xf_diagnostics_probe_url") private val probeUrl: String,
    @Named("supabase_publishable_key") private val apiKey: String
) : DiagnosticsSource {

    // Probes every host of the pool in parallel with a short call timeout.
    override suspend fun loadSnapshot(): List<EndpointProbeResult> {
        // The probe client is built from the injected client for each snapshot, so the 3-second
        // limit applies to the whole call without changing the shared client.
        val probeClient = client.newBuilder()
            .callTimeout(3, TimeUnit.SECONDS)
            .build()
        return coroutineScope {
            endpointPool.orderedHosts().map { host ->
                async(Dispatchers.IO) {
                    probeHost(probeClient, host)
                }
            }.awaitAll()
        }
    }

    private fun probeHost(
        probeClient: OkHttpClient,
        host: String
    ): EndpointProbeResult {
        // A malformed probeUrl or an invalid host name throws here and becomes a null-status
        // result instead of failing the whole batch.
        val url = runCatching {
            probeUrl.toHttpUrl().newBuilder()
                .host(host)
                .build()
        }.getOrNull() ?: return EndpointProbeResult(host = host, httpStatus = null)
        val request = Request.Builder()
            .url(url)
            .header("apikey", apiKey)
            .get()
            .build()
        return try {
            probeClient.newCall(request).execute().use { response ->
                EndpointProbeResult(host = host, httpStatus = response.code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            EndpointProbeResult(host = host, httpStatus = null)
        }
    }

    companion object
}

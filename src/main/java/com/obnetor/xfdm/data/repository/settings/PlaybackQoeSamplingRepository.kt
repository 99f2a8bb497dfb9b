/*
 * Keeps the playback QoE sampling rates in SamplingConfig in step with a remote settings payload,
 * and caches the last valid payload in SettingsDao. refresh first applies the cached JSON, then
 * fetches fresh JSON for this client and validates it with parseSamplingRates. It applies valid
 * JSON and only then writes it back to the cache. A failed or invalid fetch leaves the cached
 * rates in effect, and cancellation is rethrown at every step.
 */
package com.obnetor.xfdm.data.repository.settings

import android.util.Log
import com.obnetor.xfdm.core.observability.SamplingConfig
import com.obnetor.xfdm.data.local.settings.SettingsDao
import com.obnetor.xfdm.data.repository.ad.AndroidAdRuntimeClientInfo
import com.obnetor.xfdm.data.supabase.settings.AndroidAppSettingsRequest
import com.obnetor.xfdm.data.supabase.settings.SettingsRemoteSource
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Singleton
class PlaybackQoeSamplingRepository(
    private val remote: SettingsRemoteSource,
    private val local: SettingsDao,
    private val config: SamplingConfig,
    clientInfo: AndroidAdRuntimeClientInfo,
    private val log: (String) -> Unit,
) {
    /** Client identity sent with refresh requests, trimmed and lowercased. */
    private val clientProfile = AndroidAppSettingsRequest(
        channel = clientInfo.channel.trim().lowercase(),
        versionCode = clientInfo.versionCode,
        platform = clientInfo.platform.trim().lowercase(),
    )

    /**
     * The constructor Hilt uses; it routes log lines to Logcat at info level under a fixed tag,
     * while the primary constructor accepts any logger.
     */
    @Inject
    constructor(
        remote: SettingsRemoteSource,
        local: SettingsDao,
        config: SamplingConfig,
        clientInfo: AndroidAdRuntimeClientInfo,
    ) : this(remote, local, config, clientInfo, { Log.i("XfdmPlaybackQoe", it) })

    private suspend fun applyCached() {
        // A read error is treated the same as an empty cache: nothing is applied.
        val cached = try { local.read() }
            catch (failure: CancellationException) { throw failure }
            catch (failure: Exception) { null } ?: return
        // An unparseable cache entry is dropped.
        val rates = parseSamplingRates(cached) ?: run { runCatching { local.clear() }; return }
        config.update(rates)
    }

    suspend fun refresh() {
        applyCached()
        // Only the exception's class name is logged, and returning here keeps whatever rates
        // applyCached set.
        val raw = try { remote.fetchRaw(clientProfile) }
            catch (failure: CancellationException) { throw failure }
            catch (failure: Exception) { log("event=refresh_failed type=${failure.javaClass.simpleName}"); return }
        val rates = parseSamplingRates(raw) ?: run { log("event=refresh_invalid"); return }
        config.update(rates)
        try { local.write(raw) }
            catch (failure: CancellationException) { throw failure }
            catch (failure: Exception) { /* rates are already applied; caching is best effort */ }
        log("event=refresh_applied rates=${config.getMergedRates()}")
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Accepts only schema v1 playback_qoe sampling overrides; all other fields remain ignored. */
        fun parseSamplingRates(rawJson: String): Map<String, Double>? {
            val root = runCatching { json.parseToJsonElement(rawJson).jsonObject }.getOrNull() ?: return null
            // A missing, non-integer or other schema_version rejects the whole payload, so refresh
            // keeps the earlier rates and leaves the cache untouched.
            if (root["schema_version"]?.jsonPrimitive?.intOrNull != 1) return null
            // From here on a missing or non-object section yields an empty map, which counts as
            // valid and is applied and cached.
            val qoe = root["playback_qoe"] ?: return emptyMap()
            val rates = runCatching { qoe.jsonObject }.getOrNull() ?: return emptyMap()
            val samplingRates = rates["session_sample_rate"] ?: return emptyMap()
            val rateObject = runCatching { samplingRates.jsonObject }.getOrNull() ?: return emptyMap()
            return buildMap {
                for ((event, value) in rateObject) {
                    val rate = runCatching { value.jsonPrimitive.double }.getOrNull()
                    // Bounds are inclusive and bad entries are skipped one by one, e.g.
                    // {"a":0.25,"b":1.5,"c":true,"d":1} gives {a=0.25, d=1.0}.
                    if (rate != null && !rate.isNaN() && rate in 0.0..1.0) put(event, rate)
                }
            }
        }
    }
}

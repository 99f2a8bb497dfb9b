/*
 * Keeps one ad runtime config in memory, seeded once from a local cache and replaced by remote
 * refreshes, and publishes it through a state flow. Both public methods first run the one-time
 * cache load under the shared mutex. A refresh then fetches raw JSON, parses and maps it, stores
 * the raw JSON and updates the state. Each outcome is reported to the diagnostics reporter with a
 * source of "none", "cache" or "remote". Cancellation is rethrown in every catch, while other
 * exceptions are logged, clear the cache or become a failed Result.
 */
package com.obnetor.xfdm.data.repository.ad

import dravovex.AndroidAdRuntimeConfig
import com.obnetor.xfdm.data.local.ad.AdCacheStore
import com.obnetor.xfdm.data.local.ad.StoredAndroidAdRuntimeConfig
import com.obnetor.xfdm.data.supabase.ad.AdRemoteSource
import com.obnetor.xfdm.data.supabase.ad.AndroidAdConfigRequest
import com.obnetor.xfdm.data.supabase.ad.AndroidAdConfigResponseParser
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AdRuntimeConfigRepositoryImpl @Inject constructor(
    private val remote: AdRemoteSource,
    private val local: AdCacheStore,
    private val parser: AndroidAdConfigResponseParser,
    clientInfo: AndroidAdRuntimeClientInfo,
    private val diagnostics: AdRuntimeConfigReporter
) : UserPreferenceRepository {

    /**
     * Channel and platform are trimmed and lowercased with Locale.ROOT so they compare stably with
     * cached values. For example, " Play " becomes "play".
     */
    private val requestContext = AndroidAdConfigRequest(
        channel = clientInfo.channel.trim().lowercase(Locale.ROOT),
        versionCode = clientInfo.versionCode,
        platform = clientInfo.platform.trim().lowercase(Locale.ROOT)
    )

    /**
     * Default also marks that nothing has been loaded. The transport-failure branch relies on this
     * to report "none" rather than "cache".
     */
    private val state = MutableStateFlow(AndroidAdRuntimeConfig.Default)

    private val refreshMutex = Mutex()
    /**
     * Read and written only while refreshMutex is held. It is set before the cache read, so a
     * failed, mismatched or invalid cache is not read again by this instance.
     */
    private var cacheChecked = false

    override fun observePreferences(): Flow<AndroidAdRuntimeConfig> = flow {
        // Every new collector takes the lock, but only the first call does any work.
        refreshMutex.withLock {
            loadCacheLocked()
        }
        // A StateFlow never completes, so collection replays the current value and then follows
        // updates until it is cancelled.
        emitAll(state)
    }

    /**
     * The whole refresh runs under the lock, so concurrent refreshes and cache loads are
     * serialized.
     */
    override suspend fun loadPreferences(): Result<AndroidAdRuntimeConfig> = refreshMutex.withLock {
        loadCacheLocked()
        val rawJson = try {
            remote.fetchAdConfig(requestContext)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A transport failure leaves the current state and the cache untouched, so a cached
            // config stays in use.
            val currentState = state.value
            diagnostics.logRuntimeConfig(
                diagnostic = AdRuntimeConfigDiagnostic.RefreshTransportFailed,
                source = if (currentState == AndroidAdRuntimeConfig.Default) "none" else "cache",
                schemaVersion = currentState.schemaVersion.takeIf { it > 0 },
                channel = requestContext.channel,
                versionCode = requestContext.versionCode
            )
            return Result.failure(error)
        }

        val config = try {
            val parsed = parser.parseRawJson(rawJson)
            AdConfigMapper.toAdRuntimeConfig(parsed, requestContext)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A payload that fails to parse or map resets the state to Default and clears the
            // cache, so the previous cached config is not restored later.
            state.value = AndroidAdRuntimeConfig.Default
            clearCacheSafely()
            diagnostics.logRuntimeConfig(
                diagnostic = AdRuntimeConfigDiagnostic.RefreshInvalid,
                source = "remote",
                schemaVersion = null,
                channel = requestContext.channel,
                versionCode = requestContext.versionCode
            )
            return Result.failure(error)
        }

        // A failed cache write is only logged. The state is still updated and the call still
        // succeeds.
        try {
            local.saveAd(
                StoredAndroidAdRuntimeConfig(
                    rawJson = rawJson,
                    channel = requestContext.channel,
                    versionCode = requestContext.versionCode,
                    schemaVersion = config.schemaVersion
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            diagnostics.logRuntimeConfig(
                diagnostic = AdRuntimeConfigDiagnostic.CacheWriteFailed,
                source = "remote",
                schemaVersion = config.schemaVersion,
                channel = requestContext.channel,
                versionCode = requestContext.versionCode
            )
        }

        state.value = config
        diagnostics.logRuntimeConfig(
            diagnostic = AdRuntimeConfigDiagnostic.RefreshSuccess,
            source = "remote",
            schemaVersion = config.schemaVersion,
            channel = config.channel,
            versionCode = config.versionCode
        )
        Result.success(config)
    }

    /**
     * Clear failures are swallowed so callers can always go on to log and return.
     */
    private suspend fun clearCacheSafely() {
        try {
            local.clear()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Cache cleanup failures are ignored.
        }
    }

    // Called with refreshMutex held; the cache is read only once per instance.
    private suspend fun loadCacheLocked() {
        if (cacheChecked) return
        cacheChecked = true

        val cached = try {
            local.loadAds()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }

        if (cached == null) {
            diagnostics.logRuntimeConfig(
                diagnostic = AdRuntimeConfigDiagnostic.CacheMiss,
                source = "none",
                schemaVersion = null,
                channel = requestContext.channel,
                versionCode = requestContext.versionCode
            )
            return
        }

        // A cache written under another context is discarded. For example, a cached versionCode of
        // 41 with a current versionCode of 42 clears the cache and logs CacheContextMismatch.
        if (cached.channel != requestContext.channel || cached.versionCode != requestContext.versionCode) {
            clearCacheSafely()
            diagnostics.logRuntimeConfig(
                diagnostic = AdRuntimeConfigDiagnostic.CacheContextMismatch,
                source = "cache",
                schemaVersion = cached.schemaVersion,
                channel = requestContext.channel,
                versionCode = requestContext.versionCode
            )
            return
        }

        // The stored schemaVersion must equal the re-parsed one. For example, stored 3 against
        // parsed 2 throws, and the catch below clears the cache and logs CacheInvalid.
        val config = try {
            AdConfigMapper.toAdRuntimeConfig(parser.parseRawJson(cached.rawJson), requestContext)
                .takeIf { parsed -> parsed.schemaVersion == cached.schemaVersion }
                ?: throw InvalidAdRuntimeConfigException("cache schema mismatch")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            clearCacheSafely()
            diagnostics.logRuntimeConfig(
                diagnostic = AdRuntimeConfigDiagnostic.CacheInvalid,
                source = "cache",
                schemaVersion = cached.schemaVersion,
                channel = requestContext.channel,
                versionCode = requestContext.versionCode
            )
            return
        }

        // Only a cache that matches the context and parses with the same schema replaces Default.
        state.value = config
        diagnostics.logRuntimeConfig(
            diagnostic = AdRuntimeConfigDiagnostic.CacheHit,
            source = "cache",
            schemaVersion = config.schemaVersion,
            channel = config.channel,
            versionCode = config.versionCode
        )
    }
}

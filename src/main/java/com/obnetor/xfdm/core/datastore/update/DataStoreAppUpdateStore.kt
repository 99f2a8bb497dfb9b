/*
 * Persists app update state in one Preferences DataStore: a cached raw update response with its
 * expiry, a failure and retry throttle, a dismissed release ID and the last check time. Every load
 * reads through readPreferences, so a read IOException yields defaults rather than an error. Saves
 * check their arguments with require before editing, so blank or non-positive values throw
 * IllegalArgumentException and store nothing. Loads apply the same rules, so a stored value that
 * breaks them reads back as absent.
 */
package com.obnetor.xfdm.core.datastore.update

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * DataStore 实现的 [AppUpdateStore]。
 *
 * 更新缓存、节流状态、忽略版本与上次检查时间都存放在同一份 Preferences 中。
 */
@Singleton
internal class DataStoreAppUpdateStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) : AppUpdateStore {
    /**
     * These key strings are the names values are stored under, so renaming one makes earlier saved
     * values unreadable.
     */
    private companion object {
        val CacheResponseKey: Preferences.Key<String> =
            stringPreferencesKey("app_update_cache_response_v2")
        val CacheValidUntilKey: Preferences.Key<Long> =
            longPreferencesKey("app_update_cache_valid_until_epoch_seconds")
        val ConsecutiveFailuresKey: Preferences.Key<Int> =
            intPreferencesKey("app_update_consecutive_failures")
        val RetryAtKey: Preferences.Key<Long> =
            longPreferencesKey("app_update_retry_at_epoch_seconds")
        val DismissedReleaseIdKey: Preferences.Key<String> =
            stringPreferencesKey("app_update_dismissed_release_id")
        val LastCheckedAtKey: Preferences.Key<Long> =
            longPreferencesKey("app_update_last_checked_at_epoch_seconds")
    }

    override suspend fun loadUpdateState(): StoredAppUpdateCache? {
        val preferences = readPreferences()
        val cacheResponse = preferences[CacheResponseKey]
        val cacheValidUntil = preferences[CacheValidUntilKey]
        // The cache is all or nothing: a missing or blank response, or a missing or non-positive
        // expiry, returns null. For example, a present response with an expiry of 0 still returns
        // null.
        if (
            cacheResponse.isNullOrBlank() ||
            cacheValidUntil == null ||
            cacheValidUntil <= 0L
        ) {
            return null
        }

        return StoredAppUpdateCache(
            rawResponse = cacheResponse,
            validUntilEpochSeconds = cacheValidUntil,
        )
    }

    override suspend fun saveUpdateInfo(cache: StoredAppUpdateCache) {
        require(cache.rawResponse.isNotBlank()) { "Cached update response must not be blank" }
        require(cache.validUntilEpochSeconds > 0) { "Cached update expiry must be positive" }

        // Both fields are written in one edit, so a reader never sees the response from one save
        // paired with the expiry from another.
        dataStore.edit { preferences ->
            preferences[CacheResponseKey] = cache.rawResponse
            preferences[CacheValidUntilKey] = cache.validUntilEpochSeconds
        }
    }

    override suspend fun loadLastCheck(): Long? {
        val preferences = readPreferences()
        // A stored value of zero or less reads as null, which matches the rule in saveLastCheck.
        return preferences[LastCheckedAtKey]
            ?.takeIf { it > 0L }
    }

    override suspend fun saveLastCheck(epochSeconds: Long) {
        require(epochSeconds > 0) { "Last checked time must be positive" }

        dataStore.edit { preferences ->
            preferences[LastCheckedAtKey] = epochSeconds
        }
    }

    override suspend fun loadThrottle(): AppUpdateThrottle {
        val preferences = readPreferences()
        // Missing keys default to 0 and negatives are clamped, so a stored -3 reads as 0 and an
        // empty store yields a throttle of (0, 0).
        val consecutiveFailures = preferences[ConsecutiveFailuresKey] ?: 0
        val retryAtEpochSeconds = preferences[RetryAtKey] ?: 0L
        return AppUpdateThrottle(
            consecutiveFailures.coerceAtLeast(0),
            retryAtEpochSeconds.coerceAtLeast(0L),
        )
    }

    override suspend fun loadPendingUpdate(): String? {
        val preferences = readPreferences()
        // Returns the release ID written by saveVersionSkip, and a blank value reads as null.
        return preferences[DismissedReleaseIdKey]?.takeIf { it.isNotBlank() }
    }

    override suspend fun saveThrottle(throttle: AppUpdateThrottle) {
        // Saving needs at least one failure and a positive retry time; clearThrottle is the way to
        // reset the throttle.
        require(throttle.consecutiveFailures > 0) { "Failure count must be positive" }
        require(throttle.retryAtEpochSeconds > 0) { "Retry time must be positive" }

        dataStore.edit { preferences ->
            preferences[ConsecutiveFailuresKey] = throttle.consecutiveFailures
            preferences[RetryAtKey] = throttle.retryAtEpochSeconds
        }
    }

    override suspend fun clearThrottle() {
        // Removing both keys in one edit makes loadThrottle read (0, 0) afterwards.
        dataStore.edit { preferences ->
            preferences.remove(ConsecutiveFailuresKey)
            preferences.remove(RetryAtKey)
        }
    }

    override suspend fun saveVersionSkip(releaseId: String) {
        require(releaseId.isNotBlank()) { "Dismissed release ID must not be blank" }

        // Only one dismissed ID is kept, and each call overwrites the previous one.
        dataStore.edit { preferences ->
            preferences[DismissedReleaseIdKey] = releaseId
        }
    }

    // 读取失败（IOException）时按空 Preferences 处理，其余异常继续抛出。
    private suspend fun readPreferences(): Preferences = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) {
                // first() then receives this empty value, so each load method returns its default.
                emit(emptyPreferences())
            } else {
                throw throwable
            }
        }
        .first()
}

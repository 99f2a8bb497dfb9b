/*
 * Stores one ad runtime config in a Preferences DataStore under four keys and reads it back. The
 * config is returned only when all four values are present and valid. saveAd writes all four keys
 * in a single edit, and clear removes them in a single edit. loadAds reads the current snapshot
 * once and passes it to parseConfig.
 */
package com.obnetor.xfdm.data.local.ad

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

@Singleton
class DataStoreAdRuntimeConfigLocalDataSource @Inject constructor(
    private val dataStore: DataStore<Preferences>
) : AdCacheStore {
    override suspend fun loadAds(): StoredAndroidAdRuntimeConfig? {
        val preferences = dataStore.data
            .catch { error ->
                // An unreadable store is treated as an empty cache.
                if (error is IOException) {
                    emit(emptyPreferences())
                } else {
                    // Only I/O failures are turned into an empty result; any other error reaches
                    // the caller of loadAds.
                    throw error
                }
            }
            .first()
        return parseConfig(preferences)
    }

    override suspend fun saveAd(config: StoredAndroidAdRuntimeConfig) {
        // saveAd does not validate, so a blank channel or a zero version saved here reads back as
        // null.
        dataStore.edit { preferences ->
            preferences[cacheJsonKey] = config.rawJson
            preferences[cacheChannelKey] = config.channel
            preferences[versionCodeKey] = config.versionCode
            preferences[schemaVersionKey] = config.schemaVersion
        }
    }

    override suspend fun clear() {
        dataStore.edit { preferences ->
            preferences.remove(cacheJsonKey)
            preferences.remove(cacheChannelKey)
            preferences.remove(versionCodeKey)
            preferences.remove(schemaVersionKey)
        }
    }

    fun parseConfig(preferences: Preferences): StoredAndroidAdRuntimeConfig? {
        // Any missing, blank or non-positive value returns null for the whole config. For example,
        // a stored versionCode of 0 gives null even when rawJson and channel are set.
        val rawJson = preferences[cacheJsonKey]?.takeIf { it.isNotBlank() } ?: return null
        val channel = preferences[cacheChannelKey]?.takeIf { it.isNotBlank() } ?: return null
        val versionCode = preferences[versionCodeKey]?.takeIf { it > 0 } ?: return null
        val schemaVersion = preferences[schemaVersionKey]?.takeIf { it > 0 } ?: return null
        return StoredAndroidAdRuntimeConfig(
            rawJson = rawJson,
            channel = channel,
            versionCode = versionCode,
            schemaVersion = schemaVersion,
        )
    }

    companion object {
        /**
         * These key strings are the on-disk format; changing one leaves earlier saved data unread.
         */
        val cacheJsonKey = stringPreferencesKey("ad_runtime_config_cache_json_v1")
        val cacheChannelKey = stringPreferencesKey("ad_runtime_config_cache_channel_v1")
        val versionCodeKey = intPreferencesKey("ad_runtime_config_cache_version_code_v1")
        val schemaVersionKey = intPreferencesKey("ad_runtime_config_cache_schema_version_v1")
    }
}

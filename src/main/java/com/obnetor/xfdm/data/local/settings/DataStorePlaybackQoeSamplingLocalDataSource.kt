/*
 * Stores one raw JSON string under a single preferences key in a DataStore and serves it through
 * SettingsDao; reads give null when the key is missing or blank, or when reading fails with
 * IOException.
 */
package com.obnetor.xfdm.data.local.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import java.io.IOException

@Singleton
class DataStorePlaybackQoeSamplingLocalDataSource @Inject constructor(
    private val dataStore: DataStore<Preferences>
) : SettingsDao {
    companion object {
        /**
         * The key is fixed, so each write replaces the earlier value instead of adding entries.
         */
        private val cacheKey = stringPreferencesKey("playback_qoe_sampling_cache_json_v1")
    }

    override suspend fun read(): String? {
        // A failed read falls back to empty preferences; other errors propagate.
        val value = dataStore.data.catch { cause ->
            if (cause is IOException) {
                emit(emptyPreferences())
            } else {
                throw cause
            }
        }.first()[cacheKey]

        // A blank stored value is reported as null, the same as a missing key.
        return value?.takeIf(String::isNotBlank)
    }

    override suspend fun write(rawJson: String) {
        dataStore.edit { prefs ->
            prefs[cacheKey] = rawJson
        }
    }

    /**
     * Removing the key makes later reads return null until the next write.
     */
    override suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.remove(cacheKey)
        }
    }
}

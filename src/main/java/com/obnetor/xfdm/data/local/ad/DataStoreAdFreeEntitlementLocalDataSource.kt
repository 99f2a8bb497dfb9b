/*
 * Keeps at most one ad-free lease in a Preferences DataStore, split into grant and expiry times as
 * epoch milliseconds plus a source string. Every read maps a DataStore snapshot through
 * parseLease, so callers get a complete lease or null. getAllAds takes the current snapshot once,
 * while observeAds emits again whenever the stored preferences change. Writes and clears handle
 * all three keys in one edit transaction.
 */
package com.obnetor.xfdm.data.local.ad

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class DataStoreAdFreeEntitlementLocalDataSource @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) : AdDao {
    override suspend fun getAllAds(): StoredAdFreeLease? {
        // first() waits for DataStore's initial read, then stops collecting, so the value is a
        // one-time snapshot.
        return dataStore.data
            .map(::parseLease)
            .first()
    }

    override fun observeAds(): Flow<StoredAdFreeLease?> {
        return dataStore.data.map(::parseLease)
    }

    override suspend fun insertAd(lease: StoredAdFreeLease) {
        // Each insert overwrites the previous lease. Sub-millisecond precision is dropped, so an
        // Instant 1.5 ms after the epoch is stored as 1.
        dataStore.edit { preferences ->
            preferences[leaseGrantedAtKey] = lease.grantedAt.toEpochMilli()
            preferences[leaseExpiresAtKey] = lease.expiresAt.toEpochMilli()
            preferences[leaseSourceKey] = lease.source
        }
    }

    override suspend fun clear() {
        // Once these keys are removed, parseLease returns null and observers of observeAds receive
        // null.
        dataStore.edit { preferences ->
            preferences.remove(leaseGrantedAtKey)
            preferences.remove(leaseExpiresAtKey)
            preferences.remove(leaseSourceKey)
        }
    }

    // Returns null when any lease field is missing or the stored values cannot be converted.
    private fun parseLease(preferences: Preferences): StoredAdFreeLease? {
        val grantedAtEpochMillis = preferences[leaseGrantedAtKey] ?: return null
        val expiresAtEpochMillis = preferences[leaseExpiresAtKey] ?: return null
        val source = preferences[leaseSourceKey] ?: return null

        return runCatching {
            StoredAdFreeLease(
                grantedAt = Instant.ofEpochMilli(grantedAtEpochMillis),
                expiresAt = Instant.ofEpochMilli(expiresAtEpochMillis),
                source = source,
            )
        }.getOrNull()
    }

    /**
     * These strings are the stored key names. Renaming one leaves existing values unread, so a
     * saved lease then parses as null.
     */
    private companion object {
        val leaseGrantedAtKey = longPreferencesKey("ad_free_lease_granted_at_epoch_ms")
        val leaseExpiresAtKey = longPreferencesKey("ad_free_lease_expires_at_epoch_ms")
        val leaseSourceKey = stringPreferencesKey("ad_free_lease_source")
    }
}

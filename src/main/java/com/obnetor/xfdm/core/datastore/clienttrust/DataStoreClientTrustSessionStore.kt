package com.obnetor.xfdm.core.datastore.clienttrust

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DataStoreClientTrustSessionStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val installationIdFileStore: NoBackupInstallationIdFileStore
) : ClientTrustStore {
    override suspend fun saveClientTrust(session: StoredClientTrustSession) {
        dataStore.edit { preferences ->
            preferences[sessionTokenKey] = session.token
            preferences[sessionExpiryKey] = session.expiresAtEpochSeconds
            preferences[appIdKey] = session.appId
            preferences[versionCodeKey] = session.versionCode
            preferences[channelKey] = session.channel
            preferences[keyIdKey] = session.keyId
            // Preferences cannot store null, so a missing user becomes this sentinel, which
            // loadSession maps back to null.
            preferences[userIdentityKey] = session.userId ?: AnonymousUserIdentity
        }
    }

    override suspend fun loadClientTrust(): String {
        mutex.withLock {
            // The mutex makes concurrent first calls share one id instead of each writing a
            // different random UUID. Once the no-backup file holds an id, it is returned without
            // reading preferences.
            installationIdFileStore.readInstallationId()?.let { return it }

            val preferences = dataStore.data
                .catch { throwable ->
                    if (throwable is IOException) {
                        // A failed read counts as empty preferences, so a new id is generated even
                        // if preferences still hold one.
                        emit(emptyPreferences())
                    } else {
                        throw throwable
                    }
                }
                .first()
            // A stored id is kept only if it is a lowercase, hyphenated UUID. An uppercase or
            // malformed value is replaced by a fresh random one.
            val installationId = preferences[installationIdKey]
                ?.takeIf(uuidRegex::matches)
                ?: UUID.randomUUID().toString().lowercase(Locale.US)
            // The file is written before the preference is removed. If the write throws, the
            // preference copy survives for the next call.
            installationIdFileStore.writeInstallationId(installationId)
            // The id now lives in the no-backup file store, so drop the copy kept in preferences.
            if (preferences.contains(installationIdKey)) {
                dataStore.edit { editablePreferences ->
                    editablePreferences.remove(installationIdKey)
                }
            }
            return installationId
        }
    }

    override suspend fun loadSession(): StoredClientTrustSession? {
        val preferences = dataStore.data
            .catch { throwable ->
                if (throwable is IOException) {
                    // After a read failure, no session key is present, so nothing is cleared and
                    // null is returned.
                    emit(emptyPreferences())
                } else {
                    throw throwable
                }
            }
            .first()

        val session = runCatching {
            // Any missing key or a non-UUID user identity makes runCatching yield null, so partial
            // sessions are never returned.
            val userId = requireNotNull(preferences[userIdentityKey])
                .takeIf { identity -> identity != AnonymousUserIdentity }
                ?.also { identity -> require(isValidUuid(identity)) }

            StoredClientTrustSession(
                token = requireNotNull(preferences[sessionTokenKey]),
                expiresAtEpochSeconds = requireNotNull(preferences[sessionExpiryKey]),
                appId = requireNotNull(preferences[appIdKey]),
                versionCode = requireNotNull(preferences[versionCodeKey]),
                channel = requireNotNull(preferences[channelKey]),
                keyId = requireNotNull(preferences[keyIdKey]),
                userId = userId
            )
        }.getOrNull()
        if (session == null) {
            // An incomplete or invalid stored session is discarded.
            if (sessionKeys.any { it in preferences.asMap() }) {
                clearSession()
            }
            return null
        }
        return session
    }

    override suspend fun clearSession() {
        dataStore.edit { editablePreferences ->
            sessionKeys.forEach { key ->
                editablePreferences.remove(key)
            }
        }
    }

    private val mutex = Mutex()

    private companion object {
        const val AnonymousUserIdentity = "anonymous"

        val installationIdKey = stringPreferencesKey("client_trust_installation_id")
        val sessionTokenKey = stringPreferencesKey("client_trust_session_token")
        val sessionExpiryKey = longPreferencesKey("client_trust_session_expiry_epoch_seconds")
        val appIdKey = stringPreferencesKey("client_trust_session_app_id")
        val versionCodeKey = intPreferencesKey("client_trust_session_version_code")
        val channelKey = stringPreferencesKey("client_trust_session_channel")
        val keyIdKey = stringPreferencesKey("client_trust_session_key_id")
        val userIdentityKey = stringPreferencesKey("client_trust_session_user_identity")

        // The installation id key is left out, so clearSession never removes it.
        val sessionKeys = setOf(
            sessionTokenKey, sessionExpiryKey, appIdKey, versionCodeKey,
            channelKey, keyIdKey, userIdentityKey
        )

        val uuidRegex = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    }
}

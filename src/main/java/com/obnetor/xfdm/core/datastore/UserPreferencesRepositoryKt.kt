/*
 * Reads settings from stored preferences: a data flow that swaps I/O read failures for empty
 * preferences, a privacy policy acceptance check, and the video enhancement mode.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import java.io.IOException

internal val DataStore<Preferences>.safeDataFlow: Flow<Preferences>
    get() = data
    .catch { exception ->
        if (exception is IOException) {
            // On an I/O error, emitting empty preferences lets readers fall back to their
            // missing-key defaults rather than fail.
            emit(emptyPreferences())
        } else {
            throw exception
        }
    }

internal fun Preferences.isPrivacyPolicyAccepted(): Boolean {
    // Only version 2 counts, so a missing key or any other stored version reads as not accepted.
    return this[intPreferencesKey("privacy_policy_accepted_version")] == 2
}

internal fun Preferences.readVideoEnhancementMode(): XfdmVideoEnhancementMode {
    // Falls back to the older on/off switch when no mode has been stored.
    return XfdmVideoEnhancementMode.fromStoredValue(this[stringPreferencesKey("player_video_enhancement_mode")])
        ?: when (this[booleanPreferencesKey("player_video_enhancement_on")]) {
            true -> XfdmVideoEnhancementMode.Standard
            false, null -> XfdmVideoEnhancementMode.Off
        }
}

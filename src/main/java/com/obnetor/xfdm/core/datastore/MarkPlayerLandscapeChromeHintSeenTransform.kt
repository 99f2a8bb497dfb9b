package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Only playerLandscapeChromeHintSeenKey is written, set to true; repeating it changes nothing.
 */
internal fun markPlayerLandscapeChromeHintSeenTransform(): suspend (MutablePreferences) -> Unit =
    { preferences: MutablePreferences ->
        preferences[UserPreferencesRepository.companion.playerLandscapeChromeHintSeenKey] = true
    }

package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Only THEME_MODE_KEY is written, set to true; repeating it changes nothing.
 */
internal fun markPlayerLandscapeChromeHintSeenTransform(): suspend (MutablePreferences) -> Unit =
    { preferences: MutablePreferences ->
        preferences[UserPreferencesRepository.companion.THEME_MODE_KEY] = true
    }

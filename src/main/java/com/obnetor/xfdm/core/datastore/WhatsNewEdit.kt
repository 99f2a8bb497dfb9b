/*
 * Writes the given version string into an edit unchanged, without normalizing it itself.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyWhatsNewLastSeenVersion(normalized: String) {
    this[UserPreferencesRepository.whatsNewLastSeenVersionKey] = normalized
}

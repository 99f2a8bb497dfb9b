/*
 * Builds an edit that adds an id, as its decimal string, to a stored string set.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A missing set counts as empty, and a repeated id changes nothing: {"5"} plus 5 stays {"5"}.
 */
internal fun markDanmakuReportedTransform(id: Long): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[UserPreferencesRepository.companion.danmakuLocalReportedIdsKey] =
        (preferences[UserPreferencesRepository.companion.danmakuLocalReportedIdsKey] ?: emptySet()) + id.toString()
}

package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class UserPreferencesRepositorySuppressHomePopupAnnouncementForDay(
    private val normalizedDate: String,
    private val normalizedId: String,
) {
    internal suspend operator fun invoke(preferences: MutablePreferences) {
        // Same day: add the id to the already suppressed ones; otherwise start a new set for this day.
        val nextIds = if (preferences[UserPreferencesRepository.suppressedHomePopupAnnouncementDateKey] == normalizedDate) {
            (preferences[UserPreferencesRepository.suppressedHomePopupAnnouncementIdsKey].orEmpty() + normalizedId)
        } else {
            // A new day drops earlier ids, so a stored {a, b} from yesterday becomes just this id.
            setOf(normalizedId)
        }
        preferences[UserPreferencesRepository.suppressedHomePopupAnnouncementDateKey] = normalizedDate
        preferences[UserPreferencesRepository.suppressedHomePopupAnnouncementIdsKey] = nextIds
    }
}

/*
 * Converts each stored preferences snapshot into a home popup suppression value and passes it
 * downstream, one emission per snapshot; HomePopupSuppressionFlow uses it as its collector.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class HomePopupSuppressionCollector(
    private val downstream: FlowCollector<HomePopupAnnouncementSuppression>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            HomePopupAnnouncementSuppression(
                dismissedDate = value[UserPreferencesRepository.homePopupSuppressionDateKey],
                dismissedIds = value[UserPreferencesRepository.homePopupSuppressionIdsKey].orEmpty()
            )
        )
    }
}

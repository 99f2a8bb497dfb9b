/*
 * Maps each Preferences snapshot to a navigation bar style via the repository's
 * navigationBarStyle, then emits it downstream, one value per snapshot.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NavigationBarStyleCollector(
    private val downstream: FlowCollector<XfdmNavigationBarStyle>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(repository.navigationBarStyle(value))
    }
}

/*
 * Handles errors caught from a preferences flow: an I/O failure becomes one emitted empty
 * preferences value, and any other exception propagates.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

internal class UserPreferencesRepositoryThemeModeCatch {
    internal suspend operator fun invoke(collector: FlowCollector<Preferences>, exception: Throwable) {
        if (exception is IOException) {
            collector.emit(emptyPreferences())
        } else {
            throw exception
        }
    }
}

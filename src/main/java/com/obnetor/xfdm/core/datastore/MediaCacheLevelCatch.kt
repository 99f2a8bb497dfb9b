/*
 * Gives a catch handler for a Preferences flow where read IOExceptions yield one empty Preferences
 * and other throwables rethrow.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal fun mediaCacheLevelCatch(): suspend FlowCollector<Preferences>.(Throwable) -> Unit = { exception: Throwable ->
    if (exception is IOException) {
        // Empty preferences make every key read as absent.
        emit(emptyPreferences())
    } else {
        throw exception
    }
}

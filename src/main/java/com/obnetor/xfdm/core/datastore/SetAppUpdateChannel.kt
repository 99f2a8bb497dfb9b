/*
 * Writes the update channel's stored value into the given mutable preferences under its key.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAppUpdateChannel(
    preferences: MutablePreferences,
    channel: XfdmAppUpdateChannel,
) {
    preferences[UserPreferencesRepository.companionKey().appUpdateChannelKey()] = channel.storedValue
}

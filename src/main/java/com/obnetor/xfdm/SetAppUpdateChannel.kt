package com.obnetor.xfdm

import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel

internal suspend fun setAppUpdateChannel(
    activity: MainActivity,
    channel: XfdmAppUpdateChannel,
) {
    // A failed write is swallowed and the coordinator is not notified.
    runCatching { activity.userPreferencesRepository.setAppUpdateChannel(channel = channel) }
        .onSuccess {
            // Let the coordinator react once the new channel is stored.
            activity.appUpdateCoordinator.onUpdateChannelChanged()
        }
}

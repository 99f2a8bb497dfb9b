/*
 * Holds one random UUID, created when the object is constructed, as this device's watch-together
 * identifier.
 */
package com.obnetor.xfdm.data.repository.watchtogether

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WatchTogetherDeviceInstance @Inject constructor() {
    val deviceId: String = UUID.randomUUID().toString()
}

package com.obnetor.xfdm.domain.model.play

/**
 * Gives the network type a playback session saw, each with a lowercase wire name, including none.
 */
enum class PlaybackSessionNetworkType(val wireName: String) {
    Wifi(wireName = "wifi"),
    Cellular(wireName = "cellular"),
    Ethernet(wireName = "ethernet"),
    Other(wireName = "other"),
    None(wireName = "none"),
}

package com.obnetor.xfdm.domain.model.play

/**
 * Names the playback transport, HLS or MP4, each with a lowercase wire name.
 */
enum class PlaybackSessionTransport(val wireName: String) {
    Hls(wireName = "hls"),
    Mp4(wireName = "mp4"),
}

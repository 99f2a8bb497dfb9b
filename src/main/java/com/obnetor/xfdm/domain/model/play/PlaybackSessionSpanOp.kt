package com.obnetor.xfdm.domain.model.play

/**
 * Defines span operation kinds for a playback session; every wire name shares the playback.
 * prefix, as in playback.seek for Seek.
 */
enum class PlaybackSessionSpanOp(val wireName: String) {
    Issue(wireName = "playback.issue"),
    Probe(wireName = "playback.probe"),
    Prepare(wireName = "playback.prepare"),
    Rebuffer(wireName = "playback.rebuffer"),
    Seek(wireName = "playback.seek"),
}

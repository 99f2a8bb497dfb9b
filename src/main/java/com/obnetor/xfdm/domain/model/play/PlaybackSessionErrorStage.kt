package com.obnetor.xfdm.domain.model.play

/**
 * Names the stage at which a playback session error arose, each with a lowercase wire name.
 */
enum class PlaybackSessionErrorStage(val wireName: String) {
    Issue(wireName = "issue"),
    Probe(wireName = "probe"),
    Prepare(wireName = "prepare"),
    Playing(wireName = "playing"),
}

/*
 * Names the playback mode with its lowercase code, keeping Unknown as an explicit option.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexPlaybackMode(val code: String) {
    Online("online"),
    Offline("offline"),
    Cast("cast"),
    Unknown("unknown"),
    ;

    companion object
}

/*
 * Defines playback issue actions, each with a lowercase wire name.
 */
package com.obnetor.xfdm.domain.model.play

enum class PlaybackIssueAction(val wireName: String) {
    Hls(wireName = "hls"),
    Fallback(wireName = "fallback"),
}

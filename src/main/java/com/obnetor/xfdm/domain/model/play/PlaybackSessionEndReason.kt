package com.obnetor.xfdm.domain.model.play

/**
 * Gives the reasons a playback session ended, each with a lowercase snake_case wire name, such as
 * user_exit for UserExit.
 */
enum class PlaybackSessionEndReason(val wireName: String) {
    Completed(wireName = "completed"),
    UserExit(wireName = "user_exit"),
    Switch(wireName = "switch"),
    Background(wireName = "background"),
    Error(wireName = "error"),
    NextEpisode(wireName = "next_episode"),
}

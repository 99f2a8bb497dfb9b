package com.obnetor.xfdm.domain.usecase.watchtogether

/** Why a playback intent is rejected. */
enum class PlaybackIntentRejection {
    NotHost,
    MediaNotReady,
    SpeedNotAllowed,
    SpeedBoostNotAllowed,
    EpisodeChangeNotHost,
    Disconnected,
}

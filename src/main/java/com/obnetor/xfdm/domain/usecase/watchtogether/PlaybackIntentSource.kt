package com.obnetor.xfdm.domain.usecase.watchtogether

/** Where a local player transition comes from. */
enum class PlaybackIntentSource {
    User,
    Remote,
    SystemAd,
    SystemUi,
    Lifecycle,
}

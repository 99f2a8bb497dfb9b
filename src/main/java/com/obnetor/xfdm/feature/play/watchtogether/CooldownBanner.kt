package com.obnetor.xfdm.feature.play.watchtogether

/** The banner over the room chat: a connection or send-cooldown notice and its tone. */
internal data class CooldownBanner(
    val text: String,
    val tone: ValraLiaChatBannerTone,
)

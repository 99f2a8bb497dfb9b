package com.obnetor.xfdm.feature.play.watchtogether

/** The room status capsule over the player: its text and colour tone. */
data class ValraLiaCapsule(
    val label: String,
    val tone: ValraLiaCapsuleTone,
)

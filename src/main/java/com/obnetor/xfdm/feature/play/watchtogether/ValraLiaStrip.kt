package com.obnetor.xfdm.feature.play.watchtogether

/** The action strip under the room bar: a notice and the one action it offers. */
data class ValraLiaStrip(
    val text: String,
    val action: ValraLiaStripAction,
)

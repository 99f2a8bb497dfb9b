package com.obnetor.xfdm.feature.play

/** Single chrome hint panel row. */
data class ChromeHintEntry(
    val target: ChromeHintTarget,
    val icon: Int,
    val name: String,
    val description: String,
)

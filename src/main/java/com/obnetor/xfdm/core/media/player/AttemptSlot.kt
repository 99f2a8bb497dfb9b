package com.obnetor.xfdm.core.media.player

/**
 * One degrade step: the level it leaves and the level it reaches.
 */
data class AttemptSlot(
    val from: Int,
    val to: Int,
)

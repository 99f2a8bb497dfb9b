/*
 * Passes the speed value unchanged to setSpeed, with no range check done here.
 */
package com.obnetor.xfdm.feature.play

class PlaybackSpeedSetter(
    private val viewModel: PlayViewModel
) : (Float) -> Unit {
    override fun invoke(speed: Float) = viewModel.setSpeed(speed)
}

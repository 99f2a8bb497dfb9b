package com.obnetor.xfdm.domain.usecase.watchtogether

/**
 * A command for the player. Pause and Seek carry a position in milliseconds, while Play and
 * SpeedBoost are single shared instances with no data.
 */
sealed interface PlayerCommand {
    data class Pause(val positionMs: Long) : PlayerCommand
    data object Play : PlayerCommand
    data class Seek(val positionMs: Long) : PlayerCommand
    data class SetSpeed(val speed: Float) : PlayerCommand
    data object SpeedBoost : PlayerCommand
}

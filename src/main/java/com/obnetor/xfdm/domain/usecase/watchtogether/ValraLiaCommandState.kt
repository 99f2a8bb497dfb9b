/*
 * States a playback command moves through. It can be idle, sending with an attempt count, applied,
 * refused with a rejection reason, or failed with an error and a follow-up action. It can also be
 * unconfirmed with only an error, or busy, which carries no command.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import app.valralia.PlaybackCommand

sealed interface ValraLiaCommandState {
    data object Idle : ValraLiaCommandState
    data class Sending(val command: PlaybackCommand, val attempt: Int) : ValraLiaCommandState
    data class Applied(val command: PlaybackCommand) : ValraLiaCommandState
    data class Refused(val command: PlaybackCommand, val reason: ValraLiaCommandRejection) : ValraLiaCommandState
    /**
     * Failed pairs the error with the action to take next.
     */
    data class Failed(
        val command: PlaybackCommand,
        val error: WatchTogetherError,
        val action: ValraLiaFailureAction,
    ) : ValraLiaCommandState

    /**
     * Keeps the error but, unlike Failed, has no ValraLiaFailureAction.
     */
    data class Unconfirmed(val command: PlaybackCommand, val error: WatchTogetherError) : ValraLiaCommandState
    data object Busy : ValraLiaCommandState
}

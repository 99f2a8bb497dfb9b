/*
 * Forwards one playback command to the given session without touching model state.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import app.valralia.PlaybackCommand
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSession

private suspend fun runSendCommand(session: ValraLiaSession, command: PlaybackCommand) {
    session.sendCommand(command)
}

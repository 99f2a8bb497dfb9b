/*
 * Possible outcomes when deciding how to handle a playback change. Only SendCommand and Reject
 * carry data, the command to send and the rejection reason; the other variants are bare markers.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.PlaybackCommand

sealed interface PlaybackSyncDecision {
    data object Ignore : PlaybackSyncDecision
    data object ApplyRemote : PlaybackSyncDecision
    data object ApplyLocally : PlaybackSyncDecision
    data class SendCommand(val command: PlaybackCommand) : PlaybackSyncDecision
    data object PauseLocallyOnly : PlaybackSyncDecision
    data object ResumeLocallyOnly : PlaybackSyncDecision
    data class Reject(val reason: PlaybackIntentRejection) : PlaybackSyncDecision
}

/*
 * Closed set of playback commands. Pause, Seek and Ended carry a position in milliseconds.
 * SetMedia names an episode, and ConfirmMedia carries its duration, content identity and timeline
 * revision.
 */
package app.valralia

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaPlaybackRate

sealed interface PlaybackCommand {
    data class SetMedia(val episodeId: Long) : PlaybackCommand
    data class ConfirmMedia(val durationMs: Long, val contentIdentity: String, val timelineRevision: String) : PlaybackCommand
    data object Play : PlaybackCommand
    data class Pause(val positionMs: Long) : PlaybackCommand
    data class Seek(val positionMs: Long) : PlaybackCommand
    data class Ended(val positionMs: Long) : PlaybackCommand
    data class SetRate(val rate: ValraLiaPlaybackRate) : PlaybackCommand
}

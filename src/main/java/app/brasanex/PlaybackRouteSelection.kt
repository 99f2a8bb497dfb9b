package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlaybackRouteSelectionOutcome

/**
 * Route-selection result for one playback request.
 *
 * @property winnerIndex Selected candidate.
 * @property alternateIndexes Other candidates kept as alternates.
 * @property outcome Selection outcome.
 */
data class PlaybackRouteSelection(
    val winnerIndex: Int,
    val alternateIndexes: List<Int>,
    val outcome: PlaybackRouteSelectionOutcome,
)

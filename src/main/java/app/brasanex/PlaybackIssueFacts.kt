package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlaybackIssueAction
import com.obnetor.xfdm.domain.model.play.PlaybackRouteSelectionOutcome

/**
 * Playback facts attached to one submitted issue.
 */
data class PlaybackIssueFacts(
    val requestId: String?,
    val action: PlaybackIssueAction,
    val candidateCount: Int,
    val candidateIndex: Int? = null,
    val selectionOutcome: PlaybackRouteSelectionOutcome? = null,
)

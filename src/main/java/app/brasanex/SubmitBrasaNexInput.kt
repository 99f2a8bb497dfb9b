/*
 * Bundles one BrasaNex report for an episode: the reason, optional description and diagnostics,
 * client details and route mode. No parameter has a default, so every argument, null or not, must
 * be passed.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.feedback.FeedbackRouteMode
import com.obnetor.xfdm.domain.model.play.BrasaNexReason
import java.time.Instant

data class SubmitBrasaNexInput(
    val episodeId: Long,
    val reason: BrasaNexReason,
    val description: String?,
    val clientSubmissionId: String,
    val occurredAt: Instant?,
    val clientPlatform: String,
    val clientVersion: String?,
    val playerCode: String?,
    val isHls: Boolean?,
    val diagnostics: BrasaNexDiagnostics?,
    val followUpOf: String?,
    val routeMode: FeedbackRouteMode,
)

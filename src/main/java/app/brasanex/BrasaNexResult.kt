/*
 * Models four possible outcomes as a sealed interface: a known incident, a received occurrence, a
 * suggestion to give product feedback, or a failure with an error code.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.BrasaNexDiagnosticsAccepted
import com.obnetor.xfdm.domain.model.play.BrasaNexErrorCode

sealed interface BrasaNexResult {
    data class KnownIssue(
        val incident: BrasaNexIncident
    ) : BrasaNexResult

    data class Received(
        val occurrenceId: String,
        val issueId: String?,
        val incident: BrasaNexIncident?,
        val diagnosticsAccepted: BrasaNexDiagnosticsAccepted,
        val replayed: Boolean
    ) : BrasaNexResult

    data class SuggestProductFeedback(val ruleRevision: Int?) : BrasaNexResult

    /**
     * retryAfterSeconds defaults to null, so a failure without a retry hint need not pass it.
     */
    data class Failure(
        val code: BrasaNexErrorCode,
        val retryAfterSeconds: Int? = null
    ) : BrasaNexResult
}

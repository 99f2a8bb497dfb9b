/*
 * Turns the server's reply to a BrasaNex submission into a BrasaNexResult. kotlinx.serialization
 * fills the fields, and their defaults let missing keys decode as false or null. toResult picks
 * one outcome from ok and error: Received when ok is true, KnownIssue or Failure for
 * "known_issue", SuggestProductFeedback for "suggest_reroute", and otherwise a Failure whose code
 * is mapped from the error string.
 */
package com.obnetor.xfdm.data.supabase.play

import com.obnetor.xfdm.domain.model.play.BrasaNexDiagnosticsAccepted
import com.obnetor.xfdm.domain.model.play.BrasaNexErrorCode
import app.brasanex.BrasaNexResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes to ok false and error null, which
 * toResult turns into a Failure with Unknown.
 */
@Serializable
internal data class BrasaNexResponseDto(
    val ok: Boolean = false,
    val id: Long? = null,
    @SerialName("occurrence_id") val occurrenceId: String? = null,
    @SerialName("issue_id") val issueId: String? = null,
    @SerialName("receipt_state") val receiptState: String? = null,
    val incident: BrasaNexIncidentDto? = null,
    @SerialName("diagnostics_accepted") val diagnosticsAccepted: String? = null,
    val replayed: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    val route: String? = null,
    @SerialName("rule_revision") val ruleRevision: Int? = null,
) {
    /**
     * ok is checked before error, so an error string sent alongside ok true is ignored.
     */
    fun toResult(): BrasaNexResult {
        return if (ok) {
            // A blank occurrence id falls back to the numeric id.
            val occurrence = occurrenceId?.trim().orEmpty().ifBlank { id?.toString().orEmpty() }
            // A null, empty or whitespace-only issueId becomes null, and " ab " becomes "ab". An
            // absent incident stays null.
            BrasaNexResult.Received(
                occurrenceId = occurrence,
                issueId = issueId?.trim()?.takeIf(String::isNotEmpty),
                incident = incident?.toDomainOrNull(),
                diagnosticsAccepted = BrasaNexDiagnosticsAccepted.parse(diagnosticsAccepted),
                replayed = replayed,
            )
        } else if (error == "known_issue") {
            // A "known_issue" reply yields KnownIssue only when its incident maps to a domain
            // value. Otherwise it falls back to Failure with Unknown, keeping retryAfter.
            val incidentDomain = incident?.toDomainOrNull()
            if (incidentDomain != null) {
                BrasaNexResult.KnownIssue(incidentDomain)
            } else {
                BrasaNexResult.Failure(
                    code = BrasaNexErrorCode.Unknown,
                    retryAfterSeconds = retryAfter,
                )
            }
        } else if (error == "suggest_reroute") {
            // ruleRevision is passed through as is and may be null.
            BrasaNexResult.SuggestProductFeedback(ruleRevision)
        } else {
            // "unauthorized" and "not_signed_in" both map to NotSignedIn, and a null or unlisted
            // error gives Unknown. retryAfter is carried for every code, not only RateLimited.
            BrasaNexResult.Failure(
                code = when (error) {
                    "invalid_request" -> BrasaNexErrorCode.InvalidRequest
                    "invalid_reason" -> BrasaNexErrorCode.InvalidReason
                    "description_too_long" -> BrasaNexErrorCode.DescriptionTooLong
                    "unauthorized", "not_signed_in" -> BrasaNexErrorCode.NotSignedIn
                    "episode_not_found" -> BrasaNexErrorCode.EpisodeNotFound
                    "not_found" -> BrasaNexErrorCode.NotFound
                    "intake_disabled" -> BrasaNexErrorCode.IntakeDisabled
                    "rate_limited" -> BrasaNexErrorCode.RateLimited
                    "stale_update_not_eligible" -> BrasaNexErrorCode.StaleUpdateNotEligible
                    "already_submitted" -> BrasaNexErrorCode.AlreadySubmitted
                    "idempotency_conflict" -> BrasaNexErrorCode.IdempotencyConflict
                    else -> BrasaNexErrorCode.Unknown
                },
                retryAfterSeconds = retryAfter,
            )
        }
    }
}

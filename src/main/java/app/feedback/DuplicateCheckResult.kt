/*
 * Lists the outcomes of submitting an issue with a duplicate check: a new public id, possible
 * duplicate candidates, an exact duplicate's id, a pending match, a SuggestBrasaNex suggestion, or
 * a failure.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode

sealed interface DuplicateCheckResult {
    data class Created(val publicId: String) : DuplicateCheckResult
    data class PossibleDuplicate(
        val candidates: List<ProductIssueCandidate>,
        val semanticMatching: Boolean?,
    ) : DuplicateCheckResult
    data class ExactDuplicate(val publicId: String) : DuplicateCheckResult
    data object MatchedPending : DuplicateCheckResult
    data class SuggestBrasaNex(
        val ruleRevision: Int?,
        val anime: List<ProductFeedbackRerouteAnime>,
    ) : DuplicateCheckResult
    /**
     * retryAfterSeconds stays null unless the failure supplies a delay.
     */
    data class Failure(
        val code: ProductFeedbackErrorCode,
        val retryAfterSeconds: Int? = null,
    ) : DuplicateCheckResult
}

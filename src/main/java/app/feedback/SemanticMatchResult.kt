/*
 * Result of a semantic match lookup: Success holds candidate issues and a nullable
 * semanticMatching flag, and Failure holds an error code and an optional retry delay.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode

sealed interface SemanticMatchResult {
    data class Success(
        val candidates: List<ProductIssueCandidate>,
        val semanticMatching: Boolean?,
    ) : SemanticMatchResult
    data class Failure(
        val code: ProductFeedbackErrorCode,
        val retryAfterSeconds: Int? = null,
    ) : SemanticMatchResult
}

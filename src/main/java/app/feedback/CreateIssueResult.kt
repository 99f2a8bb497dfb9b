/*
 * Outcome of creating an issue: Success carries nothing, and Failure carries an error code.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode

sealed interface CreateIssueResult {
    data object Success : CreateIssueResult
    data class Failure(val code: ProductFeedbackErrorCode) : CreateIssueResult
}

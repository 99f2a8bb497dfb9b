/*
 * A sealed two-case outcome, so a when over Success and Failure needs no else branch.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode

sealed interface ProductIssueResult {
    data object Success : ProductIssueResult
    data class Failure(val code: ProductFeedbackErrorCode) : ProductIssueResult
}

package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode

/** One issue's page: the issue, the issue it was merged into, or why it could not be read. */
sealed interface IssueDetailResult {
    data class Success(val detail: ProductIssueDetail) : IssueDetailResult

    data class Merged(val mergedInto: String) : IssueDetailResult

    data class Failure(val code: ProductFeedbackErrorCode) : IssueDetailResult
}

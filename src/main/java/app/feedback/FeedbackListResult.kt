/*
 * Result of listing feedback: Success holds untyped items and a hasMore flag, and Failure holds an
 * error code.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode

sealed interface FeedbackListResult {
    data class Success(
        val items: List<*>,
        val hasMore: Boolean,
    ) : FeedbackListResult

    data class Failure(val code: ProductFeedbackErrorCode) : FeedbackListResult
}

/*
 * Holds what is needed to create a product issue. Details and episode references may be null,
 * while type, area and route mode are required domain values.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.FeedbackRouteMode
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType

data class CreateProductIssueInput(
    val title: String,
    val details: String?,
    val type: ProductIssueType,
    val area: ProductIssueArea,
    val submissionKey: String,
    val confirmedDistinct: Boolean,
    val routeMode: FeedbackRouteMode,
    val episodeRefs: ProductFeedbackEpisodeRefs?,
)

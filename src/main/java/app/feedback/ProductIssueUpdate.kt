/*
 * One entry of ProductIssueDetail.updates, whose status and both createdBy fields may be null.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductIssueStatus
import java.time.Instant

data class ProductIssueUpdate(
    val kind: String,
    val body: String,
    val createdAt: Instant,
    val status: ProductIssueStatus?,
    val createdByDisplay: String?,
    val createdByAvatarUrl: String?,
)

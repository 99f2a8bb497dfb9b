/*
 * A lighter issue record than ProductIssueDetail, without the summary text, lists or reporter
 * fields, adding mergedInto and hasUnread.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueStatus
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import java.time.Instant

/**
 * Only area, mergedInto and type may be null.
 */
data class ProductIssueSummary(
    val publicId: String,
    val title: String,
    val status: ProductIssueStatus,
    val area: ProductIssueArea?,
    val supporterCount: Int,
    val createdAt: Instant,
    val isMine: Boolean,
    val mergedInto: String?,
    val type: ProductIssueType?,
    val hasUnread: Boolean,
)

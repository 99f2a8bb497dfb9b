/*
 * Holds one issue's full record, nesting its update and occurrence lists.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueStatus
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import java.time.Instant

/**
 * Generated equality compares every property, lists element by element, so a change in any nested
 * update or occurrence makes two details unequal.
 */
data class ProductIssueDetail(
    val publicId: String,
    val title: String,
    val status: ProductIssueStatus,
    val area: ProductIssueArea?,
    val supporterCount: Int,
    val summary: String?,
    val updates: List<ProductIssueUpdate>,
    val createdAt: Instant,
    val supported: Boolean,
    val isMine: Boolean,
    val type: ProductIssueType?,
    val occurrences: List<ProductIssueOccurrence>,
    val reporterDisplay: String?,
    val reporterAvatarUrl: String?,
)

/*
 * One possible matching issue with its similarity score and supporter details; area and
 * supporterCount may be null.
 */
package app.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueStatus

data class ProductIssueCandidate(
    val publicId: String,
    val title: String,
    val status: ProductIssueStatus,
    val area: ProductIssueArea?,
    val similarity: Double,
    val supporterCount: Int?,
    val supported: Boolean,
    val strong: Boolean,
)

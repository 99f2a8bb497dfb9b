/*
 * Bundles a final issue status with a headline, a note and an optional update.
 */
package com.obnetor.xfdm.feature.profile

import app.feedback.ProductIssueUpdate
import com.obnetor.xfdm.domain.model.feedback.ProductIssueStatus

data class ProductIssueTerminalConclusion(
    val status: ProductIssueStatus,
    val headline: String,
    val note: String,
    val update: ProductIssueUpdate?,
)

/*
 * Starting values for a product feedback form, where title and details must be given while the
 * area defaults to Account, the type to Bug and the episode references to none.
 */
package com.obnetor.xfdm.feature.profile

import app.feedback.ProductFeedbackEpisodeRefs
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType

data class ProductFeedbackPrefill(
    val title: String,
    val details: String,
    val area: ProductIssueArea = ProductIssueArea.Account,
    val type: ProductIssueType = ProductIssueType.Bug,
    val episodeRefs: ProductFeedbackEpisodeRefs? = null,
)

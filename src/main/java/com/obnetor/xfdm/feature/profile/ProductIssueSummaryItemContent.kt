/*
 * Renders one lazy-list row for an issue summary as a clickable action.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.feedback.ProductIssueSummary

private class ProductIssueSummaryItemContent(
    private val summaries: List<ProductIssueSummary>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        val summary = summaries[index]
        FeedbackSummaryAction(
            summary = summary,
            onClick = { onOpen(summary.publicId) },
        )
    }
}

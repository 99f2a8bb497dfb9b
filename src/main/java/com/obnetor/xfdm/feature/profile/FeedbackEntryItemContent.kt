/*
 * Renders one lazy-list row from a list of timed profile items. It works out whether the row is
 * last and whether it is a status entry matching the highlighted update, then passes the entry and
 * both flags to feedbackStatusItem.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.feedback.ProductIssueUpdate

private class FeedbackEntryItemContent(
    private val entries: List<ProfileTimedItem>,
    private val lastIndexSource: List<ProfileTimedItem>,
    private val highlighted: ProductIssueUpdate?,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside entries throws before anything is drawn.
        val entry = entries[index]
        // Last-ness is measured against lastIndexSource, not entries. An empty source has
        // lastIndex -1, so no row counts as last.
        val isLast = index == lastIndexSource.lastIndex
        // A status entry is highlighted when its update matches the highlighted one.
        val isHighlighted = highlighted?.let { update ->
            entry is com.obnetor.xfdm.feature.profile.FeedbackStatusItem &&
                entry.update.kind == update.kind &&
                entry.update.createdAt == update.createdAt
        } ?: false
        // With no highlighted update, isHighlighted falls back to false.
        feedbackStatusItem(entry, isLast, isHighlighted)
    }
}

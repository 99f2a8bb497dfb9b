/*
 * Renders one lazy-list row for an official reply. The update at the given index goes into an
 * OfficialReplyCard, with the shared item spacing as bottom padding. An index outside the updates
 * list throws.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.feedback.ProductIssueUpdate
import theme.SpacingTokens

private class OfficialReplyItemContent(
    private val updates: List<ProductIssueUpdate>,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        OfficialReplyCard(
            update = updates[index],
            modifier = Modifier.padding(bottom = SpacingTokens.itemSpacing),
        )
    }
}

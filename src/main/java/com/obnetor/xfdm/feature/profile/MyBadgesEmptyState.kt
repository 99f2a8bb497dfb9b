/*
 * Supplies one stored composable lambda that shows the empty-badges message inside a Column, using
 * the body text style and the app's secondary text color.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import theme.AppTheme
import theme.SpacingTokens

internal object MyBadgesEmptyState {
    /**
     * Kept as a property, so every caller passes the same lambda instance instead of building a
     * new one.
     */
    val emptyBadgesLambda: @Composable ColumnScope.() -> Unit = {
        EmptyBadgesContent()
    }

    @Composable
    private fun ColumnScope.EmptyBadgesContent() {
        Text(
            text = "暂无可用徽章",
            modifier = Modifier.padding(SpacingTokens.contentPadding),
            style = MaterialTheme.typography.bodyMedium,
            color = AppTheme.colors.secondaryText
        )
    }
}

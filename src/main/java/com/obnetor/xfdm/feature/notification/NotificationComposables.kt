/*
 * Holds two fixed composables as lambda values: a centered hint line for lazy list items and a
 * primary-tinted icon.
 */
package com.obnetor.xfdm.feature.notification

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

object NotificationComposables {

    /**
     * Kept as a property so callers pass the same lambda instance each time.
     */
    val hintLambda: @Composable (LazyItemScope) -> Unit =
        @Composable { scope -> hintContent(scope) }

    /**
     * Same approach as hintLambda, for the icon.
     */
    val iconLambda: @Composable () -> Unit = @Composable { iconContent() }

    @Composable
    private fun hintContent(scope: LazyItemScope) {
        // fillMaxWidth combined with TextAlign.Center centers the hint across the whole row.
        Text(
            text = "此消息仅你可见",
            modifier = Modifier.fillMaxWidth(),
            color = AppTheme.semantic.hintText(),
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center
        )
    }

    @Composable
    private fun iconContent() {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            painter = painterResource(AppIcons.detailIcon),
            contentDescription = null,
            modifier = Modifier
                .padding(SpacingTokens.iconPadding)
                .size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

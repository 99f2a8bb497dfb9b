/*
 * Draws a one-row page header: a round back target that runs onBackClick, a title column filling
 * the remaining width, and an optional trailing actions slot. The caller's modifier sits between
 * fillMaxWidth and the vertical padding, so that padding is applied inside whatever the caller
 * adds. Colours are read once from the theme's extended colours.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import icons.AppIcons

import theme.AppTheme
import theme.SpacingTokens

@Composable
fun XfdmPageHeader(
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actions: @Composable (() -> Unit)? = null
) {
    val colors = AppTheme.extendedColors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .padding(top = SpacingTokens.verticalPadding, bottom = SpacingTokens.verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap)
    ) {
        // A 44dp box around a 20dp icon forms the back target; its test tag gives UI tests a
        // stable handle to it.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .testTag("xfdm-settings-page-header-back")
                .debouncedClickableNoIndication(onClick = onBackClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = AppIcons.backIcon()),
                contentDescription = "返回",
                tint = colors.textPrimary,
                modifier = Modifier.size(20.dp)
            )
        }

        // weight(1f) gives this column all the width left after the back target and actions, which
        // keeps actions against the end edge.
        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
            // Marked as a heading for accessibility and held to one unwrapped line that ends in an
            // ellipsis when too long.
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
                textAlign = TextAlign.Start,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // A subtitle, when given, sits under the title in the secondary text colour.
            if (subtitle != null) {
                // Unlike the title, a long subtitle is cut at one line with no ellipsis set.
                Text(text = subtitle, color = colors.text3, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }

        // Actions are composed straight into the row, so they share its gap spacing; when null,
        // nothing is added.
        actions?.invoke()
    }
}

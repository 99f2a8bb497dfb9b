package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import theme.AppTheme
import theme.SpacingTokens

// Pill-shaped label inside a touch target at least 48dp tall; highlighted with the primary color when selected.
@Composable
fun ChromeChip(
    label: String,
    height: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    val colors = AppTheme.colors
    // The 48dp minimum and the click handler sit on this outer box, so the whole touch target
    // responds even when the pill's height is smaller.
    Box(
        modifier = modifier
            .sizeIn(minHeight = 48.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The pill is capped at 88dp wide, so long labels are cut to one line with an ellipsis.
        Box(
            modifier = Modifier
                .height(height)
                .widthIn(max = 88.dp)
                .clip(CircleShape)
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
                    } else {
                        // When not selected, the pill is a faint tint of the label color rather
                        // than an opaque fill.
                        colors.onMedia.copy(alpha = 0.16f)
                    },
                )
                .padding(horizontal = SpacingTokens.md),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = colors.onMedia,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Circular clickable target announced as a button, with the icon content centered in a box of iconSize.
@Composable
fun ChromeIconTarget(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    content: @Composable () -> Unit,
) {
    // Clip comes before clickable, so the ripple is drawn inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .semantics {
                // `this.` is needed because the parameter of the same name shadows the semantics
                // property.
                this.contentDescription = contentDescription
                role = Role.Button
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.size(iconSize), contentAlignment = Alignment.Center) {
            content()
        }
    }
}

/*
 * Draws one tappable episode chip whose fill, border, label weight and colours switch on the
 * selected flag, while the watched flag adds an accessibility state and a small corner icon. The
 * public composable builds semantics, click handling and the surface, then passes the same three
 * values to the private content composable, so visuals and announced state stay in step.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun SelectableChip(
    label: String,
    selected: Boolean,
    watched: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .semantics(mergeDescendants = false) {
                // mergeDescendants is false, so the text and icon keep their own semantics nodes
                // under this one.
                this.selected = selected
                // Branches are checked top-down, so selected with watched takes the first;
                // selected=true, watched=false falls to the second, and neither flag reaches the
                // last.
                stateDescription = when {
                    selected && watched -> "当前剧集，已看完"
                    selected -> "当前剧集"
                    watched -> "已看完"
                    else -> "未看完"
                }
            }
            .debouncedClickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = if (selected) 1.5.dp else 1.dp,
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                AppTheme.colors().primary
            },
        ),
    ){
        // The content fills the surface, so the chip's size comes from the constraints the
        // caller's modifier sets.
        ChipContent(selected, label, watched)

    }
}

@Composable
private fun ChipContent(selected: Boolean, label: String, watched: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                AppTheme.colors().onSurface
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
        // Watched marker is only shown on episodes that are not the current one
        if (watched && !selected) {
            Icon(
                painter = painterResource(AppIcons.watched()),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).padding(
                    top = SpacingTokens.small(),
                    end = SpacingTokens.small()
                )
                    .size(10.dp).testTag("xfdm-episode-watched-icon"),
                tint = AppTheme.colors().onSurface
            )
        }

    }
}

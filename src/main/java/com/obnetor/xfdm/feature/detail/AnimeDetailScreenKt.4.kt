package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import theme.AppTheme
import theme.SpacingTokens
import anime.detail.AnimeDetailPayload

@Composable
private fun DetailFormatBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraSmall,
        color = colors.mediaElevated.copy(alpha = 0.68f),
        border = BorderStroke(0.8.dp, colors.onMedia.copy(alpha = 0.22f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(
                horizontal = SpacingTokens.horizontalInset,
                vertical = SpacingTokens.verticalInset,
            ),
            color = colors.onMedia,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun EpisodeSortOption(
    text: String,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // A 48dp minimum keeps the touch target at the Material minimum even though the label alone is
    // shorter.
    val modifier = Modifier
        .heightIn(min = 48.dp)
        .testTag(tag)
        .semantics {
            // Selection is otherwise shown only by color and weight, so this flag lets
            // accessibility services announce which sort order is active.
            this.selected = selected
        }
    Box(
        modifier = modifier.debouncedClickable(
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                AppTheme.colors.text3
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun DetailHero(
    data: AnimeDetailPayload,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val anime = data.anime
    val backdrop = data.toBackdropPair()
    val isDark = backdrop.usesBackdropScrim()
    // The same background color goes to both the image and the scrim so they blend into the page.
    val backgroundColor = MaterialTheme.colorScheme.background
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize lets the image and scrim follow the hero's fixed height without adding
        // to the Box's measured size.
        DetailHeroImage(
            title = anime.title,
            primary = backdrop.primary,
            fallback = backdrop.fallback,
            backgroundColor = backgroundColor,
            modifier = Modifier.matchParentSize(),
        )
        // Drawn after the image so the scrim sits on top of it, since later Box children draw
        // above earlier ones; moving it before the image would hide the scrim.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    buildScrimBrush(backgroundColor, isDark),
                ),
        )
    }
}

@Composable
private fun EpisodeSortRow(
    descending: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each option sends a fixed value rather than negating the current one, so tapping the
        // already-selected option re-sends the same order instead of flipping it.
        EpisodeSortOption(
            text = "正序",
            selected = !descending,
            tag = "anime-detail-sort-ascending",
            onClick = { onToggle(false) },
        )
        EpisodeSortOption(
            text = "倒序",
            selected = descending,
            tag = "anime-detail-sort-descending",
            onClick = { onToggle(true) },
        )
    }
}

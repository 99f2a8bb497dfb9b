package com.obnetor.xfdm.feature.detail

import danmaku.DanmakuStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmCoverImageFromUrl
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import kotlinx.coroutines.o0_2
import theme.AppTheme
import theme.SpacingTokens

@Composable
private fun RelatedPosterCard(
    title: String,
    imageUrl: String?,
    badge: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badgeAlignment: Alignment = Alignment.TopEnd,
    selected: Boolean = false
) {
    val shape = MaterialTheme.shapes.small
    val poster = AppTheme.colors
    // The currently selected card has its click disabled, so tapping the card already on screen
    // does nothing. The selected state is still exposed to accessibility.
    Column(
        modifier = modifier
            .semantics(mergeDescendants = false) {
                this.selected = selected
                // The state description is set only when selected. Unselected cards carry no extra
                // spoken state.
                if (selected) {
                    stateDescription = "当前查看"
                }
            }
            .debouncedClickableNoIndication(enabled = !selected, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The poster width is fixed by the column and the height follows from the 0.7 ratio, so a
        // 100dp wide card is 140dp tall. Clipping comes before the border so both follow the same
        // shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7f)
                .clip(shape)
                .border(
                    width = if (selected) 2.dp else 0.7.dp,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        poster.outline
                    },
                    shape = shape
                ),
            contentAlignment = Alignment.TopStart
        ) {
            XfdmCoverImageFromUrl(
                title = title,
                imageUrl = imageUrl,
                modifier = Modifier.matchParentSize()
            ) {
                RelatedPosterCover(title = title)
            }
            // Box children draw in order, so this gradient sits over the cover and under the
            // badge. Moving it after the Surface would tint the badge.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                poster.highlight.copy(alpha = 0.1f),
                                Color.Transparent,
                                poster.scrim.copy(alpha = 0.36f)
                            )
                        )
                    )
            )
            // The explicit align overrides the Box's TopStart default, so callers can move the
            // badge to any corner.
            Surface(
                modifier = Modifier
                    .align(badgeAlignment)
                    .padding(SpacingTokens.itemPadding),
                shape = MaterialTheme.shapes.extraSmall,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.88f)
            ) {
                RelatedPosterLabel(label = badge)
            }
        }
        // The title and subtitle are each held to one line, so cards in the same row keep the same
        // height whatever the text length.
        Text(
            text = title,
            modifier = Modifier.padding(top = SpacingTokens.itemPadding),
            color = if (selected) MaterialTheme.colorScheme.primary else poster.textPrimary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.Bold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(top = SpacingTokens.textGap),
            color = poster.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun LazyItemScope.AnimeDetailItem(
    scope: o0_2,
    state: LazyListState,
    sectionState: MutableState<Boolean>
) {
    DetailSectionPadding(SpacingTokens.sectionPadding) {
        DetailSectionToggle(scope, state, sectionState)
    }
}

@Composable
private fun DetailTopActions(
    topInset: Dp,
    onBack: () -> Unit,
    onShare: () -> Unit,
    style: DanmakuStyle,
    modifier: Modifier = Modifier
) {
    val padding = SpacingTokens.itemPadding
    // Only the top padding adds topInset, which pushes the buttons below that inset. The bottom
    // stays at 0 so the row hugs its content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = padding,
                top = padding + topInset,
                end = padding,
                bottom = 0.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // SpaceBetween puts back at the start edge and share at the end edge.
        DetailCircleIconButton(
            iconRes = AppIcons.back,
            description = "返回",
            style = style,
            onClick = onBack
        )
        DetailCircleIconButton(
            iconRes = AppIcons.share,
            description = "分享",
            style = style,
            onClick = onShare
        )
    }
}

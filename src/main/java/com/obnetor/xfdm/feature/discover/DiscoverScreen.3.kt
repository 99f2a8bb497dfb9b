package com.obnetor.xfdm.feature.discover

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import icons.AppIcons
import theme.AppTheme
import theme.ExtendedColors
import theme.MotionTokens
import theme.SpacingTokens

@Composable
fun DiscoverSearchBar(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    // Clickability is added after the fixed height, so the whole 44 dp pill is the touch target.
    Surface(
        modifier = modifier
            .height(44.dp)
            .debouncedClickable(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(0.7.dp, colors.outline)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = SpacingTokens.pagePadding()),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.innerGap()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the placeholder text beside it already
            // describes the bar.
            Icon(
                painter = painterResource(AppIcons.search),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = colors.textHint
            )
            // A single line with ellipsis keeps the placeholder from growing the fixed-height bar
            // on narrow screens or with large font scaling.
            Text(
                text = "搜索你想看的动漫吧…",
                color = colors.textHint,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun DiscoverFormatTabs(
    format: DiscoverFormat,
    onFormatSelected: (DiscoverFormat) -> Unit
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("discover-format-tabs"),
        contentPadding = PaddingValues(
            start = SpacingTokens.pagePadding(),
            end = SpacingTokens.pagePadding()
        ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap())
    ) {
        // Tabs appear in enum declaration order. Selection uses equality with the current format,
        // so exactly one tab shows the indicator.
        items(DiscoverFormat.entries) { item ->
            DiscoverFormatTab(
                label = item.label,
                selected = item == format,
                onClick = { onFormatSelected(item) }
            )
        }
    }
}

@Composable
fun DiscoverFormatTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    // The click modifier comes before the padding, so the top gap and the indicator area also
    // respond to taps.
    Column(
        modifier = Modifier
            .debouncedClickable(onClick = onClick)
            .padding(top = SpacingTokens.compactGap()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = if (selected) colors.textSub else colors.textTertiary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
        // Fades the underline in for the selected tab and out for the others.
        val indicatorAlpha by animateFloatAsState(
            targetValue = if (selected) 1f else 0f,
            animationSpec = tween(durationMillis = 220, easing = MotionTokens.standardEasing),
            label = "discover-tab-indicator-alpha"
        )
        // The bar keeps its 22×3 dp space even when unselected, so tab heights don't jump when the
        // selection moves. Only the alpha changes, which fades the gradient along with its rounded
        // clip.
        Box(
            modifier = Modifier
                .padding(top = SpacingTokens.compactGap())
                .width(22.dp)
                .height(3.dp)
                .alpha(indicatorAlpha)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(colors.accentGradient))
        )
    }
}

@Composable
fun DiscoverSortPill(
    sort: DiscoverSort,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    // Any sort other than the default one is shown highlighted.
    val highlighted = sort != DiscoverSort.Comprehensive
    // The default sort always shows a fixed label instead of its own, so the pill reads as a
    // generic sort entry until the user picks another option.
    val label = if (sort == DiscoverSort.Comprehensive) "综合排序" else sort.label
    Surface(
        modifier = Modifier.debouncedClickable(onClick = onClick),
        shape = CircleShape,
        color = if (highlighted) colors.accentContainer else MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(
            if (highlighted) 1.dp else 0.7.dp,
            if (highlighted) colors.accentBorder else colors.outline
        )
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(
                horizontal = SpacingTokens.itemGap(),
                vertical = SpacingTokens.innerGap()
            ),
            color = if (highlighted) colors.textSub else colors.textTertiary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun DiscoverLoadMoreLabel(colors: ExtendedColors) {
    Text(
        text = "加载更多",
        modifier = Modifier.padding(
            horizontal = SpacingTokens.itemGap(),
            vertical = SpacingTokens.innerGap()
        ),
        color = colors.textSub,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold
    )
}

private fun noop() {
    // Intentionally empty callback.
}

private fun ignoreValue(it: DiscoverActiveChip) = Unit

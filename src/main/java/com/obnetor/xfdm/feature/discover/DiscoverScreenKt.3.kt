package com.obnetor.xfdm.feature.discover

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.appupdate.R
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import discover.DiscoverAnime
import icons.AppIcons
import java.util.Locale
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

@Composable
fun DiscoverFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val palette = AppTheme.feedbackPalette()
    // Fill and border both animate with the same 150 ms tween, so they change in step when the
    // selection flips.
    val containerColor = animateColorAsState(
        targetValue = if (selected) palette.brandSubtle4 else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(durationMillis = 150, delayMillis = 0, easing = MotionTokens.standardEasing()),
        label = "discover-chip-color",
    )
    // When unselected, the border stays at 1.dp but is transparent rather than removed, so only
    // its colour has to animate.
    val borderColor = animateColorAsState(
        targetValue = if (selected) palette.strokeBrand else Color.Transparent,
        animationSpec = tween(durationMillis = 150, delayMillis = 0, easing = MotionTokens.standardEasing()),
        label = "discover-chip-border",
    )

    Surface(
        modifier = Modifier.debouncedClickableNoIndication(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = containerColor.value,
        border = BorderStroke(1.dp, borderColor.value),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = SpacingTokens.chipHorizontal,
                vertical = SpacingTokens.extraSmall,
            ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon is shown only when selected, so a selected chip is wider by the icon
            // plus its spacing.
            if (selected) {
                Icon(
                    painter = painterResource(AppIcons.IconResources.doneIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = palette.textBrand,
                )
            }
            Text(
                text = label,
                color = if (selected) palette.textBrand else palette.textSub,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
fun DiscoverFilterButton(
    count: Int,
    onClick: () -> Unit,
) {
    val palette = AppTheme.feedbackPalette()
    Surface(
        modifier = Modifier.debouncedClickableNoIndication(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(0.7.dp, palette.stroke),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = SpacingTokens.chipHorizontal,
                vertical = SpacingTokens.extraSmall,
            ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(AppIcons.IconResources.filterIcon()),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = palette.textSub,
            )
            Text(
                text = "筛选",
                color = palette.textSub,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The badge is hidden when the count is zero or negative.
            if (count > 0) {
                // The 16.dp minimum on both axes keeps a single digit in a small square. Extra
                // digits widen the badge through the horizontal padding.
                Box(
                    modifier = Modifier
                        .heightIn(min = 16.dp)
                        .widthIn(min = 16.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = SpacingTokens.small),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = count.toString(),
                        color = palette.textOnBrand,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
fun DiscoverEmptyState(
    onClearFilters: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = AppTheme.feedbackPalette()
    // The caller's modifier applies to the outer column only, and the padding is added after it.
    Column(
        modifier = modifier.padding(
            horizontal = SpacingTokens.horizontalPadding,
            vertical = SpacingTokens.verticalPadding,
        ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "没有符合条件的番剧",
            color = palette.text2,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "试着减少筛选条件，换个组合再看看",
            modifier = Modifier.padding(top = SpacingTokens.small),
            color = palette.text4,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Surface(
            modifier = Modifier
                .padding(top = SpacingTokens.medium)
                .debouncedClickableNoIndication(onClick = onClearFilters),
            shape = CircleShape,
            color = palette.brandSubtle4,
            border = BorderStroke(1.dp, palette.strokeBrand),
        ) {
            Row(
                modifier = Modifier.padding(
                    horizontal = SpacingTokens.medium,
                    vertical = SpacingTokens.extraSmall,
                ),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(AppIcons.IconResources.filterIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = palette.textBrand,
                )
                Text(
                    text = stringResource(R.string.discover_empty_action),
                    color = palette.textBrand,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

fun formatEpisodeStatus(anime: DiscoverAnime): String {
    // Movies are checked first, so a finished movie still reads as a movie. Lowercasing with
    // Locale.US keeps the match independent of the device locale; "MOVIE" and "Movie" both match,
    // while a null format never does.
    val isMovie = anime.format?.lowercase(Locale.US) == "movie"
    return when {
        isMovie -> "剧场版"
        anime.isFinished -> {
            // Counts of zero or below are treated as missing. A finished show prefers the total
            // and falls back to the current count, so total 12 gives "共 12 集", total 0 with
            // current 10 gives "共 10 集", and neither gives "已完结".
            val episodes = anime.totalEpisodes?.takeIf { it > 0 }
                ?: anime.currentEpisodes?.takeIf { it > 0 }
            if (episodes != null) "共 $episodes 集" else "已完结"
        }
        else -> {
            // For an airing show, current 5 and total 12 give "更新至 5/12". Current 5 with no usable
            // total gives "更新至 5 集". Without a usable current count the total is ignored and the
            // result is "连载中".
            val currentEpisodes = anime.currentEpisodes?.takeIf { it > 0 }
            val totalEpisodes = anime.totalEpisodes?.takeIf { it > 0 }
            when {
                currentEpisodes != null && totalEpisodes != null -> "更新至 $currentEpisodes/$totalEpisodes"
                currentEpisodes != null -> "更新至 $currentEpisodes 集"
                else -> "连载中"
            }
        }
    }
}

/**
 * The grouping format is pinned to Locale.US, so 1234567 always becomes "1,234,567" whatever the
 * device locale is. Negative values keep their sign, e.g. "-1,000".
 */
fun formatCount(count: Long): String =
    String.format(Locale.US, "%,d", count)

fun Modifier.fillWidthLimited(maxWidth: Dp): Modifier {
    // Dp.Unspecified means no cap, so the modifier simply fills the parent.
    if (maxWidth == Dp.Unspecified) {
        return fillMaxWidth()
    }
    // widthIn has to come before fillMaxWidth. The fill then takes the incoming width already
    // clamped to maxWidth, so a 600.dp cap in a 900.dp parent gives 600.dp. Below the cap it fills
    // the parent.
    return widthIn(max = maxWidth).fillMaxWidth()
}

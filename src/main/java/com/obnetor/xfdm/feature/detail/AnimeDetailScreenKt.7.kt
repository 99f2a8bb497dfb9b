package com.obnetor.xfdm.feature.detail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import icons.AppIcons
import theme.AppColors
import theme.AppTheme
import theme.MotionTokens
import anime.detail.AnimeDetail
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode

val PosterWidth = 112.dp

private val FavoriteButtonSize = 48.dp

@Composable
internal fun DetailHeroMeta(data: AnimeDetailPayload) {
    val subtitle = formatSubtitle(data.anime)
    // An empty subtitle renders nothing rather than an empty line.
    if (subtitle.isEmpty()) return
    Text(
        text = subtitle,
        style = MaterialTheme.typography.labelMedium,
        color = AppTheme.colors.subtleContent,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun FavoriteStatusButton(
    status: FavoriteStatus?,
    onToggle: () -> Unit,
) {
    // Any non-null status counts as favorited, whatever its value.
    val active = status != null
    val heartScale = remember { Animatable(1f) }
    val poppedOnce = remember { mutableStateOf(false) }

    // The first run only records the initial state; later switches to a favorite make the heart pop.
    LaunchedEffect(active) {
        if (!poppedOnce.value) {
            poppedOnce.value = true
            return@LaunchedEffect
        }
        // Removing a favorite switches the icon but never animates.
        if (!active) {
            return@LaunchedEffect
        }
        // Start and target are both 1f, so the visible pop comes only from the keyframes: 1.0 at 0
        // ms, 1.2 at 140 ms, back to 1.0 at 350 ms. Snapping first restarts an interrupted pop
        // from rest.
        heartScale.snapTo(1f)
        heartScale.animateTo(
            targetValue = 1f,
            animationSpec =
                keyframes {
                    durationMillis = 350
                    1f at 0
                    1.2f at 140 using MotionTokens.popEasing
                    1f at 350
                },
        )
    }
    Surface(
        modifier =
            Modifier
                .width(FavoriteButtonSize)
                .height(FavoriteButtonSize)
                .testTag("anime-detail-favorite-button")
                .debouncedClickable(onClick = { onToggle() }),
        shape = CircleShape,
        color = if (active) AppTheme.colors.accentContainer else Color.Transparent,
        border =
            if (active) {
                null
            } else {
                BorderStroke(
                    width = 0.8.dp,
                    color = AppTheme.colors.outline,
                )
            },
    ) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(if (active) AppIcons.favoriteFilled else AppIcons.favoriteOutlined),
                contentDescription = if (active) "收藏状态：${favoriteStatusLabel(status)}" else "加入收藏",
                tint = if (active) MaterialTheme.colorScheme.primary else AppTheme.colors.subtleContent,
                modifier =
                    Modifier
                        .size(20.dp)
                        .graphicsLayer {
                            // The scale is read inside the layer block, so each animation frame
                            // updates the layer without recomposing the icon.
                            scaleX = heartScale.value
                            scaleY = heartScale.value
                        },
            )
        }
    }
}

fun Modifier.fillMaxWidthUpTo(maxWidth: Dp): Modifier {
    // Dp.Unspecified carries a NaN value, so a NaN cap means no limit and the modifier just fills
    // the full width.
    if (maxWidth.value.isNaN()) {
        return fillMaxWidth()
    }
    return widthIn(max = maxWidth).fillMaxWidth()
}

fun buildScrimBrush(
    backgroundColor: Color,
    hasPoster: Boolean,
): Brush =
    if (hasPoster) {
        // The transparent band from 24% to 50% leaves the poster visible before it fades into the
        // background.
        Brush.verticalGradient(
            0f to AppColors.palette().scrim.copy(alpha = 0.45f),
            0.24f to Color.Transparent,
            0.5f to Color.Transparent,
            1f to backgroundColor,
        )
    } else {
        // Without a poster, the gradient reaches the opaque background at 72% and stays there.
        Brush.verticalGradient(
            0f to AppColors.palette().scrim.copy(alpha = 0.44f),
            0.22f to AppColors.palette().scrim.copy(alpha = 0.12f),
            0.48f to backgroundColor.copy(alpha = 0.72f),
            0.72f to backgroundColor,
            1f to backgroundColor,
        )
    }

fun episodeDisplayTitle(episode: AnimeEpisode): String {
    // Blank titles are skipped. A missing number, or one formatDecimal returns null for, falls
    // back to the generic label.
    episode.title?.takeUnless { it.isBlank() }?.let { return it }
    episode.number?.let { number ->
        formatDecimal(number)?.let { return "第${it}集" }
    }
    return "剧集"
}

fun seasonProgressText(detail: AnimeDetail): String =
    when {
        // The finished check comes first, so a finished show with a known total shows the total
        // even when the current count is missing. If there is no current count and that case does
        // not match, the text is empty.
        detail.isFinished && detail.totalEpisodes != null -> "全 ${detail.totalEpisodes} 集"
        detail.currentEpisodes != null && detail.totalEpisodes != null -> {
            val current = detail.currentEpisodes
            val total = detail.totalEpisodes
            "更新至 $current / $total"
        }
        detail.currentEpisodes != null -> "更新至 ${detail.currentEpisodes} 集"
        else -> ""
    }

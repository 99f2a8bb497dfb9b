package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import anime.detail.AnimeDetail
import anime.detail.AnimeDetailPayload
import anime.detail.AnimePlaybackTarget
import com.obnetor.xfdm.domain.model.detail.AnimePlaybackKind
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import schedule.isActiveAt
import theme.AppColors
import theme.AppTheme
import theme.SpacingTokens

private val PosterWidth = 112.dp

private val CoverHeight = 256.dp

private val ContentMaxWidth = 760.dp

private val ContentTopInset = 44.dp

private val TextShadow = Shadow(
    color = AppColors.palette.text.copy(alpha = 0.55f),
    offset = Offset(0f, 2f),
    blurRadius = 12f,
)

private val DetailHazeStyle = HazeStyle(
    backgroundColor = AppColors.palette.text,
    tint = HazeTint(color = AppColors.palette.text.copy(alpha = 0.3f)),
    blurRadius = 20.dp,
    noiseFactor = 0.05f,
)

// Scrolls the list so that the item at index 1 (the episode header) comes into view.
private fun anchorEpisodeHeader(scope: CoroutineScope, listState: LazyListState) {
    // The scroll is launched in the given scope because animateScrollToItem suspends until the
    // animation ends.
    scope.launch {
        listState.animateScrollToItem(1)
    }
}

// Derives a pair of hues (in degrees) from a string's hash.
private fun hashToHuePair(text: String): Pair<Float, Float> {
    var value = 0
    // Masking each step with 0x7fffffff keeps the value non-negative, so both hues stay in 0..359.
    // For "a": value 97, hues 97 and (13 + 54) % 360 = 67. An empty string gives 0 and 54.
    text.forEach { character ->
        value = (value * 31 + character.code) and 0x7fffffff
    }
    return (value % 360).toFloat() to ((value / 7 + 54) % 360).toFloat()
}

@Composable
private fun DetailMetaAndScore(
    detail: AnimeDetailPayload,
    onTagClick: (String) -> Unit
) {
    val anime = detail.anime

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight lets the meta column take the width left over, while the score column keeps
        // its natural width at the end.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium)
        ) {
            DetailHeroMeta(detail)
            // With no tags the row is skipped, so no empty 48dp strip is left.
            if (anime.metaTags.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("anime-detail-tags"),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tiny),
                ) {
                    items(anime.metaTags) { tag ->
                        AssistChip(onClick = { onTagClick(tag) }, label = { Text(tag) })
                    }
                }
            }
        }

        // With no score the whole score column is omitted, including the rating count.
        if (anime.bangumiScore != null) {
            Column(
                modifier = Modifier.let {
                    it.testTag("anime-detail-score")
                }, verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    // One decimal using the default locale, so 7.84 shows as "7.8" and the decimal
                    // separator can be a comma.
                    Text(
                        text = "%.1f".format(anime.bangumiScore),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        text = "/10",
                        modifier = Modifier.padding(
                            start = SpacingTokens.large,
                            bottom = SpacingTokens.medium
                        ),
                        color = AppTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The rating count appears only when the total is non-null; it is widened to Long
                // for formatCount.
                anime.bangumiRatingTotal?.let { total ->
                    Text(
                        modifier = Modifier.padding(top = SpacingTokens.medium),
                        text = formatCount(total.toLong()) + "人评分",
                        color = AppTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * This reads the clock on every call, so the result can change between recompositions.
 */
private fun isScheduleActive(anime: AnimeDetail): Boolean =
    isActiveAt(anime.schedule, System.currentTimeMillis())

/**
 * The when is an expression, so every AnimePlaybackKind needs a branch here.
 */
private fun playbackLabel(target: AnimePlaybackTarget): String =
    when (target.kind) {
        AnimePlaybackKind.Continue -> "继续观看"
        AnimePlaybackKind.Start -> "立即播放"
    }

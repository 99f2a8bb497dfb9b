package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import dev.chrisbanes.haze.b
import anime.detail.AnimeEpisode
import theme.AppTheme
import theme.SpacingTokens
import blur.BlurState
import kotlinx.coroutines.CoroutineScope

/**
 * The same inset doubles as the diameter of the circular icon buttons.
 */
private val ContentTopInset = 44.dp

@Composable
private fun DetailSectionToggle(
    coroutineScope: CoroutineScope,
    contentListState: LazyListState,
    sectionToggleExpanded: MutableState<Boolean>
) {
    val expanded = readFlagState(sectionToggleExpanded)
    // The callback is remembered per scope and list state, so recompositions that only change the
    // flag keep the same lambda instance.
    val onToggle = remember(coroutineScope, contentListState) {
        { toggled: Boolean ->
            onSectionToggled(
                sectionToggleExpanded = sectionToggleExpanded,
                coroutineScope = coroutineScope,
                contentListState = contentListState,
                expanded = toggled
            )
        }
    }
    SectionExpandToggle(expanded, onToggle)
}

@Composable
private fun DetailCircleIconButton(
    iconRes: Int,
    contentDescription: String,
    hazeState: BlurState,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .size(ContentTopInset)
            .clip(CircleShape)
            .b(hazeState, CircleButtonHazeStyle)
            .debouncedClickable(
                onClick = onClick,
                delayMillis = 150L
            ),
        shape = CircleShape,
        color = Color.Transparent,
        border = BorderStroke(
            width = 0.8.dp,
            color = AppTheme.colors.overlayContent.copy(alpha = 0.22f)
        )
    ) {
        DetailCircleIcon(iconRes = iconRes, contentDescription = contentDescription)
    }
}

@Composable
private fun DetailCircleIcon(iconRes: Int, contentDescription: String) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(19.dp),
            tint = AppTheme.colors.overlayContent
        )
    }
}

@Composable
private fun EpisodeCard(
    episode: AnimeEpisode,
    selected: Boolean,
    watched: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val episodeNumber = episode.episodeId
    val containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
    val unselectedLabel = if (watched) "已看完" else "未看完"

    Surface(
        modifier = modifier
            .height(84.dp)
            .testTag("anime-detail-episode-$episodeNumber")
            .semantics {
                this.selected = selected
                // A selected card names itself the current episode and adds the watched state only
                // when it is true. Unselected cards always state watched or unwatched.
                stateDescription = if (selected) {
                    if (watched) "当前剧集，已看完" else "当前剧集"
                } else {
                    unselectedLabel
                }
            }
            .debouncedClickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = containerColor,
        border = border
    ) {
        EpisodeCardContent(watched, selected, episode)
    }
}

@Composable
private fun BoxScope.RelatedPosterCover(title: String) {
    Box(
        modifier = Modifier.matchParentSize().background(gradientBrushFor(title))
    )
    HeroFallback(title)
}

@Composable
private fun RelatedPosterLabel(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(
            horizontal = SpacingTokens.horizontalInset,
            vertical = SpacingTokens.verticalInset
        ),
        color = AppTheme.colors.overlayContent,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

private fun episodeRowKey(index: Int, episodes: List<AnimeEpisode>): Any {
    // The key is built only from the episode ids, so index is ignored. Ids 3, 4 and 5 give
    // "episode-row-3-4-5", and an empty row gives "episode-row-". Two rows holding the same ids
    // get the same key, which a lazy list rejects.
    return "episode-row-${episodes.joinToString(separator = "-") { it.episodeId.toString() }}"
}

private fun onSectionToggled(
    sectionToggleExpanded: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    contentListState: LazyListState,
    expanded: Boolean
) {
    // The flag is written before the scroll is started, so the section's new expanded state is
    // already set when the list moves to the episode header.
    writeBooleanState(sectionToggleExpanded, expanded)
    scrollToEpisodeHeader(coroutineScope, contentListState)
}

package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import icons.AppIcons
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun DetailDescription(payload: AnimeDetailPayload) {
    val anime = payload.anime
    // A blank description counts as absent, the same as null.
    val description = anime.description?.takeIf { it.isNotBlank() }
    val director = anime.director
    val actors = anime.actors
    val hasCredits = !director.isNullOrBlank() || actors.isNotEmpty()
    val content = description

    // With no usable description and no credits, nothing is drawn and no state is remembered.
    if (content == null && !hasCredits) return

    // Keyed on description and credits, so new content starts collapsed; the overflow flag depends
    // only on the description text, so it resets only when that changes.
    val expanded = remember(description, director, actors) { mutableStateOf(false) }
    val overflowed = remember(description) { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
        horizontalAlignment = Alignment.Start,
    ) {
        if (content != null) {
            Text(
                text = content,
                color = AppTheme.colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (expanded.value) Int.MAX_VALUE else 4,
                overflow = if (expanded.value) TextOverflow.Clip else TextOverflow.Ellipsis,
                onTextLayout = { result ->
                    // Only a collapsed description tells whether the text is cut off.
                    if (!expanded.value) overflowed.value = result.hasVisualOverflow
                },
            )
        }

        // Credits are hidden while collapsed, even if the description fits in four lines.
        if (expanded.value && hasCredits) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.large()),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
                horizontalAlignment = Alignment.Start,
            ) {
                detailRow("导演", director)
                // At most four actors are shown; an empty list joins to an empty string, which
                // becomes null here.
                detailRow("配音", actors.take(4).joinToString(" · ").takeIf { it.isNotBlank() })
            }
        }

        // The toggle shows when the collapsed text is cut off, when credits exist (they appear
        // only while expanded), or when expanded, so the user can always collapse again.
        if (overflowed.value || hasCredits || expanded.value) {
            Text(
                text = if (expanded.value) "收起简介" else "展开简介",
                modifier = Modifier
                    .align(Alignment.End)
                    .heightIn(min = 48.dp)
                    .testTag("anime-detail-description-toggle")
                    .debouncedClickable {
                        // Each tap flips the state; debouncing keeps a quick double tap from
                        // flipping it back.
                        expanded.value = !expanded.value
                    }
                    .padding(horizontal = SpacingTokens.medium()),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun EpisodeCardContent(
    watched: Boolean,
    selected: Boolean,
    episode: AnimeEpisode,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = SpacingTokens.small(),
                    vertical = SpacingTokens.medium(),
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = episode.episodeLabel(),
                color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Text(
                text = episode.episodeTitle(),
                modifier = Modifier.padding(top = SpacingTokens.large()),
                color = if (selected) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    AppTheme.colors.textSecondary
                },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The watched badge is left off the selected card, whose colours already set it apart.
        if (watched && !selected) {
            Icon(
                painter = painterResource(AppIcons.badge()),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(SpacingTokens.medium())
                    .size(12.dp),
                tint = AppTheme.colors.textSecondary,
            )
        }
    }
}

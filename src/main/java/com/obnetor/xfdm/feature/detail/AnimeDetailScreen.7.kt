/*
 * Builds pieces of the anime detail screen: small private holders for metadata panel entries, a
 * playback panel that passes a playback snapshot into the video surface, a dialog warning about
 * replaying a downloaded episode, a horizontal row of season cards, and a collapsible description.
 * State and callbacks flow one way. Callers supply snapshots, options and handlers, and these
 * composables report user actions back through those handlers. The only state kept here is scroll
 * position and the description's expanded flag.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import anime.detail.AnimeEpisode
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * One metadata entry made of an icon and a text. Whether it can be clicked is stored as a flag
 * separate from the optional click handler, so the two values are independent.
 */
private data class MetadataPanelItem(
    val icon: ImageVector,
    val text: String,
    val isClickable: Boolean = false,
    val onClick: (() -> Unit)? = null,
)

/**
 * Describes a favorite toggle: the label used for the active state, whether it is currently
 * active, and the handler that a click invokes.
 */
private data class MetadataPanelFavoriteAction(
    val activeText: String,
    val isActive: Boolean,
    val onClick: () -> Unit,
)

/**
 * Header data for the metadata panel. Badges default to an empty list, so a caller can leave them
 * out.
 */
private data class MetadataPanelHeroData(
    val title: String,
    val displayTags: List<String>,
    val badges: List<MetadataBadge> = emptyList(),
)

/**
 * Unpacks the snapshot into the video surface's flat parameters. The media URI and source options
 * come from the nested player presentation state, while position, duration, buffering and
 * readiness come from the snapshot itself. isPlaying is passed in separately instead of being read
 * from the snapshot.
 */
@Composable
private fun EpisodePlaybackPanel(
    snapshot: AnimePlaybackSnapshot,
    isPlaying: Boolean,
    renderSurfaceType: RenderSurfaceType,
    onPlaybackIntent: (AnimeDetailIntent) -> Unit,
    onVideoSurfaceSizeChanged: (android.graphics.Point) -> Unit,
    modifier: Modifier = Modifier,
) {
    VideoPlayerSurface(
        player = snapshot.player,
        renderSurfaceType = renderSurfaceType,
        mediaUri = snapshot.playerPresentationState.mediaUri,
        isPlaying = isPlaying,
        currentPositionMs = snapshot.currentPositionMs,
        durationMs = snapshot.durationMs,
        bufferedPositionMs = snapshot.bufferedPositionMs,
        isBuffering = snapshot.isBuffering,
        isReady = snapshot.isReady,
        sourceOptions = snapshot.playerPresentationState.sourceOptions,
        currentSourceId = snapshot.currentSourceId,
        onPlaybackIntent = onPlaybackIntent,
        onSurfaceSizeChanged = onVideoSurfaceSizeChanged,
        modifier = modifier,
    )
}

/**
 * Asks whether to replay an episode whose cache is already complete. Tapping outside the dialog
 * and pressing the cancel button both call onDismiss. Only the confirm button has a test tag.
 */
@Composable
private fun ResumePlaybackWarningDialog(
    summaryText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            XfdmButton(
                onClick = onConfirm,
                text = "重新播放",
                modifier = Modifier.testTag("anime-detail-resume-warning-confirm"),
            )
        },
        dismissButton = {
            XfdmButton(
                onClick = onDismiss,
                text = "取消",
                variant = XfdmButtonVariant.Ghost,
            )
        },
        title = {
            Text(
                text = "当前集已缓存完成",
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.compactSpacing),
            ) {
                // Fixed explanation that replaying starts caching and playback from the beginning
                // instead of reading the existing cache.
                Text(
                    text = "本集已下载完成，再次播放时会从头开始缓存和播放，不会继续读取缓存。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppTheme.colors.neutral,
                )
                // The secondary summary line is shown only when the text has non-whitespace
                // content. A blank summary leaves only the fixed explanation.
                summaryText?.takeIf { it.isNotBlank() }?.let { text ->
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = AppTheme.colors.textTertiary,
                    )
                }
            }
        },
    )
}

/**
 * Lays out one fixed-size card per season and highlights the card whose seriesId matches
 * currentSeriesId. Items are keyed by seriesId, so every seriesId in seasonOptions must be unique;
 * the lazy list rejects duplicate keys.
 */
@Composable
private fun SeriesSeasonTextRow(
    seasonOptions: List<AnimeSeasonOption>,
    currentSeriesId: Long,
    onSeasonClick: (AnimeSeasonOption) -> Unit,
) {
    // Holds the row's scroll position, so it stays put when the options or the current series
    // change.
    val listState = rememberLazyListState()
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // All cards share one content type, so any composed card can be reused for any season.
        items(
            items = seasonOptions,
            key = { it.seriesId },
            contentType = { "season-card" },
        ) { season ->
            val isCurrentSeason = season.seriesId == currentSeriesId
            // The current season gets the accent fill and no border. Every other season gets a
            // neutral fill with a border.
            val containerColor = if (isCurrentSeason) {
                AppTheme.colors.accent
            } else {
                AppTheme.colors.neutral
            }
            val contentColor = if (isCurrentSeason) {
                AppTheme.colors.onAccent
            } else {
                AppTheme.colors.textSecondary
            }
            Surface(
                modifier = Modifier
                    .width(160.dp)
                    .fillMaxHeight()
                    .debouncedClickable { onSeasonClick(season) },
                shape = RoundedCornerShapeXl,
                color = containerColor,
                border = if (isCurrentSeason) {
                    null
                } else {
                    BorderStroke(XfdmInputBorderWidth, AppTheme.colors.border)
                },
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = SpacingTokens.itemSpacing, vertical = SpacingTokens.itemSpacing),
                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.compactSpacing),
                ) {
                    // When the season label is blank, the label line is skipped entirely. The
                    // title then starts at the top and can use up to three lines within the row's
                    // 80dp height.
                    if (season.seasonLabel.isNotBlank()) {
                        Text(
                            text = season.seasonLabel,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = contentColor,
                        )
                    }
                    Text(
                        text = season.title,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        color = contentColor,
                    )
                }
            }
        }
    }
}

/**
 * Shows the description collapsed to four lines, with a tappable toggle to expand or collapse it.
 */
@Composable
private fun DetailDescription(detail: AnimeDetail) {
    // Keyed by detailKey, so opening a different detail resets the text to collapsed. Because it
    // is saveable, the flag also survives configuration changes for the same detail.
    var expanded by rememberSaveable(detail.detailKey) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.compactSpacing),
    ) {
        // Falls back to the title when coreInfo or its description is null. When collapsed, the
        // text is cut at four lines with an ellipsis, and animateContentSize on the column
        // animates the height change when toggling.
        Text(
            text = detail.coreInfo?.description ?: detail.title,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (expanded) Int.MAX_VALUE else 4,
            overflow = TextOverflow.Ellipsis,
            color = AppTheme.colors.textSecondary,
        )
        // The toggle label is always shown, even when the text fits within four lines and
        // expanding would change nothing.
        Text(
            text = if (expanded) "收起" else "展开",
            style = MaterialTheme.typography.labelSmall,
            color = AppTheme.colors.accent,
            modifier = Modifier.debouncedClickable {
                expanded = !expanded
            },
        )
    }
}

/*
 * Builds the anime tab of the play screen as one top-to-bottom column: the title and subtitle, an
 * optional service-status capsule, a row of four actions, a horizontal episode strip and an
 * optional ad card. AnimeTabContent reads PlayUiState and hands each piece only the values and
 * callbacks it needs, so every tap is passed upward and no state is changed here. The episode
 * strip finds the selected index from state.episodeId, opens its list at that index, and then a
 * launched effect runs scrollEpisodeIntoPreferredPosition whenever the selection or the episode
 * count changes. LocalPlaybackGuard decides whether episode switching is under local control, and
 * that changes the strip header and how chips are dimmed.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obnetor.xfdm.core.ui.component.SelectableChip
import com.obnetor.xfdm.core.ui.component.XfdmAdBadge
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.feature.play.watchtogether.LocalPlaybackGuard
import dravovex.OperationalAdMaterial
import anime.detail.AnimeEpisode
import icons.AppIcons
import theme.AppShapes
import theme.AppTheme
import theme.SpacingTokens
import kotlin.math.abs

@Composable
internal fun AnimeTabContent(
    state: PlayUiState,
    onOpenFavoritePicker: () -> Unit,
    onShare: () -> Unit,
    onOpenReport: () -> Unit,
    onEpisodeSelected: (AnimeEpisode) -> Unit,
    onOpenEpisodes: () -> Unit,
    onCache: () -> Unit,
    operationalAd: OperationalAdMaterial?,
    onAdClick: (OperationalAdMaterial) -> Unit,
    serviceStatus: PlayServiceStatusUiState,
    onServiceStatusClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Until detailPayload is loaded, the early return leaves the tab empty, without even the outer
    // Column.
    val detailPayload = state.detailPayload ?: return
    val detail = detailPayload.anime

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 动漫信息区
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = SpacingTokens.Default.pageHorizontal,
                    vertical = SpacingTokens.Default.sectionVertical
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = detail.title,
                color = AppTheme.colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // A blank subtitle is skipped entirely, so its top padding does not leave a gap under
            // the title.
            if (state.detailSubtitle.isNotBlank()) {
                Text(
                    modifier = Modifier
                        .padding(top = SpacingTokens.Default.small),
                    text = state.detailSubtitle,
                    color = AppTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The capsule is drawn only when the status state reports items.
        if (serviceStatus.hasItems()) {
            PlayServiceStatusCapsule(
                state = serviceStatus,
                onClick = onServiceStatusClick,
                modifier = Modifier.padding(horizontal = SpacingTokens.Default.pageHorizontal),
            )
        }

        // isFavoriteBusy is passed as busy, which turns off taps on the favorite button while the
        // flag is set.
        AnimeActionRow(
            favorited = state.hasFavoriteStatus,
            favoriteLabel = state.favoriteLabel,
            busy = state.isFavoriteBusy,
            onCache = onCache,
            onFavorite = onOpenFavoritePicker,
            onReport = onOpenReport,
            onShare = onShare
        )

        // The strip draws nothing when there are no episodes, so the ad card then sits directly
        // under the action row.
        AnimeEpisodeStrip(
            state = state,
            onEpisodeSelected = onEpisodeSelected,
            onOpenEpisodes = onOpenEpisodes,
        )
        if (operationalAd != null) {
            AdBelowCard(material = operationalAd, onAdClick = onAdClick)
        }
    }
}

@Composable
private fun AnimeEpisodeStrip(
    state: PlayUiState,
    onEpisodeSelected: (AnimeEpisode) -> Unit,
    onOpenEpisodes: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The payload is needed again here because watched badges come from its watchedEpisodeIds.
    val detailPayload = state.detailPayload ?: return
    val episodes = state.detailEpisodes

    if (episodes.isEmpty()) {
        return
    }

    val count = episodes.size
    // The result is -1 when the current episodeId is not in the list, and it is recomputed only
    // when the episode id or the list changes.
    val selectedIndex = remember(state.episodeId, episodes) {
        episodes.indexOfFirst { it.episodeId == state.episodeId }
    }
    // A -1 index becomes 0 for the first placement; rememberLazyListState uses this only when the
    // state is first created, and later moves come from the effect below.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = selectedIndex.coerceAtLeast(0),
    )

    // Keying on episodes.size reruns the scroll when the list grows while the selected index stays
    // the same; with no match (-1), nothing scrolls.
    LaunchedEffect(selectedIndex, episodes.size) {
        if (selectedIndex >= 0) {
            listState.scrollEpisodeIntoPreferredPosition(selectedIndex)
        }
    }

    val allowsLocalControl = LocalPlaybackGuard.current.allowsLocalControl()

    Column(
        modifier = modifier
            .padding(
                horizontal = SpacingTokens.Default.pageHorizontal,
                vertical = SpacingTokens.Default.sectionVertical
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With local control and 12 episodes the action reads "更新至 12 集" with a chevron; without
        // it, the header shows "由主控换集" and no icon, but onOpenEpisodes is still wired either way.
        XfdmSectionHeader(
            title = "选集",
            actionLabel = if (allowsLocalControl) "更新至 $count 集" else "由主控换集",
            onActionClick = onOpenEpisodes,
            iconRes = if (allowsLocalControl) AppIcons.icons.chevronRight else null
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.Default.chipGap)
        ) {
            // Items are keyed by episodeId, so ids must be unique within the list, because LazyRow
            // rejects duplicate keys.
            items(episodes, key = { it.episodeId }) { episode ->
                val isSelected = episode.episodeId == state.episodeId
                val isWatched = episode.episodeId in detailPayload.watchedEpisodeIds

                EpisodeStripChip(
                    episode = episode,
                    selected = isSelected,
                    showBadge = isWatched,
                    onClick = { onEpisodeSelected(episode) }
                )
            }
        }
    }
}

@Composable
private fun RowScope.ActionItem(
    iconRes: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlightColor: Color = AppTheme.colors.iconDefault,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // weight(1f) gives each action an equal share of the row width, and the 48dp minimum height
    // keeps the tap target usable.
    Column(
        modifier = modifier
            .weight(1f)
            .sizeIn(minHeight = 48.dp)
            .pointerInput(enabled) {
                if (enabled) {
                    detectTapGestures { onClick() }
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.Default.small)
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = highlightColor
        )
        Text(
            text = label,
            color = highlightColor,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

// The last episode is aligned to the viewport end; any other one except the first is centered.
private suspend fun LazyListState.scrollEpisodeIntoPreferredPosition(index: Int) {
    if (index < 0) return

    // Jumping first makes the target the first visible item, so its entry is present in
    // visibleItemsInfo for the fine adjustment below.
    scrollToItem(index)

    val lastIndex = layoutInfo.totalItemsCount - 1
    // This guards against an index that is no longer in the list, for example after the list
    // shrank.
    if (index > lastIndex) return

    // The first episode stays at the start, where scrollToItem has already put it.
    if (index == 0) return

    if (index == lastIndex) {
        val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
        // Positive delta means the item ends past the viewport: ending at 400 with a viewport end
        // of 360 gives 40, and the list scrolls forward 40 px so the item's end lines up.
        val delta = (info.offset + info.size) - layoutInfo.viewportEndOffset
        if (delta != 0) {
            scrollBy(delta.toFloat())
        }
        return
    }

    val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
    // Example: for a viewport 0..360 the centre is 180; an item at offset 0 with size 100 has
    // centre 50, so delta is -130 and the list scrolls back 130 px, as far as earlier items allow.
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenter = info.offset + info.size / 2f
    val delta = itemCenter - viewportCenter
    // Shifts of 1 px or less are skipped to avoid needless scrolls.
    if (abs(delta) > 1f) {
        scrollBy(delta)
    }
}

@Composable
private fun EpisodeStripChip(
    episode: AnimeEpisode,
    selected: Boolean,
    showBadge: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Whole numbers drop the decimal and others keep one place, so 3.0 shows "3" and 3.5 shows
    // "3.5"; a null number shows "?".
    val numStr = episode.episodeNumber?.let {
        val d = it.toDouble()
        if (d % 1.0 == 0.0) d.toInt().toString() else String.format("%.1f", d)
    } ?: "?"
    // Unselected chips are dimmed when episode switching is not under local control.
    val chipModifier = modifier
        .width(74.dp)
        .height(44.dp)
        .alpha(if (selected || LocalPlaybackGuard.current.allowsLocalControl()) 1f else 0.6f)
        .testTag("play-episode-strip-${episode.episodeId}")

    SelectableChip(
        label = numStr,
        selected = selected,
        watched = showBadge,
        onClick = onClick,
        modifier = chipModifier
    )
}

@Composable
internal fun AdBelowCard(
    material: OperationalAdMaterial,
    onAdClick: (OperationalAdMaterial) -> Unit,
    modifier: Modifier = Modifier
) {
    val spacing = SpacingTokens.Default
    // Padding comes before widthIn, so the width cap applies inside the page margins, and clip
    // comes before border and clickable, so both follow the rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.pageHorizontal, vertical = spacing.small)
            .widthIn(max = AppShapes.Default.maxContentWidth)
            .aspectRatio(3.1181817f)
            .clip(MaterialTheme.shapes.medium)
            .border(0.7.dp, AppTheme.colors.outline, MaterialTheme.shapes.medium)
            .clickable { onAdClick(material) }
            .testTag("player-below-ad")
    ) {
        AsyncImage(
            model = material.imageUrl,
            contentDescription = material.altText ?: material.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The ad badge sits over the image at the top-left corner, inset by the small spacing.
        XfdmAdBadge(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(spacing.small)
        )
    }
}

@Composable
private fun AnimeActionRow(
    favorited: Boolean,
    favoriteLabel: String,
    busy: Boolean,
    onCache: () -> Unit,
    onFavorite: () -> Unit,
    onReport: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier
) {
    val spacing = SpacingTokens.Default
    // Horizontal and vertical padding are applied in two steps, which gives the same insets as one
    // combined call.
    val actionRowModifier = modifier
        .fillMaxWidth()
        .padding(horizontal = spacing.pageHorizontal)
        .padding(vertical = spacing.sectionVertical)

    Row(
        modifier = actionRowModifier,
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.Top
    ) {
        // 缓存番剧
        ActionItem(
            iconRes = AppIcons.icons.download,
            label = "缓存番剧",
            onClick = onCache
        )
        // 收藏
        ActionItem(
            iconRes = if (favorited) AppIcons.icons.favoriteFilled else AppIcons.icons.favoriteOutlined,
            label = favoriteLabel,
            onClick = onFavorite,
            highlightColor = if (favorited) MaterialTheme.colorScheme.primary else AppTheme.colors.iconDefault,
            selected = favorited,
            enabled = !busy
        )
        // 报告
        ActionItem(
            iconRes = AppIcons.icons.report,
            label = "报告问题",
            onClick = onReport
        )
        // 转发
        ActionItem(
            iconRes = AppIcons.icons.share,
            label = "分享",
            onClick = onShare
        )
    }
}

package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import icons.AppIcons
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import theme.AppColors
import theme.SpacingTokens

val ContentMaxWidth = 760.dp
val ContentTopInset = 44.dp

val TextShadow = Shadow(
    color = AppColors.scheme().surfaceVariant.copy(alpha = 0.55f),
    offset = Offset(0f, 2f),
    blurRadius = 12f,
)

val PosterWidth = 112.dp

@Composable
fun AnimeDetailContent(
    payload: AnimeDetailPayload,
    selectedId: Long?,
    compact: Boolean,
    heroHeight: Dp,
    topInset: Dp,
    onSeasonSelect: (Long) -> Unit,
    onSeriesScroll: (Long) -> Unit,
    onSeriesSelect: (Long) -> Unit,
    onEpisodeTap: (AnimeEpisode) -> Unit,
    onFavoriteChange: (FavoriteStatus) -> Unit,
    onPlay: () -> Unit,
    onRelatedClick: (Long) -> Unit,
) {
    var showFavoriteSheet by remember { mutableStateOf(false) }
    // Only the login prompt survives configuration changes. The favorite sheet and series toggles
    // reset.
    var showLoginPrompt by rememberSaveable { mutableStateOf(false) }
    val seriesExpanded = remember { mutableStateOf(false) }
    val series = seriesExpanded.value
    val seriesReverse = remember { mutableStateOf(false) }
    val reverseSeries = seriesReverse.value
    var seasonRowAnchorOffset by remember {
        mutableStateOf<Int?>(null)
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Records where the series row sits before switching series, so it can be restored afterwards.
    val onSeriesScroll: (Long) -> Unit = remember(listState, onSeriesScroll) {
        { id ->
            seasonRowAnchorOffset = listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "episode-series" }
                ?.offset
            // The offset is captured before the callback so it reflects the layout prior to the
            // switch.
            onSeriesScroll(id)
        }
    }

    // Scrolls the series row back to its recorded offset once the new content is laid out.
    LaunchedEffect(payload.anime.updatedAt) {
        // Runs only after a series switch recorded an anchor. If the row was off screen at that
        // moment, the anchor is null and no restore happens.
        val savedTop = seasonRowAnchorOffset ?: return@LaunchedEffect
        // Cleared before suspending, so a later payload change without a series switch never
        // reuses a stale anchor.
        seasonRowAnchorOffset = null
        // Waits one frame so visibleItemsInfo reflects the new payload's layout. Reading it
        // immediately would return the old offset and the adjustment would be zero.
        withFrameNanos { }
        val seasonRow = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.key == "episode-series" }
            ?: return@LaunchedEffect
        // For example, if the row was at 300px and lands at 420px, scrollBy(120) brings it back to
        // 300px. If the row is no longer visible, nothing scrolls.
        val adjust = seasonRow.offset - savedTop
        if (adjust != 0) {
            listState.scrollBy(adjust.toFloat())
        }
    }
    val scopeModifier =
        if (selectedId != null) {
            // While a related item is selected, the hero and episode rows are dimmed to 40%.
            Modifier.alpha(0.4f)
        } else {
            Modifier
        }
    // Stays empty while collapsed, so no episode rows are emitted. When expanded, episodes are
    // paired into rows: 5 episodes give rows of 2, 2 and 1.
    val displayEpisodes = remember(series, reverseSeries, payload.episodes) {
        if (!seriesExpanded.value) {
            emptyList()
        } else {
            (if (seriesReverse.value) payload.episodes.asReversed() else payload.episodes).chunked(2)
        }
    }
    // Computed even while collapsed, and uses the same order as the rows above.
    val orderedEpisodes = if (seriesReverse.value) payload.episodes.asReversed() else payload.episodes
    val onEpisodeClick: (AnimeEpisode) -> Unit = remember(payload, onEpisodeTap) {
        { episode -> onEpisodeTap(episode) }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("anime-detail-list"),
        state = listState,
        contentPadding = PaddingValues(
            bottom = topInset + SpacingTokens.extraLarge + SpacingTokens.small,
        ),
    ) {
        detailHeroItems(
            payload = payload,
            episodeRows = displayEpisodes,
            heroHeight = heroHeight,
            selectedRelatedId = selectedId,
            onRelatedClick = onSeriesSelect,
            onEpisodeTap = onEpisodeTap,
            compact = compact,
            onRealEpisodeLocked = { showLoginPrompt = true },
            onPlay = onPlay,
            onFavoriteClick = { showFavoriteSheet = true },
            isSeriesExpanding = series,
            onSeriesToggle = {
                seriesExpanded.value = !seriesExpanded.value
            },
            isReverseSeries = reverseSeries,
            onToggleReverseSeries = {
                seriesReverse.value = !seriesReverse.value
            },
            onSeasonSelect = onSeasonSelect,
            onSeriesScroll = onSeriesScroll,
            modifier = scopeModifier,
        )
        detailEpisodeRowsItems(
            episodeRows = displayEpisodes,
            orderedEpisodes = orderedEpisodes,
            selectedRelatedId = selectedId,
            onRelatedClick = onRelatedClick,
            onEpisodeTap = onEpisodeClick,
            modifier = scopeModifier,
        )
    }

    FavoriteStatusPickerSheet(
        visible = showFavoriteSheet,
        selectedStatus = payload.favoriteStatus,
        onDismiss = { showFavoriteSheet = false },
        onSelect = { status ->
            showFavoriteSheet = false
            onFavoriteChange(status)
        },
    )

    XfdmDialog(
        openConfirm = showLoginPrompt,
        title = "登录后才能追番",
        confirmActionText = "知道了",
        onConfirm = { showLoginPrompt = false },
        onDismiss = { showLoginPrompt = false },
        description = "追番状态会同步到你的账号收藏。请先登录后再选择想看、在看或看完。",
        dismissActionText = null,
        onDismissRequest = { showLoginPrompt = false },
        icon = AppIcons.login,
        tone = XfdmDialogTone.Neutral,
    )
}

/**
 * The end value is lower than the start, so the gradient darkens from start to end.
 */
fun gradientBrushFor(seed: String): Brush {
    val (startHue, endHue) = hashToHuePair(seed)

    return createHsvGradientBrush(
        startHueDegrees = startHue,
        startSaturation = 0.62f,
        startValue = 0.52f,
        endHueDegrees = endHue,
        endSaturation = 0.58f,
        endValue = 0.34f,
    )
}

/*
 * Renders the play screen's route and episode pickers, both as bottom sheets (PlaySourcePanel,
 * PlayEpisodesPanel) and as side drawers (PlaySourceDrawer, PlayEpisodesDrawer) built on
 * FullscreenRightDrawer. Data flows one way: every picker reads PlayUiState and reports choices
 * upward through callbacks, a route URL string or the tapped AnimeEpisode, without changing the
 * state itself. PlayEpisodesDrawer groups episodes with groupByCategory and cuts the active group
 * into chunks of 50. It shows the kind and segment chip rows only when there is more than one
 * option, and keeps the chosen kind key and segment index in remembered state.
 * FullscreenRightDrawer reads LocalSplit and either draws the content inline or draws it as a
 * faded overlay with a tap-to-dismiss scrim.
 */
package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import anime.detail.AnimeEpisode
import com.obnetor.xfdm.core.ui.component.SelectableChip
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import dev.chrisbanes.haze.HazeState
import icons.AppIcons
import app.brasanex.PlayUrl
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Falls back to sourceCode when sourceName is empty or whitespace, so a route chip never gets a
 * blank title; PlaySourcePanel repeats the same expression inline rather than using this property.
 */
private val PlayUrl.displayName: String
    get() = sourceName.ifBlank { sourceCode }

/**
 * One chip in a horizontal filter row. selected drives both the pill colours and the semantics
 * selected flag, and testTag is applied only when it is non-null.
 */
internal data class EpisodesDrawerFilterChip(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
    val testTag: String? = null,
)

/**
 * Header shared by the drawers: a leading icon, a title that takes the leftover width via
 * weight(1f), optional faint valueText, a close button, and a divider underneath. The leading icon
 * has no content description, so actionDescription on the close icon is the only accessibility
 * label in the row.
 */
@Composable
internal fun DrawerHeader(
    icon: Int,
    title: String,
    actionDescription: String,
    onDismiss: () -> Unit,
    valueText: String? = null,
) {
    val palette = playerSettingsPalette()
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = SpacingTokens.medium,
                    top = SpacingTokens.small,
                    end = SpacingTokens.small,
                    bottom = SpacingTokens.small,
                ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = palette.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            if (valueText != null) {
                Text(
                    text = valueText,
                    color = palette.textFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The outer 48dp circle is the clickable touch target and the inner 28dp circle is
            // what is drawn, so the tap area is larger than the visible button.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(palette.container),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(AppIcons.close),
                        contentDescription = actionDescription,
                        modifier = Modifier.size(15.dp),
                        tint = palette.textSecondary,
                    )
                }
            }
        }
        PanelDivider()
    }
}

/**
 * Draws a label followed by chips in a row that scrolls sideways when the chips overflow. Each
 * chip's Box holds the 48dp minimum height, the click handler and the semantics, while the visible
 * 30dp pill is drawn by the inner Text, so the hit area is taller than the pill.
 */
@Composable
private fun EpisodesDrawerFilterChips(
    label: String,
    chips: List<EpisodesDrawerFilterChip>,
) {
    val colors = playerSettingsPalette()
    val accentColors = AppTheme.extendedColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = SpacingTokens.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
    ) {
        Text(label, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        chips.forEach { chip ->
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .then(if (chip.testTag == null) Modifier else Modifier.testTag(chip.testTag))
                    .clickable(onClick = chip.onClick)
                    .semantics { selected = chip.selected },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = chip.label,
                    modifier = Modifier
                        .height(30.dp)
                        .clip(CircleShape)
                        .background(if (chip.selected) accentColors.brandSubtle else colors.container)
                        .padding(horizontal = SpacingTokens.small)
                        .wrapContentHeight(Alignment.CenterVertically),
                    color = if (chip.selected) MaterialTheme.colorScheme.primary else colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * One chip per EpisodeKindGroup, selected by key equality with kindKey. Tapping reports the
 * group's key, not its index, and the test tag embeds that key, so a group keyed "sp" is tagged
 * "play-episode-kind-sp".
 */
@Composable
private fun EpisodesDrawerKindRow(
    kinds: List<EpisodeKindGroup>,
    kindKey: String,
    onKindChange: (String) -> Unit,
) {
    val chips = kinds.map { kind ->
        EpisodesDrawerFilterChip(
            label = kind.title,
            selected = kind.key == kindKey,
            onClick = { onKindChange(kind.key) },
            testTag = "play-episode-kind-${kind.key}",
        )
    }
    EpisodesDrawerFilterChips(
        label = "类型",
        chips = chips,
    )
}

/**
 * Labels each segment with its 1-based episode range.
 */
@Composable
private fun EpisodesDrawerSegmentRow(
    segments: List<List<AnimeEpisode>>,
    activeSegment: Int,
    onSegmentChange: (Int) -> Unit,
) {
    val chips = segments.mapIndexed { index, segment ->
        val start = index * 50 + 1
        // Uses the segment's real size, so a short last chunk shows its true end: sizes 50, 50, 12
        // give "1-50", "51-100", "101-112".
        val end = start + segment.size - 1
        EpisodesDrawerFilterChip(
            label = "$start-$end",
            selected = index == activeSegment,
            onClick = { onSegmentChange(index) },
        )
    }
    EpisodesDrawerFilterChips(
        label = "分段",
        chips = chips,
    )
}

/**
 * Route picker embedded in the drawers. It returns before drawing anything when there are fewer
 * than two routes, so a single-route episode shows no route section. Otherwise it draws an auto
 * chip and then one chip per route in one row, and every chip has weight(1f), so all chips split
 * the width equally.
 */
@Composable
private fun EpisodesDrawerRouteSection(
    state: PlayUiState,
    onRouteSelected: (String) -> Unit,
) {
    val routes = state.routes
    if (routes.size < 2) return
    val colors = playerSettingsPalette()
    // May be null, in which case tapping the auto chip does nothing.
    val autoRouteUrl = state.autoRouteUrl
    // Decides whether the current route counts as auto-picked or manually pinned, which in turn
    // decides which chip is highlighted.
    val hasAutoSelection = state.isAutoRouteMatched
    val selectedRouteUrl = state.currentRoute?.url

    Column(
        modifier = Modifier.padding(
            start = SpacingTokens.medium,
            top = SpacingTokens.small,
            end = SpacingTokens.medium,
            bottom = SpacingTokens.small,
        ),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("线路", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(SpacingTokens.extraSmall))
            // The hint switches between two messages depending on whether the current route was
            // chosen automatically.
            val selectionHint = if (hasAutoSelection) "按当前网络测速自动选择" else "手动线路仅本次有效，换集回到自动"
            Text(
                text = selectionHint,
                modifier = Modifier.weight(1f),
                color = colors.textFaint,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // Under auto selection the auto chip's subtitle names the route now playing, falling
            // back to a fixed label if no route's URL matches currentRoute. Under manual selection
            // it shows a fixed "return to auto" label.
            val autoSubtitle = if (hasAutoSelection) {
                routes.firstOrNull { it.url == selectedRouteUrl }?.displayName ?: "测速最快"
            } else {
                "回到自动"
            }
            RouteChip(
                title = "自动",
                subtitle = autoSubtitle,
                selected = hasAutoSelection,
                manual = false,
                onClick = { autoRouteUrl?.let(onRouteSelected) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("play-route-auto"),
            )
            routes.forEach { route ->
                val selected = route.url == selectedRouteUrl
                // Subtitle priority: current and manual, then current and auto, then the route's
                // quality. A null or blank quality falls back to a fixed label, e.g. an idle route
                // with quality "" shows the fallback.
                val subtitle = when {
                    selected && !hasAutoSelection -> "已选"
                    selected -> "当前播放"
                    else -> route.quality?.ifBlank { null } ?: "备用"
                }
                RouteChip(
                    title = route.displayName,
                    subtitle = subtitle,
                    selected = selected && !hasAutoSelection,
                    manual = selected && !hasAutoSelection,
                    onClick = { onRouteSelected(route.url) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("play-route-${route.sourceCode}"),
                )
            }
        }
    }
}

/**
 * Fixed-height 44dp two-line chip: title over subtitle. selected sets the background, the border
 * width (1.5dp vs 1dp) and colour, the text colours and the semantics selected flag. manual adds a
 * small pin icon before the title.
 */
@Composable
private fun RouteChip(
    title: String,
    subtitle: String,
    selected: Boolean,
    manual: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = playerSettingsPalette()
    val accentColors = AppTheme.extendedColors
    val shape = MaterialTheme.shapes.medium
    Column(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(if (selected) accentColors.brandSubtle else colors.container)
            .then(
                Modifier.border(
                    width = if (selected) 1.5.dp else 1.dp,
                    color = if (selected) MaterialTheme.colorScheme.primary else colors.stroke,
                    shape = shape,
                ),
            )
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.micro),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (manual) {
                Icon(
                    painter = painterResource(AppIcons.pin),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                text = title,
                color = if (selected) MaterialTheme.colorScheme.primary else colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = subtitle,
            color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.75f) else colors.textFaint,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Bottom-sheet list of every route, including a lone one, unlike the drawer route section. The row
 * whose URL equals currentRoute's URL gets a tinted background, bold primary-coloured text, a "now
 * playing" label and a check mark.
 */
@Composable
fun PlaySourcePanel(
    state: PlayUiState,
    onDismiss: () -> Unit,
    onRouteSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val routes = state.routes
    val selectedRouteUrl = state.currentRoute?.url
    // The subtitle wording depends only on whether more than one route exists.
    val subtitle = if (routes.size > 1) "已按当前网络测速自动选择，可手动切换" else "本集只有一条可用线路"
    XfdmBottomSheet(true, onDismiss, modifier, "选择线路", subtitle) {
        Column(
            modifier = Modifier.padding(horizontal = SpacingTokens.large, vertical = SpacingTokens.extraSmall),
        ) {
            routes.forEach { route ->
                val selected = route.url == selectedRouteUrl
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .background(if (selected) AppTheme.extendedColors.brandSubtle else Color.Transparent)
                        .padding(horizontal = SpacingTokens.large, vertical = SpacingTokens.large)
                        .testTag("play-route-${route.sourceCode}")
                        .pointerInput(route.url) {
                            detectTapGestures { onRouteSelected(route.url) }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = route.sourceName.ifBlank { route.sourceCode },
                        modifier = Modifier.weight(1f),
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            AppTheme.extendedColors.textSecondary
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    if (selected) {
                        Text(
                            text = "当前播放",
                            color = AppTheme.extendedColors.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.width(SpacingTokens.extraSmall))
                        Icon(
                            painter = painterResource(AppIcons.check),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(SpacingTokens.extraSmall))
    }
}

/**
 * Numeric episode chip. The label drops a whole number's fraction and shows other values to one
 * decimal, so 12.0 becomes "12" and 12.5 becomes "12.5". A null episodeNumber shows "?".
 */
@Composable
private fun EpisodeGridChip(
    episode: AnimeEpisode,
    isCurrent: Boolean,
    isWatched: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val label = episode.episodeNumber
        ?.let { number ->
            val value = number.toDouble()
            if (value % 1.0 == 0.0) value.toInt().toString() else "%.1f".format(value)
        }
        ?: "?"
    SelectableChip(
        label,
        isCurrent,
        isWatched,
        onClick,
        modifier
            .height(44.dp)
            .testTag("play-episode-panel-${episode.episodeId}"),
    )
}

/**
 * Bottom-sheet grid of all episodes in four fixed columns, capped at 320dp so long lists scroll
 * inside the sheet. With no episodes, the sheet subtitle is null and the body has no grid.
 */
@Composable
fun PlayEpisodesPanel(
    state: PlayUiState,
    onDismiss: () -> Unit,
    onEpisodeSelected: (AnimeEpisode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val detailPayload = state.detailPayload
    val episodes = state.detailEpisodes
    XfdmBottomSheet(
        true,
        onDismiss,
        modifier,
        "选集",
        episodes.takeIf { it.isNotEmpty() }?.let { "共 ${it.size} 集" },
    ) {
        // A missing detailPayload yields an empty set, so no episode is marked watched.
        val watchedEpisodeIds = detailPayload?.watchedEpisodeIds.orEmpty()
        if (episodes.isNotEmpty()) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .padding(horizontal = SpacingTokens.large),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            ) {
                items(episodes) { episode ->
                    EpisodeGridChip(
                        episode = episode,
                        isCurrent = episode.episodeId == state.episodeId,
                        isWatched = episode.episodeId in watchedEpisodeIds,
                        onClick = { onEpisodeSelected(episode) },
                    )
                }
            }
            Spacer(Modifier.height(SpacingTokens.large))
        }
    }
}

/**
 * Route-only drawer. fullHeight = false lets the panel wrap its content instead of spanning the
 * screen height. With fewer than two routes, EpisodesDrawerRouteSection draws nothing and only the
 * header remains.
 */
@Composable
fun PlaySourceDrawer(
    visibleState: MutableTransitionState<Boolean>,
    state: PlayUiState,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onRouteSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-source-overlay",
        panelTestTag = "fullscreen-source-panel",
        onDismiss = onDismiss,
        modifier = modifier,
        fullHeight = false,
    ) {
        DrawerHeader(
            icon = AppIcons.source,
            title = "选择线路",
            actionDescription = "关闭线路",
            onDismiss = onDismiss,
        )
        EpisodesDrawerRouteSection(
            state = state,
            onRouteSelected = onRouteSelected,
        )
    }
}

/**
 * Episode drawer: a header with the total count, the route section, optional kind and segment
 * filter rows, then a five-column grid filling the leftover height. The current episode decides
 * which kind and segment open first. After that the user's picks live in kindKey and segmentIndex
 * until their remember keys change.
 */
@Composable
fun PlayEpisodesDrawer(
    visibleState: MutableTransitionState<Boolean>,
    state: PlayUiState,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onRouteSelected: (String) -> Unit,
    onEpisodeSelected: (AnimeEpisode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val episodes = state.detailEpisodes
    val watchedEpisodeIds = state.detailPayload?.watchedEpisodeIds.orEmpty()
    // Regroups only when the episodes list changes by equality, not on every recomposition.
    val groupedEpisodes = remember(episodes) { episodes.groupByCategory() }
    val showKindFilter = groupedEpisodes.size > 1
    // Opens on the group that contains the current episode, else the first group, else null when
    // there are no episodes.
    val initialKindKey = groupedEpisodes.firstOrNull { group ->
        group.items.any { it.episodeId == state.episodeId }
    }?.key ?: groupedEpisodes.firstOrNull()?.key
    // Resets the user's kind pick whenever the list of group keys or the current episode's group
    // changes. Otherwise a chip choice survives recomposition.
    var kindKey by remember(groupedEpisodes.map { it.key }, initialKindKey) {
        mutableStateOf(initialKindKey)
    }
    // A stale kindKey that matches no group falls back to the first group.
    val activeKind = groupedEpisodes.firstOrNull { it.key == kindKey } ?: groupedEpisodes.firstOrNull()
    val activeEpisodes = activeKind?.items ?: groupedEpisodes.firstOrNull()?.items ?: emptyList()
    // Chunk size 50 must agree with the range arithmetic in EpisodesDrawerSegmentRow.
    val segments = activeEpisodes.chunked(50)
    // indexOfFirst gives -1 when the current episode is not in this kind, and coerceAtLeast(0)
    // turns that into the first segment. For the 73rd of 120 episodes this picks index 1, labelled
    // "51-100".
    val initialSegment = segments.indexOfFirst { segment ->
        segment.any { it.episodeId == state.episodeId }
    }.coerceAtLeast(0)
    // Changing kind, its size or the starting segment discards the user's segment pick and jumps
    // back to initialSegment.
    var segmentIndex by remember(activeEpisodes.size, kindKey, initialSegment) {
        mutableStateOf(initialSegment)
    }
    // getOrNull turns an out-of-range index into an empty grid instead of an exception.
    val panelEpisodes = segments.getOrNull(segmentIndex).orEmpty()

    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-episodes-overlay",
        panelTestTag = "fullscreen-episodes-panel",
        onDismiss = onDismiss,
        modifier = modifier,
    ) {
        DrawerHeader(
            icon = AppIcons.episodes,
            title = "选集",
            actionDescription = "关闭选集",
            onDismiss = onDismiss,
            valueText = episodes.size.takeIf { it > 0 }?.let { "共 $it 集" },
        )
        EpisodesDrawerRouteSection(
            state = state,
            onRouteSelected = onRouteSelected,
        )
        if (showKindFilter) {
            EpisodesDrawerKindRow(
                kinds = groupedEpisodes,
                kindKey = kindKey ?: groupedEpisodes.first().key,
                onKindChange = { key -> kindKey = key },
            )
        }
        // The segment row appears only when the active kind has more than 50 episodes.
        if (segments.size > 1) {
            EpisodesDrawerSegmentRow(
                segments = segments,
                activeSegment = segmentIndex,
                onSegmentChange = { index -> segmentIndex = index },
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = SpacingTokens.medium),
            contentPadding = PaddingValues(top = SpacingTokens.small, bottom = SpacingTokens.large),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        ) {
            items(panelEpisodes) { episode ->
                val isCurrent = episode.episodeId == state.episodeId
                val isWatched = episode.episodeId in watchedEpisodeIds
                // With several kinds, chips show the episode title (empty when null) instead of a
                // number, since numbers may repeat across kinds.
                if (showKindFilter) {
                    MediaEpisodeChip(
                        title = episode.title.orEmpty(),
                        isCurrent = isCurrent,
                        isWatched = isWatched,
                        onClick = { onEpisodeSelected(episode) },
                    )
                } else {
                    EpisodeGridChip(
                        episode = episode,
                        isCurrent = isCurrent,
                        isWatched = isWatched,
                        onClick = { onEpisodeSelected(episode) },
                    )
                }
            }
        }
    }
}

/**
 * Hosts drawer content in one of two layouts, chosen by LocalSplit. In split mode the content
 * fills the parent inline, without animation, while visibleState targets true, with
 * LocalFullscreen set to false. Otherwise, with LocalFullscreen true, AnimatedVisibility fades a
 * full-screen overlay in and out. A scrim in the overlay dismisses on tap, and the panel, width
 * wide and aligned to the end edge, also runs the drawer enter and exit transitions.
 */
@Composable
internal fun FullscreenRightDrawer(
    visibleState: MutableTransitionState<Boolean>,
    hazeState: HazeState?,
    overlayTestTag: String,
    panelTestTag: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 380.dp,
    fullHeight: Boolean = true,
    dimEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val split = LocalSplit.current
    val extended = AppTheme.extendedColors
    // The palette call gets !split, so the inline and overlay layouts may receive different
    // palettes.
    val palette = playerSettingsPalette(!split)
    val panelBackdrop = mediaGlassModifier(hazeState)
    val shape = MaterialTheme.shapes.large
    if (split) {
        // Split layout shows the panel inline instead of as an animated overlay.
        BackHandler(visibleState.targetState, onDismiss)
        // Uses targetState, so the inline panel appears and disappears immediately with no
        // transition.
        if (visibleState.targetState) {
            CompositionLocalProvider(LocalFullscreen provides false) {
                Box(
                    modifier = modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .background(MaterialTheme.colorScheme.surface)
                        .testTag("split-play-panel"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag(panelTestTag),
                        content = content,
                    )
                }
            }
        }
    } else {
        CompositionLocalProvider(LocalFullscreen provides true) {
            AnimatedVisibility(
                visibleState = visibleState,
                modifier = modifier,
                enter = fadeIn(tween(durationMillis = 220, easing = MotionTokens.standardEasing)),
                exit = fadeOut(tween(durationMillis = 150, easing = MotionTokens.standardEasing)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag(overlayTestTag),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(extended.mediaScrim.copy(alpha = if (dimEnabled) 0.18f else 0f))
                            .clickable(onClick = onDismiss),
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .then(if (fullHeight) Modifier.fillMaxHeight() else Modifier)
                            .safeDrawingPadding()
                            .padding(SpacingTokens.large)
                            .animateEnterExit(enter = drawerEnterTransition(), exit = drawerExitTransition()),
                    ) {
                        Column(
                            modifier = Modifier
                                .width(width)
                                .then(if (fullHeight) Modifier.fillMaxHeight() else Modifier)
                                .clip(shape)
                                .then(panelBackdrop)
                                .border(1.dp, palette.stroke, shape)
                                .pointerInput(Unit) {}
                                .testTag(panelTestTag),
                            content = content,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Text chip for episodes listed by title. Current status sets the background, the border width and
 * colour, and the text weight. The semantics carry a selected flag and one of four state
 * descriptions covering every current/watched combination. The watched badge is drawn only for a
 * chip that is not current, because current styling takes precedence.
 */
@Composable
private fun MediaEpisodeChip(
    title: String,
    isCurrent: Boolean,
    isWatched: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = playerSettingsPalette()
    val accentColors = AppTheme.extendedColors
    val shape = MaterialTheme.shapes.medium
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (isCurrent) accentColors.brandSubtle else colors.container)
            .then(
                Modifier.border(
                    width = if (isCurrent) 1.5.dp else 1.dp,
                    color = if (isCurrent) MaterialTheme.colorScheme.primary else colors.stroke,
                    shape = shape,
                ),
            )
            .clickable(onClick = onClick)
            .semantics {
                selected = isCurrent
                stateDescription = when {
                    isCurrent && isWatched -> "当前剧集，已看完"
                    isCurrent -> "当前剧集"
                    isWatched -> "已看完"
                    else -> "未看完"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (isCurrent) MaterialTheme.colorScheme.primary else colors.textSecondary,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (isWatched && !isCurrent) {
            Icon(
                painter = painterResource(AppIcons.watched),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = SpacingTokens.tiny, end = SpacingTokens.tiny)
                    .size(10.dp),
                tint = colors.textFaint,
            )
        }
    }
}

/** The hairline under a drawer's header. */
@Composable
private fun PanelDivider() {
    HorizontalDivider(thickness = 1.dp, color = playerSettingsPalette().divider)
}

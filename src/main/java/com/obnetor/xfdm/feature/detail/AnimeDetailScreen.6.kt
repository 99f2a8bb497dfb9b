/*
 * Builds the anime detail page and picks its layout from the window width, using
 * rememberSplitPaneState. On wide windows it shows two columns: a lazy left column with the title,
 * actions, description and episode row, and a right column with the cover, a second action block,
 * series entries and related titles. On narrow windows it stacks the same sections in one lazy
 * list under the cover. All user actions go back to the caller through callbacks.
 * EpisodeCollapsedRow and EpisodeCard draw the episode chips, and SeriesSeasonTextRow draws one
 * tappable text per season.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import anime.detail.AnimePlaybackTarget
import anime.detail.RelatedAnime
import model.SeriesSeason
import theme.AppTheme
import theme.SpacingTokens

/**
 * Draws the whole detail body from one payload and holds no state of its own beyond the remembered
 * split decision. The caller owns lazyListState, and it is attached to whichever LazyColumn is
 * active. The cover height and glow alpha come in already animated. Episode highlighting comes
 * from payload.playbackTarget?.episodeId, not from selectedEpisodeId.
 */
@Composable
fun AnimeDetailContent(
    payload: AnimeDetailPayload,
    selectedEpisodeId: Long?,
    lazyListState: LazyListState,
    animatedCoverHeight: Dp,
    coverGlowAlpha: Float,
    onToggleFavorite: () -> Unit,
    onToggleWatched: (AnimeEpisode) -> Unit,
    onEpisodeSelected: (AnimeEpisode) -> Unit,
    onOpenRelatedAnime: (RelatedAnime) -> Unit,
    onOpenPlayer: (AnimeEpisode) -> Unit
) {
    // 读取当前窗口信息。
    val windowInfo = LocalWindowInfo.current
    // 读取并记录当前是左右分栏还是上下分栏。
    val isSplitPane = rememberSplitPaneState(windowInfo.containerSize.width)
    val playableTarget = payload.playbackTarget
    // The localized title wins unless it is blank. For example, a localized title of " " with an
    // original title of "Foo" shows "Foo". If both are blank, the result stays blank and the title
    // Text is skipped further down.
    val displayTitle = payload.localizedTitle.ifBlank { payload.originalTitle }
    val episodes = payload.episodes
    val episodeSectionModifier = Modifier.fillMaxWidth()
    val horizontalPadding = SpacingTokens.sectionSpacing
    // Only the single-column layout needs space between the cover and the title. In split mode the
    // title sits at the top of the left list, so it gets 0.dp.
    val singleColumnTopTitlePadding = if (!isSplitPane) SpacingTokens.titleTopPadding else 0.dp
    // 当前如果是分栏模式，就改用左右两栏布局。
    if (isSplitPane) {
        // 用两栏结构把正文分成左侧和右侧。
        Row(
            modifier = Modifier
                .fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sectionSpacing)
        ) {
            // 左栏列表按懒加载方式显示，只有滚到这里才真正生成内容。
            LazyColumn(
                modifier = Modifier
                    // 让控件把可用的剩余宽度都占满。
                    .weight(1f)
                    .fillMaxHeight(),
                state = lazyListState
            ) {
                // The left column shows the title (showTitle = true) because the cover, which sits
                // above the title in single-column mode, lives in the right column here.
                item {
                    ContentSection(
                        payload = payload,
                        playableTarget = playableTarget,
                        modifier = Modifier
                            // 用统一的内边距包住内容，避免内容贴在边缘。
                            .padding(horizontal = horizontalPadding),
                        // 用布尔开关来决定这块内容要不要显示，方便在不同模式下复用。
                        showTitle = true,
                        onToggleFavorite = onToggleFavorite,
                        onOpenPlayer = onOpenPlayer
                    )
                }

                // The episode row stretches the full column width. The highlighted chip is the one
                // whose id equals the playback target's episodeId, and nothing is highlighted when
                // there is no target.
                item {
                    DetailSectionPadding(SpacingTokens.episodeSectionSpacing, episodeSectionModifier) {
                        EpisodeCollapsedRow(
                            episodes,
                            payload.playbackTarget?.episodeId,
                            payload.watchedEpisodeIds,
                            onEpisodeSelected
                        )
                    }
                }
            }

            // A plain Column rather than a lazy list, so every child is composed at once and the
            // caller's lazyListState does not track it.
            Column(
                modifier = Modifier
                    // 让控件把可用的剩余宽度都占满。
                    .weight(1f)
                    .fillMaxHeight()
                    // 用统一的内边距包住内容，避免内容贴在边缘。
                    .padding(end = horizontalPadding),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.sectionSpacing)
            ) {
                // The cover is scaled to 72% of the animated height and capped at 318.dp. For
                // example, 400.dp gives 288.dp, while 500.dp gives 360.dp, which is cut down to
                // 318.dp.
                DetailCoverSection(
                    payload = payload,
                    modifier = Modifier
                        .fillMaxWidth()
                        // 在分栏模式下把封面高度压缩一些，避免右侧内容被挤没。
                        .height((animatedCoverHeight * 0.72f).coerceAtMost(318.dp)),
                    // 使用上面整理好的发光强度来控制氛围效果。
                    glowAlpha = coverGlowAlpha
                )
                // The title is off here because the left column already shows it. This block still
                // draws its own favorite and play buttons and the description.
                ContentSection(
                    payload = payload,
                    playableTarget = playableTarget,
                    modifier = Modifier,
                    // 用布尔开关来决定这块内容要不要显示，方便在不同模式下复用。
                    showTitle = false,
                    onToggleFavorite = onToggleFavorite,
                    onOpenPlayer = onOpenPlayer
                )
                // Series entries and related titles both report a tap through onOpenRelatedAnime,
                // so the caller cannot tell the two sources apart by callback.
                DetailSectionPadding(SpacingTokens.sectionSpacing) {
                    SeriesEntryList(payload.seriesEntries, onOpenRelatedAnime)
                }
                DetailSectionPadding(SpacingTokens.sectionSpacing) {
                    RelatedAnimeGrid(payload.relatedAnime, onOpenRelatedAnime)
                }
            }
        }
    } else {
        // 上面没用左右分栏时，就退回到单列布局保证手机上也容易看。
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = lazyListState
        ) {
            // In single-column mode the cover uses the full animated height, with no scaling or
            // cap.
            item {
                DetailCoverSection(
                    payload = payload,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(animatedCoverHeight),
                    // 使用上面整理好的发光强度来控制氛围效果。
                    glowAlpha = coverGlowAlpha
                )
            }

            // The header item is only added when there is a title or a last-watched label, so an
            // empty payload adds no blank padded block to the list.
            if (displayTitle.isNotBlank() || payload.lastWatchedLabel.isNotEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                top = singleColumnTopTitlePadding,
                                start = horizontalPadding,
                                end = horizontalPadding,
                                bottom = horizontalPadding
                            ),
                        verticalArrangement = Arrangement.spacedBy(SpacingTokens.sectionSpacing)
                    ) {
                        // Guards the case where both titles are blank but a last-watched label
                        // exists. The header then shows only the action row.
                        if (displayTitle.isNotBlank()) {
                            Text(
                                text = displayTitle,
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // The favorite button's checked state and icon both come from
                        // payload.isFavorite. A tap only calls onToggleFavorite, so the icon
                        // changes only after the caller supplies a payload with the new value.
                        Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sectionSpacing)) {
                            IconToggleButton(
                                checked = payload.isFavorite,
                                onCheckedChange = { onToggleFavorite() },
                                colors = IconButtonDefaults.iconToggleButtonColors(
                                    checkedContainerColor = MaterialTheme.colorScheme.primary,
                                    checkedContentColor = MaterialTheme.colorScheme.onPrimary,
                                    contentColor = MaterialTheme.colorScheme.primary
                                )
                            ) {
                                Icon(
                                    imageVector = if (payload.isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                                    contentDescription = "收藏",
                                    tint = if (payload.isFavorite) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary
                                )
                            }
                            // The play button appears only when there is a playback target. It is
                            // disabled while that target has no episode, and the click handler
                            // checks for null again before calling onOpenPlayer.
                            playableTarget?.let {
                                IconButton(
                                    onClick = { it.episode?.let(onOpenPlayer) },
                                    enabled = it.episode != null
                                ) {
                                    Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = "播放")
                                }
                            }
                            // isNotEmpty, not isNotBlank, so a label of only spaces still shows a
                            // chip.
                            if (payload.lastWatchedLabel.isNotEmpty()) {
                                HazeCapsuleActionChip(
                                    text = payload.lastWatchedLabel,
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary
                                )
                            }
                        }
                    }
                }
            }

            // Passing showTitle = false avoids drawing the title a second time. ContentSection
            // still draws its own action row followed by the description.
            item {
                ContentSection(
                    payload = payload,
                    playableTarget = playableTarget,
                    modifier = Modifier,
                    // 用布尔开关来决定这块内容要不要显示，方便在不同模式下复用。
                    showTitle = false,
                    onToggleFavorite = onToggleFavorite,
                    onOpenPlayer = onOpenPlayer
                )
            }

            // The single-column order is cover, header, content, episodes, series entries, then
            // related titles, with each as its own lazy item.
            item {
                DetailSectionPadding(SpacingTokens.episodeSectionSpacing, episodeSectionModifier) {
                    EpisodeCollapsedRow(
                        episodes,
                        payload.playbackTarget?.episodeId,
                        payload.watchedEpisodeIds,
                        onEpisodeSelected
                    )
                }
            }

            // Each of these sections is a separate item, so it is composed only when it scrolls
            // into view.
            item {
                DetailSectionPadding(SpacingTokens.sectionSpacing) {
                    SeriesEntryList(payload.seriesEntries, onOpenRelatedAnime)
                }
            }

            item {
                DetailSectionPadding(SpacingTokens.sectionSpacing) {
                    RelatedAnimeGrid(payload.relatedAnime, onOpenRelatedAnime)
                }
            }
        }
    }
}

/**
 * A shared block used by both layouts: an optional title, an action row and the description. The
 * caller's modifier comes first in the chain, so padding passed in, such as the split-mode
 * horizontal padding, wraps outside the vertical padding added here.
 */
@Composable
private fun ContentSection(
    payload: AnimeDetailPayload,
    playableTarget: AnimePlaybackTarget?,
    modifier: Modifier,
    showTitle: Boolean,
    onToggleFavorite: () -> Unit,
    onOpenPlayer: (AnimeEpisode) -> Unit
) {
    Column(
        modifier = modifier
            // 让控件把可用的剩余宽度都占满。
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.sectionSpacing),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.sectionSpacing)
    ) {
        if (showTitle) {
            // Uses the same fallback rule as AnimeDetailContent, with the original title used when
            // the localized one is blank.
            val displayTitle = payload.localizedTitle.ifBlank { payload.originalTitle }
            if (displayTitle.isNotBlank()) {
                Text(
                    text = displayTitle,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 把收藏按钮和播放按钮放在一起，让主要操作一眼就能看到。
        Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sectionSpacing)) {
            // 当用户点击爱心时，就把当前作品在收藏和未收藏之间切换。
            IconToggleButton(
                checked = payload.isFavorite,
                onCheckedChange = { onToggleFavorite() },
                colors = IconButtonDefaults.iconToggleButtonColors(
                    checkedContainerColor = MaterialTheme.colorScheme.primary,
                    checkedContentColor = MaterialTheme.colorScheme.onPrimary,
                    contentColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Icon(
                    imageVector = if (payload.isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    // 把辅助功能说明补齐，屏幕阅读器就能准确告诉用户这个图标代表什么操作。
                    contentDescription = "收藏",
                    tint = if (payload.isFavorite) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary
                )
            }

            // Enabled only when the target carries an episode. The lambda checks it again, so a
            // null episode never reaches onOpenPlayer.
            playableTarget?.let {
                IconButton(
                    modifier = Modifier,
                    onClick = { it.episode?.let(onOpenPlayer) },
                    enabled = it.episode != null
                ) {
                    // 用图标把按钮的用途表达出来，用户一眼就能理解可以点什么。
                    Icon(Icons.Rounded.PlayArrow, contentDescription = "播放")
                }
            }

            // The last-watched chip takes primary colors, so it stands out from the neutral
            // episode chips.
            if (payload.lastWatchedLabel.isNotEmpty()) {
                HazeCapsuleActionChip(
                    text = payload.lastWatchedLabel,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            }
        }

        // The description always comes last in this block, after the action row.
        DetailDescription(payload = payload)

    }
}

/**
 * Draws one chip per episode in list order, in a horizontal lazy row. A chip is selected when its
 * id equals currentEpisodeId. A null id selects nothing, and a chip is marked watched when its id
 * is in watchedEpisodeIds. Tapping a chip passes the episode object itself to onEpisodeSelected.
 */
@Composable
fun EpisodeCollapsedRow(
    episodes: List<AnimeEpisode>,
    currentEpisodeId: Long?,
    watchedEpisodeIds: Set<Long>,
    onEpisodeSelected: (AnimeEpisode) -> Unit
) {
    // Each episode's id is its item key, so ids must be distinct within the list, because
    // LazyRow throws on a repeated key. Labels may repeat or be blank, and a blank label makes the
    // chip show a fallback.
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing)
    ) {
        // 按顺序把整组同类内容依次放进这里，用户就能逐项查看和操作。
        items(
            items = episodes,
            key = { it.id }
        ) { episode ->
            EpisodeCard(
                episode = episode,
                selected = currentEpisodeId == episode.id,
                watched = watchedEpisodeIds.contains(episode.id),
                onClick = { onEpisodeSelected(episode) }
            )
        }
    }
}

/**
 * One episode chip. The watched flag is accepted but does not change the chip's colors or label
 * here; only selected switches to the primaryContainer colors.
 */
@Composable
fun EpisodeCard(
    episode: AnimeEpisode,
    selected: Boolean,
    watched: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val containerColor = MaterialTheme.colorScheme.surface
    // Unselected labels use onSurface at 74% alpha, so they look dimmer than the selected chip's
    // onPrimaryContainer label.
    val contentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.74f)
    // The trim is recomputed only when the label changes. Outer whitespace never reaches the chip.
    val conciseLabel = remember(episode.label) {
        episode.label.trim()
    }
    // Keyed on the id as well as the label, because the fallback text embeds the id. For example,
    // a label of "  " on episode 12 shows "第 12 话".
    val displayLabel = remember(episode.label, conciseLabel, episode.id) {
        // 标签为空时退回到按编号生成的标签。
        if (conciseLabel.isNotBlank()) conciseLabel else "第 ${episode.id} 话"
    }
    // The transparent Surface adds itemSpacing after each chip. Together with the row's
    // spacedBy(itemSpacing), chips end up two itemSpacing apart.
    Surface(
        color = Color.Transparent,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        shape = MaterialTheme.shapes.medium,
        modifier = modifier.padding(end = SpacingTokens.itemSpacing)
    ) {
        // The border is set to null, so selected and unselected chips differ only by container and
        // label colors.
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = {
                Text(
                    text = displayLabel,
                    style = MaterialTheme.typography.labelMedium
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = containerColor,
                labelColor = contentColor,
                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
            ),
            border = null
        )
    }
}

/**
 * Three constants, declared in the order PREVIOUS, NEXT, JUMP, which is the order that ordinal and
 * entries report.
 */
enum class EpisodeNavDirection {
    PREVIOUS,
    NEXT,
    JUMP
}

/**
 * One text tab per season, tagged "anime-detail-series-tabs" so UI tests can find the row. A
 * season counts as selected when its id equals currentAnimeId, so season ids and anime ids must
 * come from the same id space.
 */
@Composable
fun SeriesSeasonTextRow(
    seasons: List<SeriesSeason>,
    currentAnimeId: Long,
    onSeasonSelected: (SeriesSeason) -> Unit
) {
    LazyRow(
        modifier = Modifier.testTag("anime-detail-series-tabs"),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sectionSpacing)
    ) {
        // Season ids are the item keys, so they must be distinct within the list, because LazyRow
        // throws on a repeated key. Tapping a tab hands that season to onSeasonSelected.
        items(
            items = seasons,
            key = { it.id }
        ) { season ->
            SeriesSeasonText(
                text = season.title,
                selected = season.id == currentAnimeId,
                modifier = Modifier.clickable { onSeasonSelected(season) }
            )
        }
    }
}

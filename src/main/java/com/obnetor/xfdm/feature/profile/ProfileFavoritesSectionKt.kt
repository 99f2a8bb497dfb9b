/*
 * Builds the profile screen's favorites section: a header with a manage toggle, a row of status
 * filters with counts, a three-column poster grid with a paging footer, and a bottom sheet for
 * changing one favorite's status. FavoritesSection reads everything from ProfileFavoritesUiState
 * and reports user actions only through its callbacks, so filtering, paging and status changes
 * take effect once the caller supplies a new state. Two pieces of local, saveable state link the
 * grid to the sheet: whether manage mode is on, and the id of the anime picked while managing. The
 * sheet is shown whenever that id matches an item in the current list.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmPosterCard
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus

import app.profile.ProfileFavoriteAnime

import icons.AppIcons

import theme.AppTheme
import theme.SpacingTokens

@Composable
fun FavoritesPagingFooter(favorites: ProfileFavoritesUiState, onLoadMore: () -> Unit) {
    val colors = AppTheme.extendedColors
    // A hidden count of zero or below gives null, so the second line of the footer is left out.
    // For example, 3 gives one extra line that includes the number 3.
    val hiddenText = favorites.hiddenCount.takeIf { it > 0 }?.let { "有 $it 部收藏当前不可见" }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("profile_favorites_footer"),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.smallGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Branch order sets precedence: a load in progress hides the load-more link even when
        // hasMore is true. The "all shown" count appears only when neither flag is set.
        if (favorites.isLoadingMore) {
            Text(
                text = "正在加载更多",
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (favorites.hasMore) {
            Text(
                text = "加载更多",
                modifier = Modifier.debouncedClickableNoIndication(onClick = onLoadMore),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            Text(
                text = "已显示全部 ${favorites.items.size} 部",
                color = colors.text4,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        hiddenText?.let {
            Text(
                text = it,
                color = colors.text4,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun FavoritesSection(
    favorites: ProfileFavoritesUiState,
    isRefreshing: Boolean,
    onAnimeClick: (Long) -> Unit,
    onSetAnimeFavorite: (Long, FavoriteStatus?) -> Unit,
    onSelectFavoriteStatus: (FavoriteStatus?) -> Unit,
    onLoadMoreFavorites: () -> Unit,
    onBackClick: () -> Unit,
) {
    // Both values go through rememberSaveable, so manage mode and the picked anime survive
    // configuration changes. The id is stored rather than the item.
    var isManaging by rememberSaveable { mutableStateOf(false) }
    var selectedAnimeId by rememberSaveable { mutableStateOf<Long?>(null) }
    val colors = AppTheme.extendedColors
    val summary = favorites.summary
    val items = favorites.items
    val isLoading = favorites.isLoading
    val selectedFilter = favoriteStatusKey(favorites.selectedStatus)
    // The item is looked up again in the current list on each composition. If a reload drops the
    // picked anime, this becomes null and the sheet closes without any state being cleared.
    val selectedAnime = items.firstOrNull { it.animeId == selectedAnimeId }

    // The keys here must match what favoriteStatusKey returns, because the selected chip and the
    // transition direction both compare against them. The list order also decides which way the
    // content slides.
    val filters =
        listOf(
            "all" to "全部 ${summary.total}",
            "plan" to "想看 ${summary.plan}",
            "watching" to "在看 ${summary.watching}",
            "watched" to "看过 ${summary.watched}",
        )
    // Managing is offered only when there are cards to act on and no load or refresh is running.
    // The button is disabled, but isManaging is not reset, if this turns false while manage mode
    // is on.
    val manageEnabled = items.isNotEmpty() && !isLoading && !isRefreshing

    Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.sectionGap)) {
        // Each toggle also clears the picked id, so switching mode never leaves the sheet open.
        XfdmPageHeader(
            title = "我的收藏",
            onBackClick = onBackClick,
            actions = {
                XfdmButton(
                    text = if (isManaging) "完成" else "管理",
                    colors = ButtonDefaults2.ghost(),
                    size = XfdmButtonSize.Small,
                    enabled = manageEnabled,
                    onClick = {
                        isManaging = !isManaging
                        selectedAnimeId = null
                    },
                )
            },
        )

        StatusFilterRow(
            selectedKey = selectedFilter,
            filters = filters,
            onSelected = { filter -> onSelectFavoriteStatus(filter.parseFavoriteStatus()) },
        )

        // Only selectedFilter is the animation target, so new items under the same filter swap in
        // place without a transition.
        AnimatedContent(
            targetState = selectedFilter,
            modifier = Modifier.fillMaxWidth(),
            transitionSpec = {
                val targetIndex = filters.indexOfFirst { it.first == targetState }
                val initialIndex = filters.indexOfFirst { it.first == initialState }
                directionalTransition(targetIndex >= initialIndex)
            },
            label = "favorites-filter-content",
        ) { _ ->
            when {
                // Order matters: loading hides any error, and an error hides the empty message, so
                // only one of the three states is shown.
                isLoading ->
                    LoadingState(
                        text = "正在加载收藏",
                    )

                favorites.error != null ->
                    EmptyState(
                        text = favorites.error,
                    )

                items.isEmpty() ->
                    EmptyState(
                        text = "暂无收藏番剧",
                    )

                else -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(SpacingTokens.sectionGap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // chunked(3) splits seven items into rows of 3, 3 and 1. The last row then
                        // gets two weighted spacers below.
                        items.chunked(3).forEach { rowItems ->
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gridGap),
                                verticalAlignment = Alignment.Top,
                            ) {
                                rowItems.forEach { anime ->
                                    Column(
                                        modifier = Modifier.weight(1f).testTag("profile_favorite_card_${anime.animeId}"),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start,
                                    ) {
                                        XfdmPosterCard(
                                            title = anime.title,
                                            imageUrl = anime.coverUrl,
                                            onClick = {
                                                if (isManaging) {
                                                    // In manage mode a tap only records the id, which
                                                    // opens the sheet through selectedAnime. Outside
                                                    // manage mode the tap goes straight to onAnimeClick.
                                                    selectedAnimeId = anime.animeId
                                                } else {
                                                    onAnimeClick(anime.animeId)
                                                }
                                            },
                                            score = anime.bangumiScore,
                                            badge =
                                                if (isManaging) "移动状态" else anime.status.favoriteStatusLabel(),
                                        )
                                        Text(
                                            text = buildFavoriteSubtitle(anime),
                                            modifier = Modifier.padding(top = SpacingTokens.smallGap),
                                            color = colors.text3,
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                                // Fill the short last row so every card keeps a third of the width
                                repeat(3 - rowItems.size) {
                                    // A full row gives repeat(0), so no spacer is added.
                                    Spacer(
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                        // The footer sits inside the grid branch, so it appears only when there
                        // are items and no loading or error state.
                        FavoritesPagingFooter(
                            favorites = favorites,
                            onLoadMore = onLoadMoreFavorites,
                        )
                    }
                }
            }
        }
    }

    // This call sits outside the Column and runs on every composition. Its visibility comes
    // entirely from whether selectedAnime is null.
    FavoriteManagementSheet(
        anime = selectedAnime,
        onDismiss = { selectedAnimeId = null },
        onStatusSelected = { animeId, status ->
            selectedAnimeId = null
            onSetAnimeFavorite(animeId, status)
        },
    )
}

@Composable
private fun FavoriteManagementSheet(
    anime: ProfileFavoriteAnime?,
    onDismiss: () -> Unit,
    onStatusSelected: (Long, FavoriteStatus?) -> Unit,
) {
    // The content still reads anime through null-safe calls, so a row tapped after anime has
    // turned null does nothing.
    XfdmBottomSheet(
        visible = anime != null,
        onDismissRequest = onDismiss,
        title = "管理收藏",
        text = anime?.title,
        content = {
            val currentStatus = anime?.status
            FavoriteStatus.entries.forEach { status ->
                XfdmSheetActionRow(
                    label = status.favoriteStatusLabel(),
                    onClick = { anime?.let { onStatusSelected(it.animeId, status) } },
                    iconRes = if (status == currentStatus) AppIcons.check else null,
                )
            }
            XfdmSheetActionRow(
                label = "取消收藏",
                onClick = { anime?.let { onStatusSelected(it.animeId, null) } },
                iconRes = AppIcons.delete,
                tone = XfdmDialogTone.Danger,
            )
        },
    )
}

/**
 * The subtitle joins whichever parts are present. A release year of 2023 with currentEpisodes 12
 * and isFinished false gives "2023年 · 更新至 12", and with both values null the result is an empty
 * string.
 */
private fun buildFavoriteSubtitle(anime: ProfileFavoriteAnime): String {
    val parts = mutableListOf<String>()
    anime.releaseYear?.let { parts.add("${it}年") }
    // A finished anime shows the finished label in place of the episode progress, so
    // currentEpisodes is ignored even when it is set.
    if (anime.isFinished) {
        parts.add("已完结")
    } else {
        anime.currentEpisodes?.let { parts.add("更新至 $it") }
    }
    return parts.joinToString(" · ")
}

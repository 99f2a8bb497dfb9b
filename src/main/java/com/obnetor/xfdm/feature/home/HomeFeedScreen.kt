/*
 * Lays out the home page for each HomeContentState: a centered loading animation, an empty page
 * with a refresh action, an error page, or the feed inside a pull-to-refresh box. The feed is one
 * LazyColumn built top to bottom in a fixed order: search entry, optional notice, service status
 * card, in-feed announcements, carousel ads, continue watching, then the rows from homeSections.
 * Items carry stable keys so rows keep their state when the feed changes. Dismissed announcement
 * ids live in remembered state inside the content branch, and all navigation leaves through the
 * callbacks.
 */
package com.obnetor.xfdm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.home.HomeAnimeCard
import app.home.HomeAnnouncement
import app.home.HomeFeed
import app.profile.ProfileContinueWatchingItem
import com.obnetor.xfdm.core.ui.component.XfdmContinueCard
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmErrorStatusEntry
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.feature.home.components.HomeServiceStatusCard
import com.obnetor.xfdm.feature.home.components.HomeAnimePosterCard
import com.obnetor.xfdm.feature.home.components.HomeAnnouncementBanner
import com.obnetor.xfdm.feature.home.components.HomeScheduleItemContent
import com.obnetor.xfdm.feature.home.components.SearchPlaceholderContent
import theme.SpacingTokens

/**
 * The home page that [HomeRoute] shows (HomeScreen.kt's body is bound to the absent native
 * library): the search entry, in-feed announcements, the carousel ads,
 * continue watching and the feed's sections, with pull to refresh; loading, empty and error pages.
 */
@Composable
fun HomeScreen(
    uiState: HomeContentState,
    showOperationalAds: Boolean,
    isAdSurfaceActive: Boolean,
    modifier: Modifier = Modifier,
    onOpenProgram: (Long) -> Unit,
    onOpenChannel: (Long) -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenSearch: () -> Unit,
    isCompactLayout: Boolean,
    onSectionSelected: (HomeSection) -> Unit,
    onOpenYouTube: (String) -> Unit,
    onOpenLink: (String) -> Unit,
    onAnnouncementAction: (HomeAnnouncement) -> Unit,
    onOpenPlayer: (HomePlaybackTarget) -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    serviceStatusUiState: HomeServiceStatusUiState,
    onOpenErrorDiagnostics: () -> Unit,
    errorDiagnostics: XfdmErrorDiagnostics?,
    errorStatusEntry: XfdmErrorStatusEntry?,
    contentPadding: PaddingValues?,
) {
    // A null contentPadding means no insets; every branch pads with this value.
    val padding = contentPadding ?: PaddingValues()
    // Only Content gets pull to refresh. On the error page, a false canRetry removes the label and
    // callback and disables the action.
    when (uiState) {
        HomeContentState.Loading -> Box(modifier.fillMaxSize().padding(padding), Alignment.Center) {
            XfdmLoadingAnimation()
        }
        // Empty reuses the error component with no title, and its refresh action calls onRetry.
        HomeContentState.Empty -> XfdmErrorState(
            title = null, message = "首页暂时没有内容", modifier = modifier.fillMaxSize().padding(padding),
            actionLabel = "刷新", onAction = onRetry,
        )
        is HomeContentState.Error -> XfdmErrorState(
            title = "加载失败", message = uiState.message, modifier = modifier.fillMaxSize().padding(padding),
            actionLabel = if (uiState.canRetry) "重试" else null, onAction = onRetry.takeIf { uiState.canRetry },
            diagnostics = errorDiagnostics, style = errorStatusEntry, actionEnabled = uiState.canRetry,
        )
        is HomeContentState.Content -> XfdmPullToRefreshBox(uiState.isRefreshing, onRefresh, modifier.fillMaxSize()) {
            // Announcements closed here stay closed while the page lives.
            val dismissed = remember { mutableStateListOf<String>() }
            // Horizontal padding is applied per item rather than on the column, so the horizontal
            // rows can scroll edge to edge with their own content padding.
            val columnPadding = SpacingTokens.contentPadding
            // Only the top and bottom of the host padding are used, each widened by a spacing
            // token.
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("home_feed"),
                contentPadding = PaddingValues(
                    top = padding.calculateTopPadding() + SpacingTokens.small,
                    bottom = padding.calculateBottomPadding() + SpacingTokens.large,
                ),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
            ) {
                // The search entry is the first item whenever content is shown, whatever the feed
                // holds.
                item("search") {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        modifier = Modifier.padding(horizontal = columnPadding).fillMaxWidth().height(40.dp)
                            .debouncedClickable(onClick = onOpenSearch).testTag("home_search_entry"),
                    ) { SearchPlaceholderContent() }
                }
                // A notice is shown in the error color while the content still renders below it.
                uiState.message?.let { notice ->
                    item("notice") {
                        Text(notice, Modifier.padding(horizontal = columnPadding), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error)
                    }
                }
                // Shown only while the status page reports incidents or maintenance; a tap opens the status page.
                if (serviceStatusUiState.hasAnyIssues) {
                    item("service_status") {
                        HomeServiceStatusCard(serviceStatusUiState, onOpenErrorDiagnostics, Modifier.padding(horizontal = columnPadding))
                    }
                }
                val feed = uiState.feed
                // Popup announcements go to the host (HomeRoute's onHomeContentReady); the rest show here.
                val inFeed = feed.announcements.filter {
                    // The display mode is trimmed and compared ignoring case, so " Popup " also
                    // counts as popup. A null mode keeps the announcement in the feed, and
                    // dismissed ids drop out, so closing a banner removes its item.
                    it.displayMode?.trim()?.equals("popup", ignoreCase = true) != true && it.id !in dismissed
                }
                // The prefix keeps announcement keys apart from fixed keys such as "search" or
                // "carousel".
                items(inFeed, key = { "announcement:${it.id}" }) { announcement ->
                    HomeAnnouncementBanner(
                        item = announcement.id, title = announcement.title, message = announcement.body,
                        onDismiss = { dismissed.add(it) }, onClick = { onAnnouncementAction(announcement) },
                        modifier = Modifier.padding(horizontal = columnPadding),
                    )
                }
                // The carousel is emitted only when all three hold: ads enabled, the ad surface
                // active and a non-empty carousel list.
                if (showOperationalAds && isAdSurfaceActive && feed.ads.homeCarousel.isNotEmpty()) {
                    item("carousel") {
                        LazyRow(contentPadding = PaddingValues(horizontal = columnPadding), horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small)) {
                            // The key combines id, row and column, so the same ad placed in two
                            // cells still gets distinct keys.
                            items(feed.ads.homeCarousel, key = { "ad:${it.id}:${it.rowNo}:${it.columnNo}" }) { ad ->
                                XfdmCoverImage(
                                    title = ad.altText ?: ad.title, url = ad.imageUrl,
                                    modifier = Modifier.width(280.dp).height(120.dp)
                                        .debouncedClickable { ad.clickUrl?.let(onOpenLink) },
                                ) { Text(ad.title, Modifier.align(Alignment.Center)) }
                            }
                        }
                    }
                }
                // The continue-watching item is added only when there are entries.
                if (uiState.continueWatching.isNotEmpty()) {
                    continueWatchingRow(uiState.continueWatching, onOpenPlayer)
                }
                // The call order inside homeSections fixes the order of the rows on the page.
                homeSections(feed, isCompactLayout, onSectionSelected, onOpenProgram, onOpenChannel)
            }
        }
    }
}

/**
 * Adds one item holding a header and a horizontal row of cards, one per entry.
 */
private fun LazyListScope.continueWatchingRow(
    entries: List<ProfileContinueWatchingItem>,
    onOpenPlayer: (HomePlaybackTarget) -> Unit,
) {
    item("continue_watching") {
        XfdmSectionHeader(title = "继续观看", modifier = Modifier.padding(horizontal = SpacingTokens.contentPadding))
        LazyRow(
            contentPadding = PaddingValues(horizontal = SpacingTokens.contentPadding),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        ) {
            // Keyed by anime id, so each anime may appear only once; LazyRow throws on duplicate
            // keys.
            items(entries, key = { it.animeId }) { entry ->
                // Progress is the played share of the episode; without a duration it stays 0.
                val progress = entry.durationMs?.takeIf { it > 0 }?.let { (entry.positionMs.toFloat() / it).coerceIn(0f, 1f) } ?: 0f
                // With 600000 ms played of 1200000, progress is 0.5 and the meta text shows 50%. A
                // position past the end clamps to 100%. A click passes the saved position and the
                // last player code to onOpenPlayer.
                XfdmContinueCard(
                    title = entry.animeTitle,
                    coverUrl = entry.thumbnailUrl ?: entry.animeCoverUrl,
                    metaText = "第${entry.episodeNumber}集 · ${(progress * 100).toInt()}%",
                    progress = progress,
                    onClick = {
                        onOpenPlayer(HomePlaybackTarget(entry.animeId, entry.episodeId, entry.lastPlayerCode, entry.positionMs.toLong()))
                    },
                    modifier = Modifier.testTag("home_continue_watching_card_" + entry.animeId),
                )
            }
        }
    }
}

private fun LazyListScope.homeSections(
    feed: HomeFeed,
    isCompactLayout: Boolean,
    onSectionSelected: (HomeSection) -> Unit,
    onOpenProgram: (Long) -> Unit,
    onOpenChannel: (Long) -> Unit,
) {
    // Posters are narrower on compact layouts: 112 dp against 132 dp.
    val posterWidth = if (isCompactLayout) 112.dp else 132.dp
    // Emits a header and a poster row keyed by the section name, and nothing at all for an empty
    // list. The header action reports the section through onSectionSelected.
    fun section(section: HomeSection, title: String, cards: List<HomeAnimeCard>, onClick: (HomeAnimeCard) -> Unit) {
        if (cards.isEmpty()) return
        item(section.name) {
            XfdmSectionHeader(
                title = title,
                modifier = Modifier.padding(horizontal = SpacingTokens.contentPadding),
                onActionClick = { onSectionSelected(section) },
            )
            LazyRow(
                modifier = Modifier.testTag("home_section_" + section.name),
                contentPadding = PaddingValues(horizontal = SpacingTokens.contentPadding),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            ) {
                // Cards are keyed by anime id, and a tap goes to the section's own click handler.
                items(cards, key = { it.id }) { HomeAnimePosterCard(it, Modifier.width(posterWidth), onClick) }
            }
        }
    }
    section(HomeSection.Recommended, "推荐", feed.recommended) { onOpenProgram(it.id) }
    // Today's schedule uses its own item content, so it is built here instead of through section.
    // It uses the same header, tag and padding and is also skipped when empty.
    if (feed.todaySchedule.isNotEmpty()) {
        item(HomeSection.TodaySchedule.name) {
            XfdmSectionHeader(
                title = "今日更新",
                modifier = Modifier.padding(horizontal = SpacingTokens.contentPadding),
                onActionClick = { onSectionSelected(HomeSection.TodaySchedule) },
            )
            // HomeScheduleItemContent renders by index, so the row count below comes from the same
            // list.
            val content = HomeScheduleItemContent(feed.todaySchedule) { onOpenProgram(it.id) }
            LazyRow(
                modifier = Modifier.testTag("home_section_" + HomeSection.TodaySchedule.name),
                contentPadding = PaddingValues(horizontal = SpacingTokens.contentPadding),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            ) {
                items(feed.todaySchedule.size) { index -> with(content) { Item(index) } }
            }
        }
    }
    // Recently new and recently old rows open the program page, as recommended ones do.
    section(HomeSection.RecentlyNew, "最近更新", feed.recentlyNew) { onOpenProgram(it.id) }
    section(HomeSection.RecentlyOld, "经典完结", feed.recentlyOld) { onOpenProgram(it.id) }
    // Series rows carry the series id, so they open the series page.
    section(HomeSection.SeriesRating, "高分系列", feed.seriesRating.map { it.anime }) { onOpenChannel(it.id) }
}

/*
 * Adapts the shell's callbacks and state to the parameter lists of the browse feature routes, such
 * as home, search, ranking, discover, schedule, series detail and the category lists. Search and
 * home wrap their ad-click, analytics, exam-entry, link, playback and page-instance events in
 * remembered lambdas, so the routes get the same references across recompositions until a captured
 * input changes. The other composables pass their parameters straight through or rename them. No
 * state is created here. The only mutable state is passed in by the caller: the discover status
 * and the profile tab request, which reaches openExamEntry. Which category route runs depends only
 * on the tag string.
 */
package com.obnetor.appupdate

// The shell's content for the browse area: calls HomeRoute, SearchRoute, RankingRoute, DiscoverRoute, ScheduleRoute, SeriesDetailRoute, CategoryRoute, SageAreaRoute, RecentlyUpdatedRoute.
// The detail page's adapter (AnimeDetailScreen -> AnimeDetailRoute) stands in XfdmDetailContent.kt.

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import anime.detail.AnimePlaybackTarget
import app.home.HomeAnnouncement
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.discover.CategoryRoute
import com.obnetor.xfdm.feature.discover.DiscoverRoute
import com.obnetor.xfdm.feature.discover.RecentlyUpdatedRoute
import com.obnetor.xfdm.feature.discover.SageAreaRoute
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.home.HomeRoute
import com.obnetor.xfdm.feature.home.HomeSection
import com.obnetor.xfdm.feature.ranking.RankingRoute
import com.obnetor.xfdm.feature.schedule.ScheduleRoute
import com.obnetor.xfdm.feature.search.SearchRoute
import com.obnetor.xfdm.feature.series.SeriesDetailRoute

/**
 * Builds the search screen from shell inputs. Every event lambda is remembered against exactly the
 * values it captures, so SearchRoute keeps getting the same instances while those inputs are
 * unchanged.
 */
@Composable
internal fun ResolvedSearchContent(
    isExamMode: Boolean,
    adClickRouter: AdClickRouter,
    tracker: AnalyticsTracker,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    profileTabRequestState: MutableIntState,
    onTabSelected: (XfdmTab) -> Unit,
    isActive: Boolean,
    onPageInstanceChanged: (String?) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
) {
    // The bound reference is rebuilt only when the router instance changes.
    val onAdClick: (String) -> Unit = remember(adClickRouter) { { url -> adClickRouter.openAdClick(url) } }
    // Search completion goes only to analytics. Position and completion flag are passed through
    // unchanged.
    val onSearchCompleted = remember(tracker) {
        { positionMs: Long, completed: Boolean -> trackPlaybackEvent(tracker, positionMs, completed) }
    }
    // All four captured inputs are keys, so a change to isExamMode or to any callback rebuilds the
    // lambda. Without them, openExamEntry would run with the values from the first composition.
    val onExamEntryClick = remember(isExamMode, onOpenExam, profileTabRequestState, onTabSelected) {
        { openExamEntry(isExamMode, onOpenExam, onTabSelected, profileTabRequestState) }
    }
    // Adapts the route's two-argument page-instance event, an id and a tracked flag, by handing
    // both together with the shell callback to forwardPageInstanceIdForSearch. It is rebuilt only
    // when that callback changes.
    val onPageInstance = remember(onPageInstanceChanged) {
        { pageInstanceId: String, tracked: Boolean ->
            forwardPageInstanceIdForSearch(onPageInstanceChanged, pageInstanceId, tracked)
        }
    }
    // Exam mode drives the route's enabled flag and isActive drives its ad surface. Every other
    // argument is either a remembered wrapper from above or a parameter passed on unchanged.
    SearchRoute(
        onBack = onBack,
        enabled = isExamMode,
        onItemClick = onAnimeClick,
        onHistoryClick = onAdClick,
        onSearchCompleted = onSearchCompleted,
        onRefresh = onExamEntryClick,
        isAdSurfaceActive = isActive,
        onAdSurfaceChanged = onPageInstance,
    )
}

/**
 * Follows the same pattern as the search content, with remembered wrappers for ad clicks, external
 * links, playback targets and page-instance events, each keyed on the single input it captures.
 */
@Composable
internal fun ResolvedHomeContent(
    adClickRouter: AdClickRouter,
    context: Context,
    onTabSelected: (Long) -> Unit,
    onHistoryClick: () -> Unit,
    isExamMode: Boolean,
    onSectionClick: (HomeAnnouncement) -> Unit,
    onBannerClick: (List<HomeAnnouncement>) -> Unit,
    onPlaybackClick: (HomePlaybackTarget) -> Unit,
    onExamEntryClick: () -> Unit,
    isActive: Boolean,
    onPageInstanceChanged: (String?) -> Unit,
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onMoreClick: (HomeSection) -> Unit,
) {
    // The bound reference is rebuilt only when the router instance changes.
    val onAdClick: (String) -> Unit = remember(adClickRouter) { { url -> adClickRouter.openAdClick(url) } }
    // Holds a reference bound to this Context. A new context yields a new callback.
    val onLinkClick = remember(context) { context::openExternalUrl }
    // The wrapper is kept until onPlaybackClick changes, and it sends each target through
    // openHomePlaybackTarget instead of calling the shell callback directly.
    val onHomePlaybackClick = remember(onPlaybackClick) {
        { target: HomePlaybackTarget -> openHomePlaybackTarget(onPlaybackClick, target) }
    }
    // Mirrors the search wrapper but routes through the home-specific helper,
    // forwardPageInstanceIdForHome, with the id and tracked flag.
    val onPageInstance = remember(onPageInstanceChanged) {
        { pageInstanceId: String, tracked: Boolean ->
            forwardPageInstanceIdForHome(onPageInstanceChanged, pageInstanceId, tracked)
        }
    }
    // Exam mode selects the compact layout. The remaining parameters and wrappers are passed by
    // name, so the order of the arguments here does not matter.
    HomeRoute(
        onOpenProgram = onAnimeClick,
        onOpenChannel = onTabSelected,
        onOpenSchedule = onHistoryClick,
        onOpenSearch = onSearchClick,
        isCompactLayout = isExamMode,
        onSectionSelected = onMoreClick,
        onOpenYouTube = onAdClick,
        onOpenLink = onLinkClick,
        onAnnouncementAction = onSectionClick,
        onHomeContentReady = onBannerClick,
        onOpenPlayer = onHomePlaybackClick,
        onOpenErrorDiagnostics = onExamEntryClick,
        isAdSurfaceActive = isActive,
        onPageSurfaceChanged = onPageInstance,
    )
}

/**
 * The shell's animeId becomes the route's seriesId. Nothing is remembered, so the play lambda is
 * rebuilt on each recomposition.
 */
@Composable
internal fun SeriesDetailScreen(
    animeId: Long,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onPlay: (Long, AnimePlaybackTarget) -> Unit,
    onRetry: () -> Unit,
) {
    // This wraps SeriesDetailRoute without analytics or download, and passes playback straight
    // through.
    SeriesDetailRoute(
        seriesId = animeId,
        onBack = onBack,
        onOpenSeries = onAnimeClick,
        onPlay = { playedAnimeId, target -> onPlay(playedAnimeId, target) },
        onOpenShare = onRetry,
    )
}

/**
 * Passes its four inputs on without wrapping them, so a new callback instance from the caller goes
 * straight to the route.
 */
@Composable
fun ScheduleScreenContent(
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onNotificationClick: () -> Unit,
    isActive: Boolean
) {
    ScheduleRoute(
        onItemClick = onAnimeClick,
        onBack = onNotificationClick,
        showSettings = isActive,
        onErrorRecheck = onSearchClick
    )

}

/**
 * A plain pass-through, where isEnabled controls the route's refresh flag.
 */
@Composable
fun RankingContent(
    onBack: () -> Unit,
    isEnabled: Boolean,
    onRefresh: () -> Unit,
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
) {
    RankingRoute(
        refreshEnabled = isEnabled,
        onRefresh = onSearchClick,
        onRetry = onBack,
        onPageChange = onAnimeClick,
        onKindSelect = onRefresh,
    )
}

/**
 * statusState belongs to the caller. Reading its value during composition means a new status
 * recomposes this content with that value.
 */
@Composable
fun DiscoverContent(
    onBack: () -> Unit,
    isEnabled: Boolean,
    onRetry: () -> Unit,
    statusState: MutableState<DiscoverStatus?>,
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
) {
    // The route receives the status held at this composition. When the route reports it consumed,
    // the same state holder goes to clearDiscoverStatus.
    DiscoverRoute(
        showBack = isEnabled,
        onMenuClick = onSearchClick,
        onBack = onBack,
        onAnimeClick = onAnimeClick,
        onOpenErrorDiagnostics = onRetry,
        initialStatus = statusState.value,
        onInitialStatusConsumed = { clearDiscoverStatus(statusState) },
    )
}

/**
 * Chooses the route by exact string equality on tag, and the callbacks are mapped the same way in
 * both branches.
 */
@Composable
fun tagCategoryContent(
    onRetry: () -> Unit,
    tag: String,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
) {
    // The sage area uses its own route instead of the generic tag category.
    if (tag == "__xfdm_sage_area__") {
        // This route takes no tag, because the reserved value itself is what selects it.
        SageAreaRoute(
            onBack = onBack,
            onItemClick = onSearchClick,
            onItemLongClick = onAnimeClick,
            onRetry = onRetry,
        )
    } else {
        // Every other tag string is passed to the generic category route unchanged.
        CategoryRoute(
            tag = tag,
            onBack = onBack,
            onItemClick = onSearchClick,
            onItemLongClick = onAnimeClick,
            onRetry = onRetry,
        )
    }
}

/**
 * Uses the same callback mapping as the category content but has no tag, so it always shows the
 * one route.
 */
@Composable
fun exploreCategoryContent(
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
) {
    RecentlyUpdatedRoute(
        onBack = onBack,
        onItemClick = onSearchClick,
        onItemLongClick = onAnimeClick,
        onRetry = onRetry,
    )
}

package com.obnetor.appupdate

// Transitional: the same functions as XfdmBrowseContent.kt, drawing nothing, while the browse area's
// HomeRoute, SearchRoute, RankingRoute, DiscoverRoute, ScheduleRoute, AnimeDetailRoute, SeriesDetailRoute, CategoryRoute, SageAreaRoute, RecentlyUpdatedRoute do not compile yet (issue 6).
// When they do: delete this file and take XfdmBrowseContent.kt out of out-of-build.txt.

import android.content.Context
import app.home.HomeAnnouncement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import anime.detail.AnimePlaybackTarget
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.home.HomeSection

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
}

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
}

@Composable
internal fun AnimeDetailScreen(
    animeId: Long,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onPlay: (Long, AnimePlaybackTarget) -> Unit,
    onOpenPage: (String) -> Unit,
    analytics: AnalyticsTracker,
    context: Context,
    onRetry: () -> Unit,
    downloadTarget: MutableState<DownloadPickerTarget?>,
) {
}

@Composable
internal fun SeriesDetailScreen(
    animeId: Long,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onPlay: (Long, AnimePlaybackTarget) -> Unit,
    onRetry: () -> Unit,
) {
}

@Composable
fun ScheduleScreenContent(
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onNotificationClick: () -> Unit,
    isActive: Boolean
) {
}

@Composable
fun RankingContent(
    onBack: () -> Unit,
    isEnabled: Boolean,
    onRefresh: () -> Unit,
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
) {
}

@Composable
fun DiscoverContent(
    onBack: () -> Unit,
    isEnabled: Boolean,
    onRetry: () -> Unit,
    statusState: MutableState<DiscoverStatus?>,
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
) {
}

@Composable
fun tagCategoryContent(
    onRetry: () -> Unit,
    tag: String,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
) {
}

@Composable
fun exploreCategoryContent(
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
) {
}

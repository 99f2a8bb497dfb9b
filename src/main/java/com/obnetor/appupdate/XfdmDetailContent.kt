package com.obnetor.appupdate

// The shell's content for the detail page: calls AnimeDetailRoute.

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import anime.detail.AnimePlaybackTarget
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.DetailCta
import com.obnetor.xfdm.feature.detail.AnimeDetailRoute
import com.obnetor.xfdm.feature.download.DownloadPickerTarget

/**
 * Only the play callback records analytics, and it is tracked before the play callback is
 * forwarded; share and download do not record anything here.
 */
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
    AnimeDetailRoute(
        animeId = animeId,
        onBack = onBack,
        onAnimeClick = onAnimeClick,
        onTagClick = onOpenPage,
        onEpisodeClick = { playedAnimeId, target ->
            analytics.setListener(AnalyticsEvents.detailCta(DetailCta.Play))
            onPlay(playedAnimeId, target)
        },
        onSeasonDetailsClick = { targetAnimeId ->
            downloadTarget.value = DownloadPickerTarget(targetAnimeId)
        },
        onRelatedClick = { comic -> context.openComicPage(comic) },
        onRetry = onRetry,
    )
}

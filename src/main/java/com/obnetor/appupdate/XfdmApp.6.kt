package com.obnetor.appupdate

import dravovex.OperationalAdMaterial
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import anime.detail.AnimePlaybackTarget
import anime.detail.RelatedComic
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.DetailCta
import com.obnetor.xfdm.core.analytics.PlaybackResult
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.feature.detail.AnimeDetailRoute
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.play.PlayProductFeedbackRequest
import com.obnetor.xfdm.feature.play.PlayRoute
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import com.obnetor.xfdm.feature.series.SeriesDetailRoute
import java.util.UUID

/**
 * Only the play callback records analytics, and it is tracked before the play callback is
 * forwarded; share and download do not record anything here.
 */
@Composable
private fun AnimeDetailScreen(
    animeId: Long,
    onBack: () -> Unit,
    onAnimeClick: (RelatedComic) -> Unit,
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
        onOpenPageUrl = onOpenPage,
        onPlay = { playedAnimeId, target ->
            analytics.track(AnalyticsEvents.detailCta(DetailCta.Play))
            onPlay(playedAnimeId, target)
        },
        onDownloadAnime = { targetAnimeId ->
            downloadTarget.value = DownloadPickerTarget(targetAnimeId)
        },
        onShare = { comic -> ShareUtils.openComicPage(context, comic) },
        onRetry = onRetry,
    )
}

@Composable
private fun SeriesDetailScreen(
    animeId: Long,
    onBack: () -> Unit,
    onAnimeClick: (RelatedComic) -> Unit,
    onPlay: (Long, AnimePlaybackTarget) -> Unit,
    onRetry: () -> Unit,
) {
    // This wraps SeriesDetailRoute without analytics or download, and passes playback straight
    // through.
    SeriesDetailRoute(
        animeId = animeId,
        onBack = onBack,
        onAnimeClick = onAnimeClick,
        onPlay = { playedAnimeId, target -> onPlay(playedAnimeId, target) },
        onRetry = onRetry,
    )
}

@Composable
private fun PlayScreen(
    animeId: Long,
    episodeId: Long,
    title: String,
    resumeMs: Long?,
    isFinished: Boolean,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenExam: (Long, Long) -> Unit,
    analytics: AnalyticsTracker,
    adClickRouter: AdClickRouter,
    operationalAdEnabled: Boolean,
    onPageInstance: (String) -> Unit,
    onRetry: () -> Unit,
    feedbackDialogVisible: MutableState<Boolean>,
    feedbackAttempt: MutableIntState,
    feedbackRequest: MutableState<PlayProductFeedbackRequest?>,
    feedbackError: MutableState<String?>,
    feedbackSubmitting: MutableState<Boolean>,
    onRefreshRelatedEpisodes: () -> Unit,
    pipTransportState: PlaybackPictureInPictureUiState,
    onOpenPageUrl: (String) -> Unit,
    downloadTarget: MutableState<DownloadPickerTarget?>,
) {
    // This is always shown as a standalone player. The start and failure callbacks each record one
    // playback result event.
    PlayRoute(
        animeId = animeId,
        episodeId = episodeId,
        initialTitle = title,
        resumeMs = resumeMs,
        isFinished = isFinished,
        onBack = onBack,
        onOpenDetail = onOpenDetail,
        onDownloadEpisode = { selectedEpisodeId ->
            downloadTarget.value = DownloadPickerTarget(animeId, title, selectedEpisodeId)
        },
        onOpenExam = onOpenExam,
        onPlaybackStarted = { analytics.track(AnalyticsEvents.playbackResult(PlaybackResult.Started)) },
        onPlaybackFailed = {
            analytics.track(AnalyticsEvents.playbackResult(PlaybackResult.MediaFailure))
        },
        onOpenAdText = { material: OperationalAdMaterial ->
            forwardMaterialToAd(adClickRouter, material)
        },
        operationalAdEnabled = operationalAdEnabled,
        onPageInstanceChange = { pageInstanceId, active ->
            forwardPageInstanceIdOrNull(onPageInstance, pageInstanceId, active)
        },
        onRetry = onRetry,
        onSubmitProductFeedback = { request ->
            submitPlaybackIssue(
                feedbackDialogVisible,
                feedbackAttempt,
                feedbackRequest,
                feedbackError,
                feedbackSubmitting,
                request,
            )
        },
        onRefreshRelatedEpisodes = onRefreshRelatedEpisodes,
        pipTransportState = pipTransportState,
        onOpenPageUrl = onOpenPageUrl,
        standalone = true,
    )
}

/**
 * Both sheet switchers leave exactly one of the three sheets visible, and the one being shown is
 * set last.
 */
private fun switchToThirdSheet(
    firstSheetVisible: MutableState<Boolean>,
    secondSheetVisible: MutableState<Boolean>,
    thirdSheetVisible: MutableState<Boolean>,
) {
    firstSheetVisible.value = false
    secondSheetVisible.value = false
    thirdSheetVisible.value = true
}

private fun switchToFirstSheet(
    secondSheetVisible: MutableState<Boolean>,
    thirdSheetVisible: MutableState<Boolean>,
    firstSheetVisible: MutableState<Boolean>,
) {
    secondSheetVisible.value = false
    thirdSheetVisible.value = false
    firstSheetVisible.value = true
}

private fun openPlayerSheet(playerSheetVisible: MutableState<Boolean>) {
    playerSheetVisible.value = true
}

private fun showOverlay(overlayVisible: MutableState<Boolean>) {
    overlayVisible.value = true
}

private fun updateToggle(toggle: MutableState<Boolean>, value: Boolean) {
    toggle.value = value
}

private fun clearSelection(selectedUuid: MutableState<UUID?>) {
    selectedUuid.value = null
}

// Runs the pre-navigation callback, bumps the counter, then switches to the profile tab.
private fun openProfileTab(
    onBeforeOpen: () -> Unit,
    onSelectTab: (XfdmTab) -> Unit,
    profileOpenCount: MutableIntState,
) {
    // The caller's callback runs before the count changes, so it sees the old count. The count
    // goes up by one on every call.
    onBeforeOpen()
    profileOpenCount.intValue = profileOpenCount.intValue + 1
    onSelectTab(XfdmTab.Profile)
}

// Closes the player UI and restores the playback state to the given anime and episode.
private fun resetPlayback(
    onStopPlayback: () -> Unit,
    onClearVideoFailure: () -> Unit,
    onClearActiveEpisode: () -> Unit,
    playerSheetVisible: MutableState<Boolean>,
    pipOverlayVisible: MutableState<Boolean>,
    seasonsSheetVisible: MutableState<Boolean>,
    episodesSheetVisible: MutableState<Boolean>,
    playbackProgress: MutableFloatState,
    activeAnimeId: MutableState<Long?>,
    activeEpisodeId: MutableState<Long?>,
    episodeTitle: MutableState<String?>,
    resumeMs: MutableState<Long?>,
    isFinished: MutableState<Boolean>,
    animeId: Long,
    episodeId: Long,
) {
    // Playback is stopped before any sheet is hidden. The new ids are written only after both
    // clearing callbacks have run.
    onStopPlayback()
    playerSheetVisible.value = false
    pipOverlayVisible.value = false
    seasonsSheetVisible.value = false
    episodesSheetVisible.value = false
    onClearVideoFailure()
    onClearActiveEpisode()
    // Progress goes back to zero, and a null resume position means there is no saved offset to
    // seek to.
    playbackProgress.floatValue = 0f
    activeAnimeId.value = animeId
    activeEpisodeId.value = episodeId
    // The title is cleared, not copied, so the player falls back to whatever title it loads
    // itself.
    episodeTitle.value = null
    resumeMs.value = null
    isFinished.value = false
}

private fun showToast(context: Context, message: String) {
    // Toast needs a thread with a Looper, so call this from the main thread.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * This is integer division, which truncates toward zero: 20 gives 2 and -20 gives -2.
 */
private fun divideBySeven(value: Int): Int = value / 7

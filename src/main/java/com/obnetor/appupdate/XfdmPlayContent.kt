/*
 * Connects the play page to PlayRoute by turning the route's events into shell state writes,
 * analytics events and helper calls. A download request writes a DownloadPickerTarget into the
 * shared downloadTarget state. A feedback request goes to openPlaybackFeedback together with the
 * five feedback state holders. Operational ad material is sent through forwardMaterialToAd.
 * Page-instance changes go through forwardPageInstanceIdOrNull to the shell's single-argument
 * callback. The caller owns every state holder, and this function only writes to them from inside
 * callbacks.
 */
package com.obnetor.appupdate

// The shell's content for the play area: the play page calls PlayRoute.

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.PlaybackResult
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.play.PlayRoute
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import dravovex.OperationalAdMaterial

/**
 * The download target always uses this screen's animeId, with the episode the route selected as
 * the preferred one. For example, choosing episode 12 of anime 5 stores DownloadPickerTarget(5,
 * preferredEpisodeId = 12). Picture-in-picture state and callbacks pass through unchanged, so the
 * caller stays the single source of the PiP session.
 */
@Composable
internal fun PlayScreen(
    animeId: Long,
    episodeId: Long,
    title: String?,
    resumeMs: Long?,
    isFinished: Boolean,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    analytics: AnalyticsTracker,
    adClickRouter: AdClickRouter,
    operationalAdEnabled: Boolean,
    onPageInstance: (String?) -> Unit,
    onRetry: () -> Unit,
    feedbackDialogVisible: MutableState<ProductFeedbackPrefill?>,
    feedbackAttempt: MutableIntState,
    feedbackRequest: MutableState<String?>,
    feedbackError: MutableState<Boolean>,
    feedbackSubmitting: MutableState<Boolean>,
    onEnterPictureInPicture: () -> Unit,
    pictureInPictureState: PlaybackPictureInPictureUiState,
    onPictureInPictureSessionChange: (PlaybackPictureInPictureSession?) -> Unit,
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
            downloadTarget.value = DownloadPickerTarget(animeId, preferredEpisodeId = selectedEpisodeId)
        },
        onOpenExam = onOpenExam,
        onPlaybackStarted = { analytics.setListener(AnalyticsEvents.playbackResult(PlaybackResult.Started)) },
        onPlaybackFailed = {
            analytics.setListener(AnalyticsEvents.playbackResult(PlaybackResult.MediaFailure))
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
            openPlaybackFeedback(
                feedbackDialogVisible,
                feedbackAttempt,
                feedbackRequest,
                feedbackError,
                feedbackSubmitting,
                request,
            )
        },
        onEnterPictureInPicture = onEnterPictureInPicture,
        pictureInPictureState = pictureInPictureState,
        onPictureInPictureSessionChange = onPictureInPictureSessionChange,
        standalone = true,
    )
}


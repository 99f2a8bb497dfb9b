package com.obnetor.appupdate

// The shell's content for the play area: calls PlayRoute, PlayOverlayEnterShell (issue 7).
// Out of the build while those do not compile; XfdmPlayContentPending.kt stands in until then.

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.PlaybackResult
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.play.PlayOverlayEnterShell
import com.obnetor.xfdm.feature.play.PlayRoute
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import dravovex.OperationalAdMaterial
import theme.XfdmMotion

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
    onRefreshRelatedEpisodes: () -> Unit,
    pipTransportState: PlaybackPictureInPictureUiState,
    onOpenPageUrl: (PlaybackPictureInPictureSession?) -> Unit,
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
            openPlaybackFeedback(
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

@Composable
fun XfdmPlayOverlay(
    visible: Boolean,
    animeId: Long?,
    episodeId: Long?,
    sourceCode: String?,
    resumePositionMs: Long?,
    autoResume: Boolean,
    playContent: @Composable (Long, Long, String?, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String?) -> Unit) -> Unit,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A target exists only when both ids are present. If either one is null, the last complete
    // target is kept for display.
    val nextActiveTarget = if (animeId != null && episodeId != null) {
        XfdmPlayTarget(
            animeId = animeId,
            episodeId = episodeId,
            sourceCode = sourceCode,
            resumePositionMs = resumePositionMs,
            autoResume = autoResume,
        )
    } else {
        null
    }
    var activeTarget by remember { mutableStateOf(nextActiveTarget) }

    LaunchedEffect(nextActiveTarget) {
        if (nextActiveTarget != null) activeTarget = nextActiveTarget
    }

    val displayedTarget = nextActiveTarget ?: activeTarget

    // currentState turns true only when the enter transition has finished, and the content check
    // below depends on this.
    val overlayVisibleState = remember { MutableTransitionState(false) }
    // Set on every composition so the transition always follows the latest visible value.
    overlayVisibleState.targetState = visible

    AnimatedVisibility(
        visibleState = overlayVisibleState,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetY = { fullHeight -> fullHeight / 7 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutVertically(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetY = { fullHeight -> fullHeight / 9 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        displayedTarget?.let { target ->
            // The full player is composed only once the overlay is fully shown; until then a shell is drawn.
            if (overlayVisibleState.currentState) {
                playContent(
                    target.animeId,
                    target.episodeId,
                    target.sourceCode,
                    target.resumePositionMs,
                    target.autoResume,
                    onBack,
                    onOpenDetail,
                    onOpenExam,
                )
            } else {
                PlayOverlayEnterShell()
            }
        }
    }
}

package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import anime.detail.AnimeEpisode
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.media.danmaku.DanmakuSyncController
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.play.watchtogether.LocalPlaybackGuard
import com.obnetor.xfdm.feature.play.watchtogether.PlaybackGuard
import playback.PlaySession

/**
 * What the play page draws over itself besides the player: the panels its chrome opens (inline as bottom
 * sheets, in fullscreen as drawers) with their choices handed to the view model, the danmaku action sheet,
 * and the fullscreen window behaviour (orientation, system bars, back leaves fullscreen first).
 */
@Composable
internal fun PlayPanelsHost(
    state: PlayUiState,
    viewModel: PlayViewModel,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    pictureInPictureActive: Boolean,
    positionMs: () -> Long,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    onSubmitProductFeedback: (PlayProductFeedbackRequest) -> Unit,
    videoEnhancementStatus: VideoEnhancementStatus,
    onOpenServiceStatus: () -> Unit,
    onSkipForward: (Int) -> Unit,
) {
    FullscreenBehavior(
        isFullscreen = fullscreen,
        screenLocked = state.screenLocked,
        pictureInPictureActive = pictureInPictureActive,
        onFullscreenChange = onFullscreenChange,
    )
    BackHandler(enabled = fullscreen) { handleFullscreenBack(fullscreen, { onFullscreenChange(false) }, {}) }
    val presentation = if (fullscreen) PlayPresentation.Fullscreen else PlayPresentation.Inline
    // Speed and episode choices go through the room's guard, as the chrome's seeks do.
    val guard = LocalPlaybackGuard.current
    PlayPanels(
        state = state,
        fullscreen = fullscreen,
        presentation = presentation,
        videoQualities = emptyList(),
        selectedVideoQuality = null,
        onClosePanel = viewModel::closePanel,
        onPlaybackRouteSelected = viewModel::selectPlaybackRoute,
        onEpisodeSelected = { guard.selectEpisode(viewModel, it) },
        onSetSpeed = { guard.requestSpeed(it, viewModel::setSpeed) },
        onSetSkipSeconds = onSkipForward,
        onSelectVideoQuality = {},
        videoEnhancementStatus = videoEnhancementStatus,
        onSelectVideoEnhancement = viewModel::setVideoEnhancementMode,
        onToggleDanmaku = viewModel::toggleDanmaku,
        onSetDanmakuOpacity = viewModel::setDanmakuOpacity,
        onToggleExternalDanmaku = viewModel::toggleExternalDanmaku,
        onRefreshExternalDanmaku = viewModel::refreshExternalDanmaku,
        onToggleDanmakuModeVisibility = viewModel::toggleDanmakuModeVisibility,
        onSetDanmakuDensity = viewModel::setDanmakuDensity,
        onSetDanmakuTextSize = viewModel::setDanmakuTextSize,
        onSetDanmakuDisplayArea = viewModel::setDanmakuDisplayArea,
        onToggleDanmakuOption = viewModel::toggleDanmakuHitSelect,
        onSetLongPressSpeed = viewModel::setLongPressSpeed,
        onSetVideoAspect = viewModel::setVideoAspect,
        onTogglePlaybackOption = viewModel::toggleAutoPictureInPicture,
        onToggleAutoNext = viewModel::toggleAutoNext,
        onToggleSkipHeadTail = viewModel::toggleSkipHeadTail,
        onDanmakuColorSelected = viewModel::setDanmakuColor,
        onDanmakuModeSelected = viewModel::setDanmakuMode,
        onDanmakuDraftChanged = viewModel::updateDanmakuDraft,
        // A danmaku is sent at the position the player shows now.
        onSendDanmaku = { viewModel.sendDanmaku(positionMs()) },
        onOpenExam = {
            val part = if (state.danmakuComposer.block == DanmakuGateState.ComprehensiveRequired) {
                ProfileExamPart.Comprehensive
            } else {
                ProfileExamPart.Etiquette
            }
            onOpenExam(part, null)
        },
        onOpenReport = viewModel::openBrasaNex,
    )
    val clipboard = LocalClipboardManager.current
    DanmakuActionPanels(
        state = state.danmakuActionSheet,
        presentation = presentation,
        danmakuStyle = null,
        onDismiss = viewModel::dismissDanmakuActionSheet,
        onCopy = { clipboard.setText(AnnotatedString(it.text)) },
        onReport = viewModel::openDanmakuReportReasons,
        onReasonSelected = viewModel::reportDanmaku,
        onBlock = viewModel::blockDanmakuFromActionSheet,
    )
    // The episode problem report the settings panel opens; a player/app problem goes on to product feedback.
    BrasaNexSheet(
        state = state,
        presentation = presentation,
        panelHaze = null,
        onDismiss = viewModel::dismissBrasaNex,
        onReasonSelected = viewModel::selectBrasaNexReason,
        onDescriptionChanged = viewModel::updateBrasaNexDescription,
        onSubmit = viewModel::submitBrasaNex,
        onOpenKnownIssue = onOpenServiceStatus,
        onOtherIssue = viewModel::reportDifferentBrasaNexIssue,
        onProgressAction = viewModel::followUpLatestBrasaNex,
        onReroute = { onSubmitProductFeedback(viewModel.finishBrasaNex()) },
        onRerouteConfirm = viewModel::confirmBrasaNexReroute,
        onRerouteBack = viewModel::dismissBrasaNexReroute,
    )
}

/**
 * An episode chosen on the page: outside a room it plays; in a room a member is refused (the guard's text) and the
 * host's choice goes to the room ([PlaybackGuard.requestEpisodeChange]) and plays on the host's page too.
 */
internal fun PlaybackGuard.selectEpisode(viewModel: PlayViewModel, episode: AnimeEpisode) {
    requestEpisodeChange(episode.episodeId) { viewModel.selectEpisode(episode) }
    if (hasRoom && allowsLocalControl()) viewModel.selectEpisode(episode)
}

/**
 * The player's gestures over the video (tap shows or hides the chrome, double tap seeks on the sides and
 * pauses or plays in the middle, long press on the sides plays at the long-press speed, drags seek or set
 * brightness and volume in fullscreen) and their HUD.
 */
@Composable
internal fun PlayGestureHost(
    state: PlayUiState,
    viewModel: PlayViewModel,
    session: PlaySession?,
    fullscreen: Boolean,
    playing: MutableState<Boolean>,
    positionMs: Long,
    durationMs: Long,
    onPausedAt: (Long) -> Unit,
    danmakuTouch: DanmakuSyncController?,
) {
    session ?: return
    val doubleTapSeek by viewModel.playerPreferences.playerDoubleTapSideSeekFlow.collectAsState(initial = true)
    val hud = remember { mutableStateOf<PlayerControlState>(PlayerControlState.NoneState.instance) }
    PlayerGestureLayer(
        verticalGesturesEnabled = fullscreen,
        screenLocked = state.screenLocked,
        isPlaying = playing.value,
        positionMs = positionMs,
        durationMs = durationMs,
        controls = session,
        doubleTapSeekEnabled = doubleTapSeek,
        onSingleTap = viewModel::toggleChrome,
        onInteraction = {},
        onPausedAt = onPausedAt,
        onLongPressBoostChange = { boost -> session.setRate(if (boost) state.longPressSpeed.speed else state.speed) },
        boostSpeed = state.longPressSpeed.speed,
        controlsVisible = state.chromeVisible,
        hudState = hud,
        // A long press on a danmaku holds it and opens its action sheet (copy, report, block).
        longPressSeekTarget = danmakuTouch?.let { touch -> touch::findTimestamp },
        onLongPressSeekStart = { id ->
            danmakuTouch?.setPosition(id)
            state.danmaku.display.rowsAroundTime(positionMs)[id]?.let { viewModel.onDanmakuHit(it, playing.value) }
        },
        onLongPressSeekEnd = { danmakuTouch?.release() },
    )
    PlayerGestureHudLayer(hud.value, Modifier.fillMaxSize())
}

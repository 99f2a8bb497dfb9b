package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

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
) {
    FullscreenBehavior(
        isFullscreen = fullscreen,
        screenLocked = state.screenLocked,
        pictureInPictureActive = pictureInPictureActive,
        onFullscreenChange = onFullscreenChange,
    )
    BackHandler(enabled = fullscreen) { handleFullscreenBack(fullscreen, { onFullscreenChange(false) }, {}) }
    val presentation = if (fullscreen) PlayPresentation.Fullscreen else PlayPresentation.Inline
    PlayPanels(
        state = state,
        fullscreen = fullscreen,
        presentation = presentation,
        videoQualities = emptyList(),
        selectedVideoQuality = null,
        onClosePanel = viewModel::closePanel,
        onPlaybackRouteSelected = viewModel::selectPlaybackRoute,
        onEpisodeSelected = viewModel::selectEpisode,
        onSetSpeed = viewModel::setSpeed,
        onSelectVideoQuality = {},
        onSelectVideoEnhancement = viewModel::setVideoEnhancementMode,
        onToggleDanmaku = viewModel::toggleDanmaku,
        onSetDanmakuOpacity = viewModel::setDanmakuOpacity,
        onToggleExternalDanmaku = viewModel::toggleExternalDanmaku,
        onRefreshExternalDanmaku = viewModel::refreshExternalDanmaku,
        onToggleDanmakuModeVisibility = viewModel::toggleDanmakuModeVisibility,
        onSetDanmakuDensity = viewModel::setDanmakuDensity,
        onSetDanmakuTextSize = viewModel::setDanmakuTextSize,
        onSetDanmakuDisplayArea = viewModel::setDanmakuDisplayArea,
        onSetLongPressSpeed = viewModel::setLongPressSpeed,
        onSetVideoAspect = viewModel::setVideoAspect,
        onTogglePlaybackOption = viewModel::toggleAutoPictureInPicture,
        onToggleAutoNext = viewModel::toggleAutoNext,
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
}

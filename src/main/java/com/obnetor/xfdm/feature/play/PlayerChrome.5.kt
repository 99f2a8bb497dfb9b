package com.obnetor.xfdm.feature.play

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import theme.MotionTokens

/**
 * Player controls overlay. It holds no playback state itself; every change goes out through the
 * callbacks.
 */
@Composable
internal fun BoxScope.PlayerChrome(
    visible: Boolean,
    title: String,
    epLabel: String,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    isPlaying: Boolean,
    speed: Float,
    variableSpeedLock: Boolean,
    videoEnhancementStatus: VideoEnhancementStatus,
    danmakuEnabled: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    streamChip: StreamChip,
    isFullscreen: Boolean,
    isLandscape: Boolean = false,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSpeed: () -> Unit,
    onOpenVideoEnhancement: () -> Unit,
    onOpenEpisodes: () -> Unit,
    onOpenDanmakuComposer: () -> Unit,
    onToggleDanmaku: () -> Unit,
    onOpenStreamChip: () -> Unit,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    locked: Boolean = false,
    onLockedChange: (Boolean) -> Unit = {},
    onUserInteraction: () -> Unit = {},
    castAvailable: Boolean = false,
    onOpenCast: () -> Unit = {},
    castingActive: Boolean = false,
    seekEnabled: Boolean = true,
    showTopBar: Boolean = true,
    showDebugButton: Boolean = false,
    onOpenDebug: () -> Unit = {},
    extraActions: (@Composable () -> Unit)? = null,
) {
    // The extra actions slot is only offered in fullscreen or landscape.
    val showExtras = isFullscreen || isLandscape
    // Outside fullscreen or landscape, a supplied extraActions is dropped to null, even though
    // showExtras is also passed on.
    val extras = if (showExtras) extraActions else null

    // matchParentSize is only available on BoxScope, which is why this function extends BoxScope.
    // The fade-in takes 220 ms and the fade-out 150 ms, so hiding is quicker than showing.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(durationMillis = 220, easing = MotionTokens.EnterEasing)),
        exit = fadeOut(tween(durationMillis = 150, easing = MotionTokens.ExitEasing)),
    ) {
        // Arguments are passed by position, so their order must match the parameters of
        // layoutChromeOverlay exactly. Many of them share the type () -> Unit, so swapping two
        // would still compile and wire the wrong action. The qualified receiver is the outer
        // BoxScope, while the trailing `this` is the AnimatedVisibilityScope.
        this@PlayerChrome.layoutChromeOverlay(
            onBack,
            onOpenSettings,
            onOpenCast,
            onOpenDebug,
            title,
            epLabel,
            showExtras,
            castAvailable,
            castingActive,
            showDebugButton,
            extras,
            showTopBar,
            positionMs,
            durationMs,
            bufferedMs,
            speed,
            variableSpeedLock,
            videoEnhancementStatus,
            danmakuEnabled,
            streamChip,
            isLandscape,
            onOpenSpeed,
            onOpenVideoEnhancement,
            onOpenEpisodes,
            onOpenDanmakuComposer,
            onToggleDanmaku,
            onOpenStreamChip,
            onToggleFullscreen,
            onUserInteraction,
            onSeekTo,
            locked,
            onLockedChange,
            seekEnabled,
            isPlaying,
            hasPrevious,
            hasNext,
            onPlayPrevious,
            onTogglePlay,
            onPlayNext,
            this,
        )
    }
}

// Marks the node as a button described by the given label.
internal fun SemanticsPropertyReceiver.applyButtonSemantics(
    label: String,
) {
    contentDescription = label
    role = Role.Button
}

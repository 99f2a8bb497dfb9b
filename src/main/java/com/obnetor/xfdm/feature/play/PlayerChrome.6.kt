package com.obnetor.xfdm.feature.play

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import theme.o
import theme.p

fun doNothing() {
}

fun getChromeState(state: MutableState<ChromeState>): ChromeState = state.value

fun setChromeState(
    state: MutableState<ChromeState>,
    value: ChromeState,
) {
    // Writing a new value notifies readers of this state in composition.
    state.value = value
}

fun notifyAndSeek(
    onNotify: () -> Unit,
    onSeek: (Long) -> Unit,
    positionMs: Long,
) {
    // The notify callback must run before the seek, so that the interaction is recorded ahead of
    // the position change.
    onNotify()
    onSeek(positionMs)
}

fun invokeThenSeek(
    onInvoke: () -> Unit,
    onSeek: (Long) -> Unit,
    positionMs: Long,
) {
    // Same order as notifyAndSeek: the first callback, then the seek with the unchanged position.
    onInvoke()
    onSeek(positionMs)
}

fun setWidthValue(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

fun getWidthValue(state: MutableIntState): Int = state.intValue

fun updateWidth(
    state: MutableIntState,
    coordinates: LayoutCoordinates,
) {
    // Stores the measured width in pixels, which computeOffset scales by progress. For example,
    // width 400 and progress 0.25 give 100 px, minus half the thumb size in pixels.
    setWidthValue(state, coordinates.size.width)
}

// Centers an element of the given width on the point at `progress` along the measured width.
fun computeOffset(
    progress: Float,
    thumbSize: Dp,
    width: MutableIntState,
    density: Density,
): IntOffset =
    IntOffset(
        x = o8.c.d(progress * getWidthValue(width)) - with(density) { thumbSize.roundToPx() } / 2,
        y = 0,
    )

/**
 * Reads the State at call time, so the caller gets the callback from the latest recomposition.
 */
fun getLatestCallback(state: State<Function1<*, *>>): Function1<*, *> = state.value

@Composable
fun wrapChromeOverlay(
    scope: BoxScope,
    isFullscreen: Boolean,
    title: String,
    subtitle: String,
    currentPositionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    showControls: Boolean,
    playbackSpeed: Float,
    isEnhancementEnabled: Boolean,
    enhancementStatus: VideoEnhancementStatus,
    isEnhancementAvailable: Boolean,
    showSpeedTarget: Boolean,
    showCenterControls: Boolean,
    selection: ChromeSelection,
    showSelection: Boolean,
    showTopActions: Boolean,
    onTopBack: () -> Unit,
    onTopShare: () -> Unit,
    onTopMore: () -> Unit,
    onTopSettings: () -> Unit,
    onSpeed: () -> Unit,
    onCaptions: () -> Unit,
    onEnhancement: () -> Unit,
    onEpisodes: () -> Unit,
    onLock: () -> Unit,
    onRotate: () -> Unit,
    onFullscreen: () -> Unit,
    onInteraction: () -> Unit,
    onSeek: (Long) -> Unit,
    isDragging: Boolean,
    onDraggingChange: (Boolean) -> Unit,
    onPlayPause: () -> Unit,
    isPlaying: Boolean,
    onPrevious: () -> Unit,
    hasPrevious: Boolean,
    hasNext: Boolean,
    showTopMore: Boolean,
    showTopSettings: Boolean,
    onNext: () -> Unit,
    trailingContent: @Composable () -> Unit,
) {
    // Forwards every argument unchanged and in the same order. A change to layoutPlayerChrome's
    // parameter list must be mirrored here.
    layoutPlayerChrome(
        scope,
        isFullscreen,
        title,
        subtitle,
        currentPositionMs,
        durationMs,
        bufferedPositionMs,
        showControls,
        playbackSpeed,
        isEnhancementEnabled,
        enhancementStatus,
        isEnhancementAvailable,
        showSpeedTarget,
        showCenterControls,
        selection,
        showSelection,
        showTopActions,
        onTopBack,
        onTopShare,
        onTopMore,
        onTopSettings,
        onSpeed,
        onCaptions,
        onEnhancement,
        onEpisodes,
        onLock,
        onRotate,
        onFullscreen,
        onInteraction,
        onSeek,
        isDragging,
        onDraggingChange,
        onPlayPause,
        isPlaying,
        onPrevious,
        hasPrevious,
        hasNext,
        showTopMore,
        showTopSettings,
        onNext,
        trailingContent,
    )
}

@Composable
fun AnimatedVisibilityScope.layoutChromeOverlay(
    scope: BoxScope,
    onTopBack: () -> Unit,
    onTopShare: () -> Unit,
    onTopMore: () -> Unit,
    onTopSettings: () -> Unit,
    topTitle: String,
    topSubtitle: String,
    isFullscreen: Boolean,
    showTopActions: Boolean,
    showTopMore: Boolean,
    showTopSettings: Boolean,
    trailingContent: @Composable () -> Unit,
    showCenterControls: Boolean,
    currentPositionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    playbackSpeed: Float,
    isEnhancementEnabled: Boolean,
    enhancementStatus: VideoEnhancementStatus,
    isEnhancementAvailable: Boolean,
    selection: ChromeSelection,
    showSelection: Boolean,
    onSpeed: () -> Unit,
    onCaptions: () -> Unit,
    onEnhancement: () -> Unit,
    onEpisodes: () -> Unit,
    onLock: () -> Unit,
    onRotate: () -> Unit,
    onFullscreen: () -> Unit,
    onInteraction: () -> Unit,
    onSeek: (Long) -> Unit,
    isDragging: Boolean,
    onDraggingChange: (Boolean) -> Unit,
    showSpeedTarget: Boolean,
    isPlaying: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // matchParentSize makes the overlay span the player box without taking part in measuring it.
    // The chrome never changes the player's size.
    Box(modifier = with(scope) { Modifier.matchParentSize() }) {
        // Every chrome action reports the interaction before running its own callback.
        val onTopBackClick = combineCallbacks(onInteraction, onTopBack)
        val onTopShareClick = combineCallbacks(onInteraction, onTopShare)
        val onTopMoreClick = combineCallbacks(onInteraction, onTopMore)
        val onTopSettingsClick = combineCallbacks(onInteraction, onTopSettings)
        // The top gradient runs from 60% opaque at the top edge to transparent. The bottom bars
        // reverse it, reaching 66% at the bottom edge.
        PlayerTopChrome(
            topTitle,
            topSubtitle,
            isFullscreen,
            onTopBackClick,
            onTopShareClick,
            Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            p.a().k().copy(alpha = 0.6f),
                            Color.Transparent,
                        ),
                    ),
                ),
            {
                // This composes nothing in fullscreen. There, speed is reached through the bottom
                // bar's own speed action.
                maybeShowProgress(isFullscreen, showSpeedTarget, playbackSpeed, onSpeed, onInteraction)
            },
            showTopActions,
            showTopMore,
            onTopMoreClick,
            showTopSettings,
            onTopSettingsClick,
            trailingContent,
        )

        // Fullscreen shows the full bottom bar with speed, captions, enhancement, episodes, lock
        // and rotate. The inline branch keeps only the seek bar and the fullscreen toggle.
        if (isFullscreen) {
            // Both branches fade the centre controls in 150 ms. Enter and exit use different
            // easings, and the controls are present only while showCenterControls is true.
            AnimatedVisibility(
                visible = showCenterControls,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(animationSpec = tween(durationMillis = 150, easing = o.a())),
                exit = fadeOut(animationSpec = tween(durationMillis = 150, easing = o.d())),
            ) {
                buildAnimatedControls(
                    isPlaying,
                    hasPrevious,
                    hasNext,
                    onPlayPause,
                    onPrevious,
                    onNext,
                    onInteraction,
                )
            }

            val onSpeedClick = combineCallbacks(onInteraction, onSpeed)
            val onCaptionsClick = combineCallbacks(onInteraction, onCaptions)
            val onEnhancementClick = combineCallbacks(onInteraction, onEnhancement)
            val onEpisodesClick = combineCallbacks(onInteraction, onEpisodes)
            val onLockClick = combineCallbacks(onInteraction, onLock)
            val onRotateClick = combineCallbacks(onInteraction, onRotate)
            val onFullscreenClick = combineCallbacks(onInteraction, onFullscreen)
            // Keyed on both callbacks, so the seek lambda is rebuilt whenever either one changes.
            // A stale onSeek is never captured across recompositions.
            val onSeekClick =
                remember(onInteraction, onSeek) {
                    { positionMs: Long -> notifyAndSeek(onInteraction, onSeek, positionMs) }
                }
            fullscreenBottomBar(
                currentPositionMs,
                durationMs,
                bufferedPositionMs,
                playbackSpeed,
                isEnhancementEnabled,
                enhancementStatus,
                isEnhancementAvailable,
                selection,
                showSelection,
                onSpeedClick,
                onCaptionsClick,
                onEnhancementClick,
                onEpisodesClick,
                onLockClick,
                onRotateClick,
                onFullscreenClick,
                onSeekClick,
                isDragging,
                onDraggingChange,
                trailingContent,
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                p.a().k().copy(alpha = 0.66f),
                            ),
                        ),
                    ),
            )
        } else {
            AnimatedVisibility(
                visible = showCenterControls,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(animationSpec = tween(durationMillis = 150, easing = o.a())),
                exit = fadeOut(animationSpec = tween(durationMillis = 150, easing = o.d())),
            ) {
                buildAnimatedPanel(
                    isPlaying,
                    hasPrevious,
                    hasNext,
                    onPlayPause,
                    onPrevious,
                    onNext,
                    onInteraction,
                )
            }

            val onFullscreenClick = combineCallbacks(onInteraction, onFullscreen)
            // Same keying as the fullscreen branch. The interaction report always runs before the
            // seek.
            val onSeekClick =
                remember(onInteraction, onSeek) {
                    { positionMs: Long -> invokeThenSeek(onInteraction, onSeek, positionMs) }
                }
            inlineBottomBar(
                currentPositionMs,
                durationMs,
                bufferedPositionMs,
                onFullscreenClick,
                onSeekClick,
                isDragging,
                onDraggingChange,
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                p.a().k().copy(alpha = 0.66f),
                            ),
                        ),
                    ),
            )
        }
    }
}

@Composable
fun AnimatedVisibilityScope.buildAnimatedControls(
    showTopChrome: Boolean,
    showBottomChrome: Boolean,
    showPlaybackControls: Boolean,
    onTopBack: () -> Unit,
    onTopShare: () -> Unit,
    onTopMore: () -> Unit,
    onLock: () -> Unit,
) {
    // At the call site the last parameter receives onInteraction. The three other callbacks
    // (play/pause, previous and next there) are each combined behind it in the first slot.
    FullscreenCenterTransport(
        showTopChrome,
        showBottomChrome,
        showPlaybackControls,
        combineCallbacks(onLock, onTopBack),
        combineCallbacks(onLock, onTopShare),
        combineCallbacks(onLock, onTopMore),
    )
}

@Composable
fun AnimatedVisibilityScope.buildAnimatedPanel(
    showAdvancedOptions: Boolean,
    showSettings: Boolean,
    showLock: Boolean,
    onTopBack: () -> Unit,
    onTopShare: () -> Unit,
    onTopSettings: () -> Unit,
    onTopMore: () -> Unit,
) {
    // As in buildAnimatedControls, the last parameter carries onInteraction at the call site. It
    // is placed first in each of the three combined callbacks.
    inlineCenterTransport(
        showAdvancedOptions,
        showSettings,
        showLock,
        combineCallbacks(onTopMore, onTopBack),
        combineCallbacks(onTopMore, onTopShare),
        combineCallbacks(onTopMore, onTopSettings),
    )
}

@Composable
fun maybeShowProgress(
    showProgress: Boolean,
    isPlaying: Boolean,
    playbackSpeed: Float,
    onSpeed: () -> Unit,
    onLock: () -> Unit,
) {
    // With the call in the top chrome, the first flag is isFullscreen and the second is
    // showSpeedTarget. The speed target therefore appears only inline, and only while
    // showSpeedTarget is true.
    if (showProgress || !isPlaying) {
        return
    }

    // The fifth argument is onInteraction at the call site. It takes the same first slot as every
    // other chrome action.
    ChromeSpeedTarget(
        playbackSpeed,
        combineCallbacks(onLock, onSpeed),
    )
}

@Composable
fun recomposeH0(
    currentPositionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    isSettingsVisible: Boolean,
    isMoreVisible: Boolean,
    onSeek: (Long) -> Unit,
    onSeeking: (Long) -> Unit,
    onSeekPreview: (Long) -> Unit,
    modifier: Modifier,
) {
    // Forwards all arguments unchanged, modifier included.
    ChromeProgressBar(
        currentPositionMs,
        durationMs,
        bufferedPositionMs,
        isSettingsVisible,
        isMoreVisible,
        onSeek,
        onSeeking,
        onSeekPreview,
        modifier,
    )
}

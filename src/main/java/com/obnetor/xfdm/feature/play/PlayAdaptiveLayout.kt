/*
 * Picks how the play screen shows video and info, as Fullscreen, Split or Inline, from the device
 * type, the orientation and two fullscreen flags. It then lays out a video slot and an info slot
 * to match that choice through a custom measure policy. PlayOverlayEnterShell applies the same
 * choice with both fullscreen flags off to draw a placeholder shell while the screen opens.
 * PlayRotatedFullscreenHost turns its content a quarter turn when it is hosted in fullscreen,
 * animating the swap of width and height.
 */
package com.obnetor.xfdm.feature.play

import adaptive.AdaptiveInfo
import adaptive.LocalAdaptiveInfo
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import theme.AppTheme

/**
 * Pulls the tablet and landscape flags out of the adaptive info and hands them to
 * choosePlayPresentation, so the rule itself works on plain booleans.
 */
internal fun resolvePlayPresentation(
    adaptiveInfo: AdaptiveInfo,
    isFullscreen: Boolean,
    forcedImmersive: Boolean
): PlayPresentation {
    return choosePlayPresentation(
        isTabletDevice = adaptiveInfo.isTabletDevice,
        isLandscape = adaptiveInfo.isLandscape,
        isFullscreen = isFullscreen,
        forcedImmersive = forcedImmersive
    )
}

internal fun choosePlayPresentation(
    isTabletDevice: Boolean,
    isLandscape: Boolean,
    isFullscreen: Boolean,
    forcedImmersive: Boolean
): PlayPresentation {
    // Branch order matters. A phone in portrait with isFullscreen set gets Fullscreen. A tablet in
    // portrait with isFullscreen set fails this line and the next, so it gets Inline. A tablet in
    // landscape that is not fullscreen gets Split, and a phone in landscape that is not fullscreen
    // gets Inline.
    return when {
        forcedImmersive -> PlayPresentation.Fullscreen
        isFullscreen && (!isTabletDevice || isLandscape) -> PlayPresentation.Fullscreen
        isTabletDevice && isLandscape -> PlayPresentation.Split
        else -> PlayPresentation.Inline
    }
}

/**
 * True only when the split layout is in use and neither fullscreen flag is set. For example, split
 * true with isFullscreen true gives false.
 */
internal fun shouldUseSplitFeedbackDialog(
    useSplitPlayLayout: Boolean,
    isFullscreen: Boolean,
    forcedImmersive: Boolean
): Boolean = useSplitPlayLayout && !isFullscreen && !forcedImmersive

/**
 * && binds tighter than ||, so forced alone returns true; otherwise all three required flags must
 * be true.
 */
internal fun isForcedOrAllMet(
    forced: Boolean,
    requiredA: Boolean,
    requiredB: Boolean,
    requiredC: Boolean
): Boolean = forced || requiredB && requiredA && requiredC

/**
 * The info pane is composed for Split and Inline and dropped for Fullscreen.
 */
private val PlayPresentation.usesInfoPane: Boolean
    get() = this != PlayPresentation.Fullscreen

private val PlayPresentation.usesSplitPane: Boolean
    get() = this == PlayPresentation.Split

@Composable
internal fun PlayOverlayEnterShell() {
    val adaptiveInfo = LocalAdaptiveInfo.current
    // Both fullscreen flags are false here, so only Split (a tablet in landscape) or Inline can
    // come out.
    val presentation = resolvePlayPresentation(
        adaptiveInfo = adaptiveInfo,
        isFullscreen = false,
        forcedImmersive = false
    )
    // In Inline mode the top safe-drawing inset becomes padding, so the 16:9 box starts below the
    // status bar; in Split mode the padding is 0.
    val inlineStatusBarInset = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
    val videoBackground = AppTheme.colors.playerBackground
    val useSplitPlayLayout = presentation.usesSplitPane
    val stagedContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (useSplitPlayLayout) Modifier.fillMaxSize() else Modifier)
                .background(videoBackground)
                .padding(top = if (useSplitPlayLayout) 0.dp else inlineStatusBarInset)
        ) {
            // In Split mode the box fills its pane; otherwise its height follows the 16:9 ratio,
            // so a width of 360dp gives a height of 202.5dp.
            Box(
                modifier = Modifier
                    .testTag("play-enter-shell-video")
                    .fillMaxWidth()
                    .then(if (useSplitPlayLayout) Modifier.fillMaxSize() else Modifier.aspectRatio(16f / 9f))
            )
        }
    }

    // Tablets go through the scaffold even in portrait (Inline), which puts the video above the
    // placeholder info. Phones get a column that holds the video shell alone.
    if (adaptiveInfo.isTabletDevice) {
        PlayPageScaffold(
            presentation = presentation,
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .testTag("play-enter-shell"),
            video = { stagedContent() },
            info = { FeedbackLabels.PlayPlaceholder() }
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .testTag("play-enter-shell"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            stagedContent()
        }
    }
}

/**
 * Assumes video() emits exactly one layout node, because the measure policy reads the video as
 * measurables[0] and the info wrapper as measurables[1].
 */
@Composable
private fun PlayPageScaffold(
    presentation: PlayPresentation,
    modifier: Modifier = Modifier,
    video: @Composable () -> Unit,
    info: @Composable () -> Unit
) {
    // Keyed on presentation, because the policy object captures it; a mode change builds a new
    // policy.
    val measurePolicy = remember(presentation) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                val video = measurables[0]
                val info = measurables[1]
                return when (presentation) {
                    // For a maxWidth of 1000px, the video is fixed at 600px and the info pane at
                    // 400px, both at full height, and the info pane is placed at x=600.
                    PlayPresentation.Split -> {
                        // The video takes 60% of the width, the info pane the rest.
                        val videoWidth = (
                            constraints.maxWidth * 0.6f
                        ).toInt().coerceIn(0, constraints.maxWidth)
                        val videoPlaceable = video.measure(
                            constraints.copy(
                                minWidth = videoWidth,
                                maxWidth = videoWidth,
                                minHeight = constraints.maxHeight,
                                maxHeight = constraints.maxHeight
                            )
                        )
                        val infoWidth = (constraints.maxWidth - videoWidth).coerceAtLeast(0)
                        val infoPlaceable = info.measure(
                            constraints.copy(
                                minWidth = infoWidth,
                                maxWidth = infoWidth,
                                minHeight = constraints.maxHeight,
                                maxHeight = constraints.maxHeight
                            )
                        )
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            videoPlaceable.placeRelative(0, 0)
                            infoPlaceable.placeRelative(videoWidth, 0)
                        }
                    }
                    // The info wrapper is measured at 0x0 and never placed, so only the video,
                    // sized by the incoming constraints, is shown.
                    PlayPresentation.Fullscreen -> {
                        val videoPlaceable = video.measure(constraints)
                        info.measure(
                            constraints.copy(
                                minWidth = 0,
                                maxWidth = 0,
                                minHeight = 0,
                                maxHeight = 0
                            )
                        )
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            videoPlaceable.placeRelative(0, 0)
                        }
                    }
                    PlayPresentation.Inline -> {
                        // The video takes exactly the full width; its height comes from its own
                        // content, with a minimum of 0.
                        val videoPlaceable = video.measure(
                            constraints.copy(
                                minWidth = constraints.maxWidth,
                                maxWidth = constraints.maxWidth,
                                minHeight = 0
                            )
                        )
                        // The info pane gets whatever height the video leaves. With a maxHeight of
                        // 800 and a video 203 tall, the info pane is 597 tall and placed at y=203.
                        // A video taller than the maximum leaves a height of 0.
                        val infoHeight = (constraints.maxHeight - videoPlaceable.height).coerceAtLeast(0)
                        val infoPlaceable = info.measure(
                            constraints.copy(
                                minWidth = constraints.maxWidth,
                                maxWidth = constraints.maxWidth,
                                minHeight = infoHeight,
                                maxHeight = infoHeight
                            )
                        )
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            videoPlaceable.placeRelative(0, 0)
                            infoPlaceable.placeRelative(0, videoPlaceable.height)
                        }
                    }
                }
            }
        }
    }

    Layout(
        modifier = modifier,
        content = {
            video()
            Box(contentAlignment = Alignment.TopStart) {
                if (presentation.usesInfoPane) {
                    Box(
                        modifier = Modifier.testTag("play-info-pane"),
                        contentAlignment = Alignment.TopStart
                    ) {
                        info()
                    }
                }
            }
        },
        measurePolicy = measurePolicy
    )
}

@Composable
internal fun PlayRotatedFullscreenHost(
    hostedInFullscreen: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // When hostedInFullscreen is set, the width and height are swapped and the angle goes to 90°,
    // all animated over 300ms. In a 400x800dp area the box becomes 800x400 and, once rotated,
    // covers the 400x800 area.
    BoxWithConstraints(modifier = modifier) {
        val useVerticalLayout = hostedInFullscreen
        val targetWidth = if (useVerticalLayout) maxHeight else maxWidth
        val targetHeight = if (useVerticalLayout) maxWidth else maxHeight
        val animatedWidth = animateDpAsState(
            targetValue = targetWidth,
            animationSpec = tween(durationMillis = 300),
            label = "rotate-width"
        )
        val animatedHeight = animateDpAsState(
            targetValue = targetHeight,
            animationSpec = tween(durationMillis = 300),
            label = "rotate-height"
        )
        val animatedRotation = animateFloatAsState(
            targetValue = if (useVerticalLayout) 90f else 0f,
            animationSpec = tween(durationMillis = 300),
            label = "rotate-angle"
        )
        // requiredSize ignores the parent's constraints, so the box can be wider than its parent
        // (800dp in a 400dp parent). Centered alignment keeps it on the parent's center, which is
        // where the rotation happens.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .requiredSize(animatedWidth.value, animatedHeight.value)
                .graphicsLayer {
                    rotationZ = animatedRotation.value
                    transformOrigin = TransformOrigin.Center
                    // The layer does not clip its content to its bounds during the rotation.
                    clip = false
                },
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

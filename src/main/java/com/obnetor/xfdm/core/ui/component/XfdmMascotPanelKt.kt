/*
 * Shows a bottom-anchored modal panel over a dimmed scrim. A mascot image overlaps the panel's top
 * edge, above a title, optional secondary text, an optional scrollable body and one confirm
 * button. XfdmMascotPanel derives every size from panelHeight, the screen height and the mascot
 * painter's intrinsic size. It then hands the painter, panelHeight and the derived aspect ratio to
 * XfdmMascotPanelMascot, which draws a glow and a ground shadow behind the image. One
 * MutableTransitionState drives both the scrim fade and the panel slide, so the two enter
 * together.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import theme.AppColors
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Default panelHeight, which is also the mascot's drawn height and the base for the panel's top
 * offset.
 */
internal val PanelMinHeight = 180.dp
/**
 * Upper bound on the width of the panel and its mascot; on wider screens they stay this wide and
 * centered at the bottom.
 */
internal val PanelMaxWidth = 480.dp

/**
 * Animates in on first composition and never sets its own state back to hidden, so it stays on
 * screen until the caller stops composing it. Back press and scrim tap only call onDismissRequest,
 * and only when dismissible is true.
 */
@Composable
fun XfdmMascotPanel(
    @DrawableRes mascotRes: Int,
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryText: String? = null,
    panelHeight: Dp = PanelMinHeight,
    heightFraction: Float = 0.7f,
    maxHeightFraction: Float = 0.56f,
    dismissible: Boolean = true,
    bodyContent: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val isPreview = LocalInspectionMode.current
    // Keyed on isPreview: in inspection mode the state starts at true, so previews show the panel
    // at rest; otherwise it starts false and the target of true plays the enter animations once.
    val transitionState = remember(isPreview) {
        MutableTransitionState(isPreview).apply {
            targetState = true
        }
    }
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    // Top padding of the Surface, so the panel's top edge sits this far below the mascot's top;
    // with the defaults 180dp × 0.7 = 126dp, leaving 54dp of the 180dp mascot over the panel.
    val effectivePanelHeight = panelHeight * heightFraction
    // Panel height cap: the smaller of a share of the screen and the room left under the mascot
    // offset, floored at 0dp. On an 800dp screen with defaults, min(448, 674) = 448dp; on a 100dp
    // screen the second term is max(-26, 0) = 0dp.
    val maxPanelHeight = minOf(
        screenHeight * maxHeightFraction,
        maxOf(screenHeight - effectivePanelHeight, 0.dp),
    )
    // Separate sources for the scrim and the panel, remembered so they survive recomposition;
    // neither click target shows an indication.
    val scrimInteractionSource = remember { MutableInteractionSource() }
    val panelInteractionSource = remember { MutableInteractionSource() }
    val mascotPainter = painterResource(id = mascotRes)
    val intrinsicSize = mascotPainter.intrinsicSize
    // A painter without a usable intrinsic size (zero, or unspecified with NaN sides, where both
    // comparisons are false) falls back to 1.44 width per height.
    val mascotAspectRatio = if (intrinsicSize.width > 0f && intrinsicSize.height > 0f) {
        intrinsicSize.width / intrinsicSize.height
    } else {
        1.44f
    }
    // This is the mascot's drawn width (height × aspect ratio) scaled by 0.57, used as end padding
    // on the texts so they stop short of the mascot; with defaults 180 × 1.44 × 0.57 ≈ 147.7dp.
    val mascotVisibleHeight = panelHeight * mascotAspectRatio * 0.57f

    // Back presses are left to other handlers when the panel is not dismissible.
    if (dismissible) {
        BackHandler(onBack = onDismissRequest)
    }

    // Children draw in order, so the scrim lies beneath the panel.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedVisibility(
            visibleState = transitionState,
            enter = fadeIn(tween(350)),
            exit = fadeOut(tween(350)),
        ) {
            // Full-screen dimming layer; with dismissible false its click handler is disabled, so
            // tapping outside the panel does nothing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.mediaScrim.copy(alpha = 0.32f))
                    .testTag("xfdm-mascot-panel-scrim")
                    .debouncedClickable(
                        interactionSource = scrimInteractionSource,
                        indication = null,
                        enabled = dismissible,
                        onClick = onDismissRequest,
                    ),
            )
        }

        // Slide offsets of { it } use the content's full height, so the panel rises from just
        // below the screen edge and sinks back to it; only the enter slide uses the decelerate
        // easing.
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.BottomCenter),
            visibleState = transitionState,
            enter = fadeIn(tween(350)) + slideInVertically(
                animationSpec = tween(
                    durationMillis = 350,
                    easing = MotionTokens.decelerate,
                ),
                initialOffsetY = { it },
            ),
            exit = fadeOut(tween(350)) + slideOutVertically(
                animationSpec = tween(350),
                targetOffsetY = { it },
            ),
        ) {
            // Sized by the Surface plus its top padding; the mascot, aligned to the top end, is
            // taller than that padding, so its lower part overlaps the Surface. The Surface's
            // empty, indication-free click handler gives taps on the panel a target that runs no
            // action, apart from the scrim behind it.
            Box(
                modifier = Modifier
                    .widthIn(max = PanelMaxWidth)
                    .fillMaxWidth()
                    .graphicsLayer { clip = false },
                contentAlignment = Alignment.TopStart,
            ) {
                // The panel is pushed down so the mascot overlaps its top edge.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(top = effectivePanelHeight)
                        .fillMaxWidth()
                        .heightIn(max = maxPanelHeight)
                        .testTag("xfdm-mascot-panel")
                        .debouncedClickable(
                            interactionSource = panelInteractionSource,
                            indication = null,
                            onClick = {},
                        ),
                    shape = MaterialTheme.shapes.extraLarge.copy(
                        bottomEnd = ZeroCornerSize,
                        bottomStart = ZeroCornerSize,
                    ),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp,
                    shadowElevation = 8.dp,
                ) {
                    // The same height cap is repeated inside the Surface so the weighted body
                    // below measures against it. Navigation bar padding keeps the button above the
                    // system bar, since the panel touches the screen bottom.
                    Column(
                        modifier = Modifier
                            .heightIn(max = maxPanelHeight)
                            .navigationBarsPadding()
                            .padding(SpacingTokens.panelPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The end padding keeps the title clear of the mascot's overlapping lower
                        // part; the secondary text uses the same padding.
                        Text(
                            text = title,
                            modifier = Modifier.padding(end = mascotVisibleHeight),
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )

                        secondaryText?.let {
                            Text(
                                text = it,
                                modifier = Modifier.padding(top = SpacingTokens.textGap, end = mascotVisibleHeight),
                                color = colors.text2,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }

                        // Title, secondary text and button keep their natural size while the body
                        // takes what remains of maxPanelHeight and scrolls within it.
                        bodyContent?.let { content ->
                            val scrollState = rememberScrollState()
                            // weight with fill = false lets a short body shrink to its content
                            // instead of stretching to the leftover height.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f, fill = false)
                                    .padding(top = SpacingTokens.itemGap),
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .verticalScroll(scrollState),
                                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
                                    horizontalAlignment = Alignment.Start,
                                    content = content,
                                )

                                // Fade strips of itemGap height cover the body's edges only while
                                // content lies past that edge: the top one once scrolled down, the
                                // bottom one while more lies below. Each blends between the
                                // surface color and transparency.
                                if (scrollState.canScrollBackward) {
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .fillMaxWidth()
                                            .height(SpacingTokens.itemGap)
                                            .background(
                                                Brush.verticalGradient(
                                                    listOf(
                                                        MaterialTheme.colorScheme.surface,
                                                        Color.Transparent,
                                                    ),
                                                ),
                                            ),
                                    )
                                }

                                if (scrollState.canScrollForward) {
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.BottomStart)
                                            .fillMaxWidth()
                                            .height(SpacingTokens.itemGap)
                                            .background(
                                                Brush.verticalGradient(
                                                    listOf(
                                                        Color.Transparent,
                                                        MaterialTheme.colorScheme.surface,
                                                    ),
                                                ),
                                            ),
                                    )
                                }
                            }
                        }

                        // The confirm button does not call onDismissRequest; closing after confirm
                        // is left to onConfirm.
                        XfdmDialogButton(
                            text = confirmText,
                            onClick = onConfirm,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = SpacingTokens.panelPadding),
                            contentColor = colors.textOnBrand,
                            borderColor = Color.Transparent,
                            brush = Brush.linearGradient(colors.brandGradient),
                            verticalPadding = SpacingTokens.panelPadding,
                        )
                    }
                }

                // Placed after the Surface so it draws on top of it, at the box's top end.
                XfdmMascotPanelMascot(
                    painter = mascotPainter,
                    mascotHeight = panelHeight,
                    mascotAspectRatio = mascotAspectRatio,
                )
            }
        }
    }
}

/**
 * Draws the mascot at a fixed height with a width from the aspect ratio, over a Canvas layer sized
 * to match. It must be called inside a BoxScope because it aligns itself to the parent's top end.
 */
@Composable
fun BoxScope.XfdmMascotPanelMascot(
    painter: Painter,
    mascotHeight: Dp,
    mascotAspectRatio: Float,
) {
    val isDark = AppTheme.isDark
    // Backs an empty click handler with no indication, so taps on the mascot run no action.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .height(mascotHeight)
            .aspectRatio(mascotAspectRatio)
            .testTag("xfdm-mascot-panel-mascot")
            .debouncedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val centerX = size.width / 2f
            // Only the dark theme gets the glow: a radial fade from 22% to 6% alpha to clear,
            // centered horizontally at 42% of the height, with a radius of half the larger side.
            if (isDark) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            AppColors.glow.copy(alpha = 0.22f),
                            AppColors.glow.copy(alpha = 0.06f),
                            Color.Transparent,
                        ),
                        center = Offset(x = centerX, y = size.height * 0.42f),
                        radius = size.maxDimension * 0.5f,
                    ),
                    radius = size.maxDimension * 0.5f,
                    center = Offset(x = centerX, y = size.height * 0.42f),
                )
            }
            // Ground shadow: the oval spans 0.20–0.80 of the width and 0.66–0.90 of the height.
            // Its gradient, centered at the oval's middle (0.78) with radius 0.30 × width, fades
            // from black at 36% alpha in dark theme or 8% in light to transparent.
            drawOval(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = if (isDark) 0.36f else 0.08f),
                        Color.Transparent,
                    ),
                    center = Offset(x = centerX, y = size.height * 0.78f),
                    radius = size.width * 0.30f,
                ),
                topLeft = Offset(x = centerX - size.width * 0.30f, y = size.height * 0.66f),
                size = Size(width = size.width * 0.60f, height = size.height * 0.24f),
            )
        }
        // Drawn after the Canvas so the glow and shadow sit behind it; Fit keeps the whole image
        // inside the box.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/*
 * Draws an indeterminate spinner on a Canvas: a faint full circle under a gradient arc. One
 * infinite transition drives two independent animations, one for the arc's rotation and one for
 * its length. Colors come from the extended theme, and the test tag lets UI tests find the canvas.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import theme.AppTheme

/**
 * Loading indicator for the player: a brand-tinted arc rotating over a dim track ring.
 */
@Composable
fun VideoLoadingIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    strokeWidth: Dp = 3.5.dp,
) {
    val colors = AppTheme.extendedColors
    // Gradient end is the brand fill; falls back to the theme primary when the gradient is empty.
    val brand = colors.brandGradient.lastOrNull() ?: MaterialTheme.colorScheme.primary
    // With an empty gradient both ends resolve to the same color, so the arc fades from
    // transparent into a single color.
    val brandStart = colors.brandGradient.firstOrNull() ?: brand

    // The partial ring rotates continuously while its sweep angle oscillates.
    val transition = rememberInfiniteTransition(label = "videoLoading")
    // Despite its name, this is the rotation angle. It turns from 0 to 360 degrees every 850 ms
    // and restarts seamlessly, since 360 and 0 coincide.
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep",
    )
    // The arc grows from 240 to 300 degrees and back, 900 ms each way. This period differs from
    // the rotation's, so the two motions drift out of phase.
    val arcLength by transition.animateFloat(
        initialValue = 240f,
        targetValue = 300f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "arcLength",
    )

    Canvas(
        modifier = modifier
            .size(size)
            .testTag("player-loading-indicator"),
    ) {
        // The stroke is centered on the arc path, so the oval is inset by half the stroke. At 44
        // dp with a 3.5 dp stroke, the oval spans 40.5 dp and the outer edge meets the canvas
        // edge.
        val stroke = strokeWidth.toPx()
        val topLeft = Offset(stroke / 2f, stroke / 2f)
        val arcSize = Size(this.size.width - stroke, this.size.height - stroke)

        // Dim full track ring.
        drawArc(
            color = colors.onMedia.copy(alpha = 0.12f),
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = stroke),
        )

        // Rotating brand partial arc with a fading tail.
        rotate(degrees = sweep, pivot = center) {
            // Gradient stops are fractions of a full turn, so they are divided by 360. At
            // arcLength 300 the tail is transparent at 0, reaches 85% alpha at 0.5, and is full
            // brand at about 0.83, exactly where the arc ends.
            drawArc(
                brush = Brush.sweepGradient(
                    colorStops = *arrayOf(
                        0f to Color.Transparent,
                        0.6f * (arcLength / 360f) to brandStart.copy(alpha = 0.85f),
                        (arcLength / 360f) to brand,
                    ),
                ),
                startAngle = 0f,
                sweepAngle = arcLength,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

package app.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * The "liquid glass" of the navigation bars, drawn plainly: the glass is a translucent tint over whatever
 * lies beneath it (the content shows through), with a light top highlight; no blur or refraction shader is
 * drawn. A [LayerBackdrop] marks that glass is on: where it is null the bars draw their solid surface.
 */
class LayerBackdrop internal constructor()

/** A backdrop for the glass, or null when [enabled] is false (the Solid bar style). */
@Composable
fun rememberLiquidBackdrop(enabled: Boolean): LayerBackdrop? = remember(enabled) { if (enabled) LayerBackdrop() else null }

/** The same backdrop, under the name the app shell uses. */
@Composable
fun rememberGlassBackdrop(enabled: Boolean): LayerBackdrop? = rememberLiquidBackdrop(enabled)

/** Marks the content the glass lies over; the plain glass needs nothing from it. */
fun Modifier.glassBackdropSource(backdrop: LayerBackdrop?): Modifier = this

/** Marks a copy of the tab row that the thumb glass lies over; the plain glass needs nothing from it. */
fun Modifier.liquidContent(backdrop: LayerBackdrop?): Modifier = this

/** Bar tint: the surface, translucent enough to let the content show through. */
fun liquidBarColor(isDark: Boolean, surface: Color): Color = surface.copy(alpha = if (isDark) 0.72f else 0.78f)

/** Container tint of the floating bar. */
fun liquidGlassContainerColor(isDark: Boolean, surface: Color): Color = liquidBarColor(isDark, surface)

/** Thumb tint: a light film in the dark theme, a faint shade in the light one. */
fun liquidThumbColor(isDark: Boolean): Color =
    if (isDark) Color.White.copy(alpha = 0.14f) else Color.Black.copy(alpha = 0.06f)

/** The bar's glass: [color] in a pill, with a white highlight at the top when [highlight] is set. */
fun Modifier.liquidGlass(backdrop: LayerBackdrop?, color: Color, isDark: Boolean, highlight: Boolean): Modifier {
    val tinted = background(color, CircleShape)
    if (!highlight) return tinted
    return tinted.border(
        0.6.dp,
        Brush.verticalGradient(listOf(Color.White.copy(alpha = if (isDark) 0.18f else 0.5f), Color.Transparent)),
        CircleShape,
    )
}

/** The floating bar's container glass. */
fun Modifier.applyLiquidGlassEffect(backdrop: LayerBackdrop, color: Color, isDark: Boolean): Modifier =
    liquidGlass(backdrop, color, isDark, highlight = true)

/** The resting thumb: [color] in a pill, moved and scaled by [visualTransform]. */
fun Modifier.liquidThumbEffect(
    backdrop: LayerBackdrop?,
    color: Color,
    isDark: Boolean,
    visualTransform: GraphicsLayerScope.() -> Unit,
): Modifier = graphicsLayer(visualTransform).background(color, CircleShape)

/** The pressed thumb: a stronger film that fades in with [pressedProgress]. */
fun Modifier.liquidActiveThumb(
    backdrop: LayerBackdrop?,
    color: Color,
    isDark: Boolean,
    pressedProgress: Float,
    visualTransform: GraphicsLayerScope.() -> Unit,
): Modifier = graphicsLayer(visualTransform)
    .graphicsLayer { alpha = pressedProgress.coerceIn(0f, 1f) }
    .liquidGlass(backdrop, color.copy(alpha = (color.alpha * 2f).coerceAtMost(1f)), isDark, highlight = true)

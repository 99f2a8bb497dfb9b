/*
 * Builds glass-style modifiers over a layer backdrop, returning the receiver unchanged when the
 * backdrop's layer is not an l_2. miuixLiquidGlass clamps pack progress to 0..1 and derives
 * per-kind elevation, refraction sizes and effect scale from it. It then hands these values to
 * drawBackdrop through the drawInclude, effects and drawExclude lambdas. For Thumb, elevation
 * falls as progress rises while refraction and effect alpha grow with it; Bar uses fixed values
 * plus a tint and a top gradient.
 */
package app.liquid

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.liquid.XfdmLiquidGlassKind

import ya.a
import ya.c
import ya.d
import ya.drawBackdrop
import ya.l_2

import za.b_2

/**
 * Passes the receiver and the l_2 layer to a; any other layer type leaves the modifier untouched.
 */
fun Modifier.liquidGlassOf(backdrop: LayerBackdrop): Modifier {
    val crop = backdrop.layer as? l_2 ?: return this
    return a(this, crop)
}

fun Modifier.miuixLiquidGlass(
    backdrop: LayerBackdrop,
    tint: Color,
    shadowEnabled: Boolean,
    kind: XfdmLiquidGlassKind,
    packProgress: Float,
    layerBlock: (GraphicsLayerScope.() -> Unit)?,
    includeHaze: Boolean,
    glassShape: Shape,
): Modifier {
    // Same guard as liquidGlassOf: a layer that is not an l_2 makes the whole effect a no-op.
    val crop = backdrop.layer as? l_2 ?: return this
    val clampedPack = packProgress.coerceIn(0f, 1f)
    // Clamping keeps visibility in 0..1; for example packProgress 1.4 gives clampedPack 1 and
    // visibility 0.
    val visibility = 1f - clampedPack

    // Only Thumb scales elevation; at clampedPack 0.25 it gets 6 × 0.75 = 4.5 dp, while the other
    // kinds stay at 6 dp.
    val shadowElevation = when (kind) {
        XfdmLiquidGlassKind.Thumb -> 6f * visibility
        XfdmLiquidGlassKind.ThumbRest -> 6f
        XfdmLiquidGlassKind.Bar -> 6f
    }.dp

    val refractionHeight = when (kind) {
        XfdmLiquidGlassKind.Thumb -> 10f
        XfdmLiquidGlassKind.ThumbRest -> 10f
        XfdmLiquidGlassKind.Bar -> 16f
    }.dp

    val refractionAmount = when (kind) {
        XfdmLiquidGlassKind.Thumb -> 14f
        XfdmLiquidGlassKind.ThumbRest -> 14f
        XfdmLiquidGlassKind.Bar -> 32f
    }.dp

    // Thumb and ThumbRest multiply refraction height and amount by progress, so at 0 they get
    // none; Bar always keeps its full 16 dp and 32 dp.
    val effectScale = when (kind) {
        XfdmLiquidGlassKind.Thumb -> clampedPack
        XfdmLiquidGlassKind.ThumbRest -> clampedPack
        XfdmLiquidGlassKind.Bar -> 1f
    }

    // For Bar and ThumbRest, the first a call runs even when visibility is 0.
    val alwaysTinted = kind == XfdmLiquidGlassKind.Bar || kind == XfdmLiquidGlassKind.ThumbRest

    val shouldRefract = kind != XfdmLiquidGlassKind.Bar && clampedPack > 0f

    return drawBackdrop(
        backdrop = crop,
        shape = { glassShape },
        drawInclude = {
            if (alwaysTinted || visibility > 0f) {
                // The first argument is 0.16 only for non-Thumb kinds with shadows off. The third
                // is 1.0 for Thumb, otherwise 1.5 with shadows or 1.28 without.
                a(
                    if (!shadowEnabled && kind != XfdmLiquidGlassKind.Thumb) 0.16f else 0f,
                    1f,
                    if (kind == XfdmLiquidGlassKind.Thumb) 1.0f else if (shadowEnabled) 1.5f else 1.28f,
                )
            }
            if (shadowElevation > 0.dp) {
                // Skipped when elevation is zero, which happens for Thumb at full progress.
                a(
                    shadowElevation.toPx(),
                    shadowElevation.toPx(),
                )
            }
            applyRefraction(
                refractionHeight = refractionHeight.toPx() * effectScale,
                refractionAmount = refractionAmount.toPx() * effectScale,
                showShadow = true,
                depthEffect = shouldRefract,
            )
        },
        effects = {
            if (kind != XfdmLiquidGlassKind.Bar && clampedPack > 0f) {
                // For non-Bar kinds, effect alpha follows progress. Otherwise includeHaze gives a
                // fixed 0.52, and without it there is no effect.
                b_2.d_3.a().c(alpha = clampedPack * 1f)
            } else if (includeHaze) {
                b_2.d_3.a().c(alpha = 0.52f)
            } else {
                null
            }
        },
        layerBlock = layerBlock,
        drawExclude = {
            when (kind) {
                // Thumb draws nothing here, and ThumbRest only fills with tint.
                XfdmLiquidGlassKind.Thumb -> {}
                XfdmLiquidGlassKind.ThumbRest -> drawRect(color = tint)
                XfdmLiquidGlassKind.Bar -> {
                    drawRect(color = tint)
                    // The white fades from alpha 0.08 with shadows, or 0.1 without, to transparent
                    // at 38% of the height, running top to bottom.
                    drawRect(
                        brush = Brush.linearGradient(
                            0f to Color.White.copy(alpha = if (shadowEnabled) 0.08f else 0.1f),
                            0.38f to Color.Transparent,
                            start = Offset.Zero,
                            end = Offset(0f, size.height),
                        ),
                    )
                }
            }
        },
    )
}

@Composable
fun rememberMiuixLayerBackdrop(): LayerBackdrop {
    // Wraps the result of d() in a new LayerBackdrop.
    return LayerBackdrop(d())
}

/**
 * Re-evaluated through c() on every read.
 */
val isGlassSupported: Boolean
    get() = c()

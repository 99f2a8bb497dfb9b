/*
 * Supplies decoration for media cover art: a darkening gradient scrim, a large faded first
 * character of the title, and gradient brushes built from HSL colors. titleHuePair turns a title
 * into two hues, and hueGradientBrush converts hue, saturation and lightness values into colors
 * through hslColor. A given title string therefore always maps to the same hue pair.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTheme
import kotlin.math.abs

/** Hairline stroke thickness. */
val hairlineThickness = 0.7.dp

/** Vertical scrim so cover decorations stay legible over a poster. */
@Composable
fun CoverLegibilityScrim(modifier: Modifier = Modifier) {
    val medium = AppTheme.extendedColors
    // Alpha rises from fully transparent at the top, through 0.08, to 0.66 at the bottom, so only
    // the lower part of the cover is clearly darkened.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        medium.mediaScrim.copy(alpha = 0.08f),
                        medium.mediaScrim.copy(alpha = 0.66f),
                    ),
                ),
            ),
    )
}

/** Large tinted initial used as poster decoration. */
@Composable
fun TitleInitial(
    title: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 88.sp,
    alpha: Float = 0.16f,
) {
    val medium = AppTheme.extendedColors
    Text(
        text = title.firstLetter(),
        modifier = modifier,
        color = medium.brand400.copy(alpha = alpha),
        fontSize = fontSize,
        fontWeight = FontWeight.Black,
        lineHeight = fontSize,
    )
}

/** Converts HSL (hue in degrees, saturation and lightness in 0..1) to an opaque color. */
fun hslColor(hue: Int, saturation: Float, lightness: Float): Color {
    // Chroma peaks at lightness 0.5. For example, hue 120, saturation 1 and lightness 0.5 give
    // chroma 1, secondary 0 and offset 0, and sector 2 then yields pure green (0, 1, 0).
    val chroma = (1f - abs(lightness * 2f - 1f)) * saturation
    val secondary = (1f - abs(hue / 60f % 2f - 1f)) * chroma
    val offset = lightness - chroma / 2f
    // Integer division picks the 60-degree sector. Hue 360 gives sector 6, which lands in the else
    // branch, and there secondary is 0, so the result is red.
    val (red, green, blue) = when (hue / 60) {
        0 -> Triple(chroma, secondary, 0f)
        1 -> Triple(secondary, chroma, 0f)
        2 -> Triple(0f, chroma, secondary)
        3 -> Triple(0f, secondary, chroma)
        4 -> Triple(secondary, 0f, chroma)
        else -> Triple(chroma, 0f, secondary)
    }
    return Color(red + offset, green + offset, blue + offset)
}

/** Linear gradient between two HSL colors. */
fun hueGradientBrush(
    startHue: Int,
    startSaturation: Float,
    startLightness: Float,
    endHue: Int,
    endSaturation: Float,
    endLightness: Float,
): Brush = Brush.linearGradient(
    listOf(
        hslColor(startHue, startSaturation, startLightness),
        hslColor(endHue, endSaturation, endLightness),
    ),
)

/** Hue pair derived from the title's hash. */
fun titleHuePair(title: String): Pair<Int, Int> {
    // The remainder lies in -359..359 before abs, so the first hue is in 0..359. The second hue is
    // 20 degrees further and wraps around, so 350 becomes 10.
    val hash = kotlin.math.abs(title.hashCode() % 360)
    return hash to (hash + 20) % 360
}

/**
 * An empty title falls back to a fixed one-character string, so TitleInitial always has text to
 * draw.
 */
fun String.firstLetter(): String = firstOrNull()?.toString() ?: "稀"

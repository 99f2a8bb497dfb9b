/*
 * Holds the settings for a haze effect: a background color, a list of tints, a blur radius, a
 * noise factor and a fallback tint, each defaulting to Color.Unspecified, Dp.Unspecified, -1f or
 * HazeTint.a.
 */
package dev.chrisbanes.haze

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class HazeStyle(
    val backgroundColor: Color = Color.Unspecified,
    val tints: List<HazeTint> = emptyList(),
    val blurRadius: Dp = Dp.Unspecified,
    val noiseFactor: Float = -1f,
    val fallbackTint: HazeTint = HazeTint.a,
) {
    /**
     * Takes one optional tint; listOfNotNull turns null into an empty tints list and any value
     * into a one-item list.
     */
    constructor(
        backgroundColor: Color = Color.Unspecified,
        tint: HazeTint? = null,
        blurRadius: Dp = Dp.Unspecified,
        noiseFactor: Float = -1f,
        fallbackTint: HazeTint = HazeTint.a,
    ) : this(
        backgroundColor = backgroundColor,
        tints = listOfNotNull(tint),
        blurRadius = blurRadius,
        noiseFactor = noiseFactor,
        fallbackTint = fallbackTint,
    )

    companion object {
        // An instance with every default and no tints.
        val a = HazeStyle(tints = emptyList())
    }
}

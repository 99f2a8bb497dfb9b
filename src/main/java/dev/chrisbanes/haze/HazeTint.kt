/*
 * Pairs a tint color with a blend mode, which is SrcOver unless given.
 */
package dev.chrisbanes.haze

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color

data class HazeTint(
    val color: Color,
    val blendMode: BlendMode = BlendMode.SrcOver,
) {
    /**
     * True only when a real color is set, so it is false for HazeTint.a.
     */
    val f: Boolean get() = color != Color.Unspecified

    companion object {
        val a = HazeTint(Color.Unspecified)
    }
}

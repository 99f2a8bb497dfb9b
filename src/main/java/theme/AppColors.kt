/*
 * Colours fixed when the class loads: literal ARGB values, plus accessors that read the light and
 * dark palettes from XfdmTheme.kt without a composition. The palette functions and Surfaces read
 * only the light palette, so they stay light in dark mode, while the Light/Dark pairs pick each
 * palette by name.
 */
package theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/** Fixed colours that do not follow light and dark. */
object AppColors {
    /**
     * Colour takes ARGB, and alpha 0xCC is 204 of 255, so this is black at about 80% opacity.
     */
    val Black80 = Color(0xCC000000)
    val Blue300 = Color(0xFF6EA8FE)
    val Slate300 = Color(0xFFCBD5E1)
    val Slate400 = Color(0xFF94A3B8)
    val Neutral = Color(0xFFF5F2F4)
    val Placeholder = Color(0xFF9E98A2)
    val GradientStart = Color(0xFFFF8EC0)
    val GradientMiddle = Color(0xFFB07CFF)
    val GradientEnd = Color(0xFF6E8BFF)
    /**
     * Same value as GradientStart and the light palette's brand300.
     */
    val glow = Color(0xFFFF8EC0)
    val chipTextLight = Color(0xFFB0245F)
    val chipTextDark = Color(0xFFFFB3D4)

    /** The light palette, for values fixed outside composition (shadows, haze styles). */
    val palette: ExtendedColors = LightExtendedColors
    fun palette(): ExtendedColors = palette
    fun extended(): ExtendedColors = palette
    fun scheme(): ColorScheme = palette.scheme
    fun fallbackTint(): Color = palette.text3

    /**
     * These read the palette objects directly, so they work outside composition and ignore
     * LocalDarkTheme.
     */
    fun accentLight(): Color = LightExtendedColors.brand400
    fun accentDark(): Color = DarkExtendedColors.brand400
    fun selectedTextLight(): Color = LightExtendedColors.textOnBrand
    fun selectedTextDark(): Color = DarkExtendedColors.textOnBrand
    fun previewHighlightLight(): Color = LightExtendedColors.brandSubtle
    fun previewHighlightDark(): Color = DarkExtendedColors.brandSubtle

    /** Surface tones of the light colour scheme. */
    object Surfaces {
        val surfaceHigh: Color = LightExtendedColors.scheme.surfaceContainerHigh
        val surfaceMid: Color = LightExtendedColors.scheme.surfaceContainer
        val surfaceLow: Color = LightExtendedColors.scheme.surfaceContainerLow
        val outlineVariant: Color = LightExtendedColors.scheme.outlineVariant
    }
}

/** 会员强调色（亮色 / 暗色主题）。 */
val emphasisLight = Color(0xFFB8862F)
/**
 * Same value as vip1 in both palettes.
 */
val emphasisDark = Color(0xFFE9C883)

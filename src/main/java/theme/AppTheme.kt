/*
 * Gives composables read access to the nearest provided ExtendedColors and the dark-theme flag.
 * Every colour property and function reads LocalExtendedColors, and the flags read LocalDarkTheme,
 * so within one composition they all agree. Outside any XfdmTheme they fall back to the light
 * palette and false.
 */
package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Read access to the current theme's palette from any composable. Every palette name below is the
 * same [ExtendedColors] that [XfdmTheme] provides.
 */
object AppTheme {
    val colors: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val extendedColors: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val extended: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val palette: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val feedbackPalette: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val current: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val color: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val brandColors: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val semantic: ExtendedColors @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val isDark: Boolean @Composable @ReadOnlyComposable get() = LocalDarkTheme.current
    val isDarkTheme: Boolean @Composable @ReadOnlyComposable get() = LocalDarkTheme.current

    /**
     * The functions read the properties above, so they stay in step with them.
     */
    @Composable @ReadOnlyComposable fun colors(): ExtendedColors = colors
    @Composable @ReadOnlyComposable fun extendedColors(): ExtendedColors = colors
    @Composable @ReadOnlyComposable fun palette(): ExtendedColors = colors
    @Composable @ReadOnlyComposable fun feedbackPalette(): ExtendedColors = colors
    /**
     * The isDark property's getter already compiles to isDark(), so this function needs another
     * JVM name to avoid a clash; the same holds for isDarkTheme.
     */
    @JvmName("isDarkNow") @Composable @ReadOnlyComposable fun isDark(): Boolean = isDark
    @JvmName("isDarkThemeNow") @Composable @ReadOnlyComposable fun isDarkTheme(): Boolean = isDark

    // Colours of a text field's parts.
    @Composable @ReadOnlyComposable fun error(): Color = colors.danger
    @Composable @ReadOnlyComposable fun primaryContainer(): Color = colors.primaryContainer
    @Composable @ReadOnlyComposable fun outline(): Color = colors.text3
    @Composable @ReadOnlyComposable fun onSurface(): Color = colors.textPrimary
    @Composable @ReadOnlyComposable fun placeholder(): Color = colors.textPlaceholder
    @Composable @ReadOnlyComposable fun labelColor(): Color = colors.text2
    @Composable @ReadOnlyComposable fun supportingColor(): Color = colors.text3
}

/** Other names the screens give the same palette access. */
typealias XfdmPalette = AppTheme
typealias XfdmCadenceTheme = AppTheme
typealias ExtendedTheme = AppTheme
typealias AppThemeTokens = AppTheme

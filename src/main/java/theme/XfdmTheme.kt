/*
 * Defines the light and dark colour sets and the composable that installs them. Each
 * ExtendedColors palette carries its own Material3 scheme. XfdmTheme picks one palette by
 * darkTheme and provides it and the flag as composition locals. It then opens MaterialTheme with
 * that palette's scheme and a typography in which every style uses the app font. AppTheme,
 * AppColors and the XfdmTheme object read these values back, so inside the theme the palette, the
 * scheme and the dark flag all come from one choice.
 */
package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.obnetor.xfdm.core.ui.R

/** 品牌粉（亮色 / 暗色）。 */
private val BrandLight = Color(0xFFF0468F)
/**
 * Both brand colours feed the schemes' primary role and, through copy(alpha = ...), several
 * palette entries.
 */
private val BrandDark = Color(0xFFFF6FB1)

/**
 * Colour roles not named here keep the Material3 baseline defaults of lightColorScheme.
 */
private val LightScheme = lightColorScheme(
    primary = BrandLight,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E8),
    onPrimaryContainer = Color(0xFF3E0021),
    secondary = Color(0xFF745762),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFD9E3),
    onSecondaryContainer = Color(0xFF2B151E),
    background = Color(0xFFFBF8FA),
    onBackground = Color(0xFF1C1A1E),
    surface = Color.White,
    onSurface = Color(0xFF1C1A1E),
    surfaceVariant = Color(0xFFF2EDF0),
    onSurfaceVariant = Color(0xFF56505A),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF8F4F7),
    surfaceContainer = Color(0xFFF3EFF2),
    surfaceContainerHigh = Color(0xFFEDE9EC),
    surfaceContainerHighest = Color(0xFFE7E3E6),
    outline = Color(0xFF8A838C),
    outlineVariant = Color(0xFFDDD6DC),
    error = Color(0xFFD93A3F),
    onError = Color.White,
    scrim = Color.Black,
)

/**
 * This mirrors LightScheme's list of roles; roles not named here take the defaults of
 * darkColorScheme.
 */
private val DarkScheme = darkColorScheme(
    primary = BrandDark,
    onPrimary = Color(0xFF3E0021),
    primaryContainer = Color(0xFF5E1A3D),
    onPrimaryContainer = Color(0xFFFFD9E8),
    secondary = Color(0xFFE2BDCB),
    onSecondary = Color(0xFF422933),
    secondaryContainer = Color(0xFF5A3F4A),
    onSecondaryContainer = Color(0xFFFFD9E3),
    background = Color(0xFF121014),
    onBackground = Color(0xFFEDE7EB),
    surface = Color(0xFF18151A),
    onSurface = Color(0xFFEDE7EB),
    surfaceVariant = Color(0xFF2B262D),
    onSurfaceVariant = Color(0xFFC9C2CA),
    surfaceContainerLowest = Color(0xFF0D0B0E),
    surfaceContainerLow = Color(0xFF1C191E),
    surfaceContainer = Color(0xFF211D23),
    surfaceContainerHigh = Color(0xFF2B272D),
    surfaceContainerHighest = Color(0xFF363138),
    outline = Color(0xFF938B95),
    outlineVariant = Color(0xFF3F3941),
    error = Color(0xFFFF6B70),
    onError = Color(0xFF5C0010),
    scrim = Color.Black,
)

/**
 * Internal, so AppColors can read it outside composition. textPrimary equals LightScheme's
 * onSurface and danger equals its error, so palette text and Material text match; change both
 * together. strokeBrand, brandSubtle and brandSubtle4 are BrandLight with its alpha replaced by
 * 0.45, 0.12 and 0.05.
 */
internal val LightExtendedColors = ExtendedColors(
    textPrimary = Color(0xFF1C1A1E),
    textSub = Color(0xFF4A4550),
    text2 = Color(0xFF5F5965),
    text3 = Color(0xFF8A848F),
    text4 = Color(0xFFB5AFB8),
    textPlaceholder = Color(0xFFA29CA6),
    textOnBrand = Color.White,
    stroke = Color(0x1A000000),
    strokeSub = Color(0x0F000000),
    strokeBrand = BrandLight.copy(alpha = 0.45f),
    brandSubtle = BrandLight.copy(alpha = 0.12f),
    brandSubtle4 = BrandLight.copy(alpha = 0.05f),
    brand300 = Color(0xFFFF8EC0),
    brand400 = BrandLight,
    brandGradient = listOf(Color(0xFFFF6FAE), BrandLight),
    danmaku = Color(0xFF2F8FE8),
    score = Color(0xFFF59E0B),
    official1 = Color(0xFF3D7BFF),
    official2 = Color(0xFF7A5CFF),
    vip1 = Color(0xFFE9C883),
    vip2 = Color(0xFFC99A4B),
    danger = Color(0xFFD93A3F),
    success = Color(0xFF1F9D5C),
    storageVideoGradient = listOf(Color(0xFFFF8EC0), BrandLight),
    storageImageGradient = listOf(Color(0xFF8AB4FF), Color(0xFF4F7FF0)),
    storageNeutral = Color(0xFFC9C4CC),
    onMedia = Color.White,
    mediaScrim = Color(0x99000000),
    mediaElevated = Color(0x33FFFFFF),
    avatarGradient = listOf(Color(0xFFFFB3D4), BrandLight),
    vipCardGradient = listOf(Color(0xFF2B2231), Color(0xFF171219)),
    vipGateGradient = listOf(Color(0xFFE9C883), Color(0xFFC99A4B)),
    rewardGradient = listOf(Color(0xFFFFB547), BrandLight),
    heroGradient = listOf(Color(0xFFFFE6F1), Color(0xFFFBF8FA)),
    seriesHeroVignette = listOf(Color.Transparent, Color(0x33000000), Color(0x80000000), Color(0xCC000000)),
    isDark = false,
    scheme = LightScheme,
)

/**
 * Same fields as the light palette. The BrandDark tints use higher alphas (0.5, 0.16 and 0.07),
 * and the hero vignette ends darker (alpha 0xE6 against 0xCC). textPrimary and danger again equal
 * the scheme's onSurface and error.
 */
internal val DarkExtendedColors = ExtendedColors(
    textPrimary = Color(0xFFEDE7EB),
    textSub = Color(0xFFC9C2CA),
    text2 = Color(0xFFB2ABB4),
    text3 = Color(0xFF8A848F),
    text4 = Color(0xFF5F5965),
    textPlaceholder = Color(0xFF6F6973),
    textOnBrand = Color.White,
    stroke = Color(0x24FFFFFF),
    strokeSub = Color(0x14FFFFFF),
    strokeBrand = BrandDark.copy(alpha = 0.5f),
    brandSubtle = BrandDark.copy(alpha = 0.16f),
    brandSubtle4 = BrandDark.copy(alpha = 0.07f),
    brand300 = Color(0xFFFF9ACB),
    brand400 = BrandDark,
    brandGradient = listOf(Color(0xFFFF8CC2), BrandDark),
    danmaku = Color(0xFF5AB0FF),
    score = Color(0xFFFFB547),
    official1 = Color(0xFF6B9BFF),
    official2 = Color(0xFF9E85FF),
    vip1 = Color(0xFFE9C883),
    vip2 = Color(0xFFC99A4B),
    danger = Color(0xFFFF6B70),
    success = Color(0xFF4CC38A),
    storageVideoGradient = listOf(Color(0xFFFF8CC2), BrandDark),
    storageImageGradient = listOf(Color(0xFF8AB4FF), Color(0xFF5B8CFF)),
    storageNeutral = Color(0xFF4A4550),
    onMedia = Color.White,
    mediaScrim = Color(0x99000000),
    mediaElevated = Color(0x33FFFFFF),
    avatarGradient = listOf(Color(0xFFFFB3D4), BrandDark),
    vipCardGradient = listOf(Color(0xFF2B2231), Color(0xFF171219)),
    vipGateGradient = listOf(Color(0xFFE9C883), Color(0xFFC99A4B)),
    rewardGradient = listOf(Color(0xFFFFB547), BrandDark),
    heroGradient = listOf(Color(0xFF2A1024), Color(0xFF121014)),
    seriesHeroVignette = listOf(Color.Transparent, Color(0x4D000000), Color(0x99000000), Color(0xE6000000)),
    isDark = true,
    scheme = DarkScheme,
)

/**
 * staticCompositionLocalOf suits a value that rarely changes: a new palette recomposes the whole
 * provided subtree instead of tracking each read. The default makes reads outside XfdmTheme see
 * the light palette, which matches the false default of LocalDarkTheme.
 */
val LocalExtendedColors = staticCompositionLocalOf { LightExtendedColors }

/** Whether the app draws its dark theme (the user's choice, not only the system's). */
val LocalDarkTheme = staticCompositionLocalOf { false }

/** 全局字体：xfdm_sans_sc_regular。 */
private val XfdmFontFamily = FontFamily(Font(R.font.xfdm_sans_sc_regular))

/**
 * Only the font family is replaced, so the base style keeps its size, weight and line height.
 */
private fun TextStyle.withAppFont() = copy(fontFamily = XfdmFontFamily)

/**
 * Starts from the default Material3 Typography and swaps the font into all fifteen styles; a style
 * left out here would keep the default font.
 */
private val XfdmTypography = Typography().run {
    copy(
        displayLarge = displayLarge.withAppFont(), displayMedium = displayMedium.withAppFont(),
        displaySmall = displaySmall.withAppFont(), headlineLarge = headlineLarge.withAppFont(),
        headlineMedium = headlineMedium.withAppFont(), headlineSmall = headlineSmall.withAppFont(),
        titleLarge = titleLarge.withAppFont(), titleMedium = titleMedium.withAppFont(),
        titleSmall = titleSmall.withAppFont(), bodyLarge = bodyLarge.withAppFont(),
        bodyMedium = bodyMedium.withAppFont(), bodySmall = bodySmall.withAppFont(),
        labelLarge = labelLarge.withAppFont(), labelMedium = labelMedium.withAppFont(),
        labelSmall = labelSmall.withAppFont(),
    )
}

/** The app theme: Material3 colours, the extended palette and the app font, light or dark. */
@Composable
fun XfdmTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // This one palette choice drives both locals and the Material scheme below, so none of them
    // can disagree.
    val extended = if (darkTheme) DarkExtendedColors else LightExtendedColors
    // The locals are provided around MaterialTheme, so content sees the locals and the Material
    // scheme together.
    CompositionLocalProvider(
        LocalExtendedColors provides extended,
        LocalDarkTheme provides darkTheme,
    ) {
        // Content runs inside MaterialTheme, so MaterialTheme.colorScheme and the app typography
        // apply to it along with the locals.
        MaterialTheme(
            colorScheme = extended.scheme,
            typography = XfdmTypography,
            content = content,
        )
    }
}

/**
 * An object with the same name as the composable: XfdmTheme { } calls the function, while
 * XfdmTheme.colors reads this object.
 */
object XfdmTheme {
    /**
     * These read the same locals as AppTheme, so outside the theme they give the light palette and
     * false.
     */
    val colors: ExtendedColors
        @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val extendedColors: ExtendedColors
        @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
    val isDarkTheme: Boolean
        @Composable @ReadOnlyComposable get() = LocalDarkTheme.current
}

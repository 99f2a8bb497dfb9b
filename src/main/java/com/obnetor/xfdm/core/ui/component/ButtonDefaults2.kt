/*
 * Builds themed button color sets. Each function reads MaterialTheme.colorScheme and
 * XfdmTheme.extendedColors at composition time and returns a new ButtonColors, so callers must be
 * inside a composable context. The variants differ in which optional fields they fill. Only
 * primary sets a gradient, while outlined, danger, neutral and onBrand set a border. Many of the
 * other functions, properties and typealiases just forward to these builders, so editing one
 * builder changes every name that points to it.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import theme.XfdmTheme

/**
 * XfdmButton 预定义配色
 */
object ButtonDefaults2 {

    /** 主按钮 — 渐变品牌 */
    @Composable
    fun primary(): ButtonColors = ButtonColors(
        container = MaterialTheme.colorScheme.primary,
        content = XfdmTheme.extendedColors.textOnBrand,
        disabledContainer = MaterialTheme.colorScheme.surfaceVariant,
        disabledContent = XfdmTheme.extendedColors.text4,
        gradient = XfdmTheme.extendedColors.brandGradient
    )

    /** 次按钮 — 品牌色描边 */
    @Composable
    fun outlined(): ButtonColors = ButtonColors(
        container = Color.Transparent,
        content = MaterialTheme.colorScheme.primary,
        disabledContainer = MaterialTheme.colorScheme.surfaceVariant,
        disabledContent = XfdmTheme.extendedColors.text4,
        border = XfdmTheme.extendedColors.strokeBrand
    )

    /** 三级按钮 — 柔和品牌色 */
    @Composable
    fun tonal(): ButtonColors = ButtonColors(
        container = XfdmTheme.extendedColors.brandSubtle,
        content = MaterialTheme.colorScheme.primary,
        disabledContainer = MaterialTheme.colorScheme.surfaceVariant,
        disabledContent = XfdmTheme.extendedColors.text4
    )

    /** 幽灵按钮 — 透明+品牌色文字 */
    @Composable
    fun ghost(): ButtonColors = ButtonColors(
        container = Color.Transparent,
        content = MaterialTheme.colorScheme.primary,
        disabledContainer = Color.Transparent,
        disabledContent = XfdmTheme.extendedColors.text4
    )

    /** 静音按钮 — 透明+低调文字 */
    @Composable
    fun muted(): ButtonColors = ButtonColors(
        container = Color.Transparent,
        content = XfdmTheme.extendedColors.text4,
        disabledContainer = Color.Transparent,
        disabledContent = XfdmTheme.extendedColors.text4
    )

    /** 危险按钮 */
    @Composable
    fun danger(): ButtonColors {
        // The danger color is read once so the fill, text and border all come from the same hue.
        // The fill uses that hue at 12% alpha and the border at 35%, which keeps the border
        // visibly stronger than the fill.
        val dangerColor = XfdmTheme.extendedColors.danger
        // The disabled colors match those of primary, outlined, tonal and accent, so a disabled
        // danger button loses its red tint entirely.
        return ButtonColors(
            container = dangerColor.copy(alpha = 0.12f),
            content = dangerColor,
            disabledContainer = MaterialTheme.colorScheme.surfaceVariant,
            disabledContent = XfdmTheme.extendedColors.text4,
            border = dangerColor.copy(alpha = 0.35f)
        )
    }

    /** 中性按钮 — 表面色 */
    @Composable
    fun neutral(): ButtonColors = ButtonColors(
        container = MaterialTheme.colorScheme.surfaceVariant,
        content = XfdmTheme.extendedColors.text2,
        disabledContainer = MaterialTheme.colorScheme.surfaceVariant,
        disabledContent = XfdmTheme.extendedColors.text4,
        border = XfdmTheme.extendedColors.stroke
    )

    /** 强调色按钮 */
    @Composable
    fun accent(color: Color): ButtonColors = ButtonColors(
        container = color,
        content = XfdmTheme.extendedColors.onMedia,
        disabledContainer = MaterialTheme.colorScheme.surfaceVariant,
        disabledContent = XfdmTheme.extendedColors.text4
    )

    /** 次级按钮 — 中性表面 */
    @Composable
    fun secondary(): ButtonColors = neutral()

    /**
     * primaryColors, secondaryColors and accentColors only forward to other builders. Both
     * secondaryColors and secondary resolve to neutral, not to outlined.
     */
    @Composable
    fun primaryColors(): ButtonColors = primary()

    @Composable
    fun secondaryColors(): ButtonColors = neutral()

    @Composable
    fun accentColors(color: Color): ButtonColors = accent(color)

    // The same styles read as properties.
    val primary: ButtonColors @Composable get() = primary()
    /**
     * These getters are composable and hold no backing field. Each read runs the builder again
     * against the current theme instead of returning a stored value.
     */
    val tonal: ButtonColors @Composable get() = tonal()
    /**
     * Without these JvmName overrides, the capitalized properties would get the same JVM getter
     * names as the lowercase ones, such as getPrimary, and the class would not compile.
     */
    @get:JvmName("getPrimaryStyle") val Primary: ButtonColors @Composable get() = primary()
    @get:JvmName("getNeutralStyle") val Neutral: ButtonColors @Composable get() = neutral()
    @get:JvmName("getGhostStyle") val Ghost: ButtonColors @Composable get() = ghost()

    /** 品牌背景按钮 */
    @Composable
    fun onBrand(): ButtonColors = ButtonColors(
        container = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f),
        content = MaterialTheme.colorScheme.onPrimary,
        disabledContainer = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.12f),
        disabledContent = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.5f),
        border = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.3f)
    )
}

/** Other names the screens give the same button styles. */
typealias ButtonDefaults = ButtonDefaults2
typealias ButtonStyles = ButtonDefaults2
typealias XfdmButtonDefaults = ButtonDefaults2

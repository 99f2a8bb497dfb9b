package com.obnetor.xfdm.feature.play

import androidx.compose.ui.graphics.Color

/**
 * Immutable color bundle consumed by the player settings layer.
 */
data class PlayerSettingsPalette(
    val container: Color,
    val content: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val textFaint: Color,
    val controlStrong: Color,
    val controlSubtle: Color,
    val controlFaint: Color,
    val stroke: Color,
    val divider: Color,
    val sliderTrack: Color,
    val sliderThumb: Color,
)

package com.obnetor.xfdm.core.ui.component

import androidx.compose.ui.graphics.Color

/**
 * Xfdm 滑块各部分的配色。
 */
data class SliderColorScheme(
    val inactiveTrackColor: Color,
    val activeTrackStartColor: Color,
    val activeTrackEndColor: Color,
    val thumbColor: Color,
    val thumbBorderColor: Color,
    val activeMarkerColor: Color,
    val inactiveMarkerColor: Color,
    val selectedLabelColor: Color,
    val unselectedLabelColor: Color,
    val bubbleColor: Color,
    val bubbleContentColor: Color
)

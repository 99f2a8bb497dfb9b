package com.obnetor.xfdm.core.ui.component

import androidx.compose.ui.graphics.Color

/** 按钮颜色组合 */
data class ButtonColors(
    val container: Color,
    val content: Color,
    val disabledContainer: Color,
    val disabledContent: Color,
    val border: Color? = null,
    val gradient: List<Color>? = null
)

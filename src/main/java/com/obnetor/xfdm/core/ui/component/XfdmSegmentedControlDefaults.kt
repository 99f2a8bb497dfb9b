package com.obnetor.xfdm.core.ui.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import theme.AppTheme

/** 默认配置生成器，提供分段控制器的标准样式配置 */
object XfdmSegmentedControlDefaults {
    /** 分段控制器默认颜色：Material 3 主题与应用主题的颜色，每项都可单独覆盖。 */
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        borderColor: Color = AppTheme.colors.borderColor,
        indicatorColor: Color = MaterialTheme.colorScheme.primary,
        selectedContentColor: Color = MaterialTheme.colorScheme.onPrimary,
        unselectedContentColor: Color = AppTheme.colors.unselectedContentColor,
    ): XfdmSegmentedControlColors = XfdmSegmentedControlColors(
        containerColor,
        borderColor,
        indicatorColor,
        selectedContentColor,
        unselectedContentColor,
    )
}

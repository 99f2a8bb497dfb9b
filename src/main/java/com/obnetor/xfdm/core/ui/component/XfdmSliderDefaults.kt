package com.obnetor.xfdm.core.ui.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import theme.AppTheme

/** 默认配置生成器，提供滑块组件的标准样式配置 */
object XfdmSliderDefaults {
    /**
     * 滑块默认颜色：Material 3 主题与应用主题的颜色，每项都可单独覆盖。激活轨道的起止色取
     * trackColors 的首尾两项；气泡文字取 background 色。
     */
    @Composable
    fun colors(
        inactiveTrackColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        activeTrackStartColor: Color = AppTheme.colors.trackColors.first(),
        activeTrackEndColor: Color = AppTheme.colors.trackColors.last(),
        thumbColor: Color = AppTheme.colors.thumbColor,
        thumbBorderColor: Color = AppTheme.colors.borderColor,
        activeMarkerColor: Color = AppTheme.colors.activeMarkerColor,
        inactiveMarkerColor: Color = AppTheme.colors.borderColor,
        selectedLabelColor: Color = MaterialTheme.colorScheme.primary,
        unselectedLabelColor: Color = AppTheme.colors.unselectedContentColor,
        bubbleColor: Color = AppTheme.colors.bubbleColor,
        bubbleTextColor: Color = MaterialTheme.colorScheme.background,
    ): SliderColorScheme = SliderColorScheme(
        inactiveTrackColor,
        activeTrackStartColor,
        activeTrackEndColor,
        thumbColor,
        thumbBorderColor,
        activeMarkerColor,
        inactiveMarkerColor,
        selectedLabelColor,
        unselectedLabelColor,
        bubbleColor,
        bubbleTextColor,
    )
}

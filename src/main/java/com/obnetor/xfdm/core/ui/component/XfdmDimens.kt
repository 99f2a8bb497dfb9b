/*
 * Fixed dp values kept in one object. Each is a plain val, so changing one here moves every
 * composable that reads it.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// XfdmDimens对象集中定义常用组件的标准尺寸
object XfdmDimens {
    // 24dp尺寸常量（徽章默认尺寸）
    val size24: Dp = 24.dp
    // 名字与徽章之间的间距
    val sliderSize: Dp = 6.dp
    // 徽章的最小点击区域
    val badgeTouchSize: Dp = 32.dp
    // 徽章浮层与锚点的间距、浮层最大宽度
    val tooltipAnchorGap: Dp = 6.dp
    val tooltipMaxWidth: Dp = 240.dp
    // 页面边距、顶栏高度、底部内容留白
    val pagePadding: Dp = 16.dp
    val topBarHeight: Dp = 56.dp
    val bottomContentSpacing: Dp = 24.dp
}

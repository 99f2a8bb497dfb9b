package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import icons.AppIcons

// 输入控件Compose函数的单例实现
object InputControlSingletons {
    // 图标绘制的Lambda函数实例：以主题主色绘制18dp的选中勾（无内容描述，视为装饰）
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.check),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

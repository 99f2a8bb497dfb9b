/*
 * Exposes a column-scoped lambda that draws a binding settings card made of three numbered
 * instruction steps.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRowDivider

internal object WechatBindingComposables {
    /**
     * Must be called in a ColumnScope, because the card it draws is a ColumnScope extension.
     */
    val settingsCardLambda: @Composable (ColumnScope.() -> Unit) = {
        WechatBindingSettingsCard()
    }
}

/**
 * Private, so in this file it is reached only through settingsCardLambda.
 */
@Composable
private fun ColumnScope.WechatBindingSettingsCard() {
    // Steps are numbered 1 to 3 in display order, with a divider between each consecutive
    // pair.
    bindingStepForwarder(1, "点击下方按钮获取 XF- 开头的六位绑定码")
    XfdmSettingsRowDivider()
    bindingStepForwarder(2, "在微信中打开“示例站”服务号")
    XfdmSettingsRowDivider()
    bindingStepForwarder(3, "把完整绑定码发送给服务号，返回本页检查状态")
}

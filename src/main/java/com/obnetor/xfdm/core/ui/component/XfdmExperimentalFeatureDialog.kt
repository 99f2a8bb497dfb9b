/*
 * Shows a mascot panel warning that a feature is experimental. The title, confirm text, callbacks
 * and modifier pass straight to XfdmMascotPanel. The panel body is a message in secondary text
 * colour followed by any extra content.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.core.ui.R
import theme.AppTheme

@Composable
fun XfdmExperimentalFeatureDialog(
    featureName: String,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "实验性功能",
    confirmText: String = "知道啦，继续",
    message: String? = null,
    content: @Composable (ColumnScope.() -> Unit)? = null
) {
    val colors = AppTheme.colors
    XfdmMascotPanel(
        mascotRes = R.drawable.img_experimental_mascot,
        title = title,
        confirmText = confirmText,
        onConfirm = onConfirm,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
    ) {
        // Without a message, a default notice that puts the feature name in 「」 brackets is shown.
        val msg = message
            ?: "「${featureName}」目前是实验性功能，具体的实现方式和流程还在持续打磨，规则可能随版本调整。使用中遇到问题欢迎通过意见反馈告诉我们。无论如何再次感谢您对社区清朗环境的关心和做出的贡献！"
        Text(
            text = msg,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text2
        )
        // Extra content runs in the panel's column scope after the message, so it is laid out
        // below it.
        content?.invoke(this)
    }
}

/*
 * Shows the app content only when consent is true. For false or null it draws a full-screen,
 * test-tagged background instead. The consent dialog is visible only when consent is false, so a
 * null value shows just the blank background. The dialog's confirm and dismiss buttons report the
 * choice through onAccept and onDecline.
 */
package com.obnetor.appupdate

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import icons.AppIcons

/**
 * Shows [content] once consent is given; otherwise covers the screen and asks for consent.
 */
@Composable
internal fun PrivacyConsentGate(
    accepted: Boolean?,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    content: @Composable () -> Unit,
) {
    val resolvedAccepted = accepted
    // Null and false both fall through to the gate. The early return keeps the gate from composing
    // alongside the content.
    if (resolvedAccepted == true) {
        content()
        return
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("xfdm-privacy-consent-gate"),
    ) {
        // This empty Surface fills the screen with the theme background behind the dialog.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {}
        // The empty onDismissRequest means a dismiss request calls neither callback, so only the
        // two buttons report a choice.
        XfdmDialog(
            visible = resolvedAccepted == false,
            title = "隐私保护说明",
            confirmText = "同意并继续",
            onConfirm = onAccept,
            onDismissRequest = {},
            text = "在继续使用前，请了解我们如何处理信息。\n\n" +
                "为了提供账号、播放、通知和安全功能，稀饭 ACG 会按需处理账号信息、播放记录和设备基础信息。经你同意后，应用还会启用腾讯 Bugly 与 Sentry 崩溃、卡顿及问题诊断，处理应用版本、设备与系统基础信息、脱敏运行状态、崩溃及问题堆栈、页面切换耗时抽样，用于定位和修复问题；并启用 OpenPanel 产品统计，处理设备与应用基础信息、页面访问和分类后的业务事件，用于统计使用情况和改进产品。统计事件不包含搜索原文、邮箱、令牌、请求正文或播放地址。",
            dismissText = "不同意并退出",
            onDismiss = onDecline,
            iconRes = AppIcons.integrityIcon(),
        )
    }
}

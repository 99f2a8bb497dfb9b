package com.obnetor.appupdate

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import com.obnetor.xfdm.core.ui.component.XfdmSettingsScaffold
import theme.AppTheme
import theme.SpacingTokens

/** Modes in which the about screen shows the update card. */
private val knownValues = setOf(
    AppUpdateUiMode.Optional,
    AppUpdateUiMode.Blocked,
    AppUpdateUiMode.Required,
    AppUpdateUiMode.Integrity,
)

/** Long-form status text for the current update mode. */
fun getStatusDescription(state: AppUpdateUiState): String =
    when (state.mode) {
        // Failed, Integrity and Blocked get fixed text, and Failed prefers the state's own failure
        // message. Every other mode uses the release's update message, and a missing or blank one
        // falls back to the suspension text.
        AppUpdateUiMode.Failed -> state.failureMessage ?: "请重试更新，或退出后稍后再试。"
        AppUpdateUiMode.Integrity -> "当前安装无法通过官方完整性校验。请从官方渠道重新下载安装，不承诺可以直接覆盖现有安装。"
        AppUpdateUiMode.Blocked -> "当前设备系统版本或发布渠道没有可用安装包。请稍后重试，或联系官方支持。"
        else -> state.update?.release?.updateMessage?.takeIf { it.isNotBlank() } ?: "当前版本已停止服务，完成安全更新后即可继续使用。"
    }

/** Title for the current update mode. */
fun getUpdateTitle(state: AppUpdateUiState): String =
    when (state.mode) {
        // Only these three modes get their own title. All other modes share the default.
        AppUpdateUiMode.Blocked -> "当前设备无法直接更新"
        AppUpdateUiMode.Integrity -> "需要重新安装官方版本"
        AppUpdateUiMode.Failed -> "更新没有完成"
        else -> "更新后继续使用"
    }

/** About screen showing the app version, the update status and the update settings. */
@Composable
fun AppAboutScreen(
    state: AppUpdateUiState,
    currentVersionName: String,
    versionCode: Int,
    currentChannel: String,
    onBack: () -> Unit,
    onStartUpdate: () -> Unit,
    channel: XfdmAppUpdateChannel = XfdmAppUpdateChannel.Stable,
    onChannelSelected: (XfdmAppUpdateChannel) -> Unit = {},
    aboutDeviceInfo: AppAboutDeviceInfo = AppAboutDeviceInfo(),
    onTextEntered: (String) -> Unit = {},
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // LocalUriHandler is a composition local, so it is read here inside the composable and passed
    // down to the settings content.
    val handler = LocalUriHandler.current

    XfdmSettingsScaffold(
        title = "关于",
        onBack = onBack,
        modifier = modifier,
    ) {
        val spacing = SpacingTokens
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_art),
                contentDescription = "示例影院应用图标",
                modifier = Modifier.size(88.dp).clip(MaterialTheme.shapes.extraLarge),
            )
            Text(
                text = "示例影院",
                modifier = Modifier.padding(top = spacing.headerGap),
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // For example, version name "1.2.0", channel "stable" and code 120 render as "版本 1.2.0
            // (stable) · 120".
            Text(
                text = "版本 ${currentVersionName} (${currentChannel}) · $versionCode",
                modifier = Modifier.padding(top = spacing.captionGap),
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        aboutDeviceInfoCard(aboutDeviceInfo, onTextEntered, modifier = Modifier.padding(top = spacing.sectionGap))
        // The update card appears only when the state carries a release and the mode is one of the
        // known values. Failed, Integrity and Blocked never show it, so their texts must be
        // surfaced elsewhere.
        state.update?.release?.takeIf { state.mode in knownValues }?.let { release ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = spacing.sectionGap),
                shape = MaterialTheme.shapes.large,
                color = colors.brandSubtle,
                border = BorderStroke(1.dp, colors.strokeBrand)
            ) {
                UpdateCardContent(onStartUpdate, release, colors)
            }
        }
        XfdmSettingsCard(modifier = Modifier.padding(top = spacing.sectionGap)) {
            // The settings card is always shown, whatever the mode, so changing the channel and
            // retrying stay reachable when no update card is drawn.
            UpdateSettingsContent(channel, onChannelSelected, onRetry, handler)
        }
        Text(
            text = "© 2026 示例影院\n因 ❤️ 和你而构建",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = spacing.footerGap),
            color = colors.text4,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

package com.obnetor.appupdate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmDialogFrame
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import kotlinx.coroutines.delay
import theme.AppTheme

/**
 * Strips a leading list marker and the whitespace after it: a dash, asterisk or bullet, or digits
 * followed by ".", ")" or "、". For example, "2) Fix crash" becomes "Fix crash".
 */
private val BulletPrefixPattern = Regex("""^(?:[-*•·]|\d+[.)、])\s*""")

@Composable
internal fun UpdateDialog(
    uiState: AppUpdateUiState,
    currentVersion: String,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    onLater: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Without an update release, nothing is drawn, whatever the mode.
    val release = uiState.update?.release ?: return
    val mode = uiState.mode
    val isOptional = mode == AppUpdateUiMode.Optional
    val colors = AppTheme.extendedColors
    XfdmDialogFrame(
        onDismissRequest = if (isOptional) onDismissRequest else {
            {
                // 必需更新不允许通过点击外部或返回键关闭。
            }
        },
        modifier = Modifier
            .testTag(
                if (isOptional) {
                    "app-update-optional-dialog"
                } else {
                    "app-update-operation-dialog"
                }
            ),
        allowDismiss = isOptional,
        maxWidth = 360.dp
    ) {
        UpdateDialogContent(
            uiState,
            colors,
            release,
            currentVersion,
            onConfirm,
            onDismissRequest,
            onLater,
            onRetry,
            onCancel,
            onInstall,
            onOpenSettings
        )
    }
}

@Composable
private fun AboutDeviceInfoCard(
    about: AppAboutDeviceInfo,
    onCopy: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.extendedColors
    val title = about.summary()
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so a second copy within the 1.5 seconds leaves copied true and does not
    // restart the timer.
    LaunchedEffect(copied) {
        if (copied) {
            // 复制状态保持 1.5 秒后自动复位。
            delay(1500)
            copied = false
        }
    }
    // The test tag is set after the caller's modifier, so it overrides any tag the caller set.
    XfdmSettingsCard(modifier.testTag("about-device-info")) {
        AboutDeviceInfoRows(
            colors = colors,
            summary = title,
            copied = copied,
            about = about,
            onCopy = { text ->
                onCopy(text)
                copied = true
            }
        )
    }
}

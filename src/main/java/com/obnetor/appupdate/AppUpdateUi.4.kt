package com.obnetor.appupdate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import theme.ExtendedColors
import theme.SpacingTokens
import app.update.AppUpdateRelease

/**
 * 更新弹窗的内容：版本信息、更新说明和按当前状态显示的操作按钮。
 */
@Composable
fun ColumnScope.updateDialog(
    state: AppUpdateState,
    colors: ExtendedColors,
    release: AppUpdateRelease,
    currentVersion: String,
    onInstall: () -> Unit,
    onLater: () -> Unit,
    onCancel: () -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onManualDownload: () -> Unit
) {
    val spacing = SpacingTokens

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(brandFadeBrush(0.22f))
            .padding(
                start = spacing.spacingM,
                end = spacing.spacingM,
                top = spacing.spacingM,
                bottom = spacing.spacingXL,
            ),
        horizontalArrangement = Arrangement.spacedBy(spacing.spacingXL),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(size = 56.dp, shape = MaterialTheme.shapes.large)
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.spacingSM),
        ) {
            Text(
                text = statusText(state),
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = release.versionName,
                color = colors.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { markHeading() },
            )
            Text(
                text = "当前 $currentVersion · ${release.channel}",
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Weight with fill = false lets this middle part shrink and scroll when the notes are long, so
    // the header and buttons stay on screen, without stretching when the text is short.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.spacingM),
        verticalArrangement = Arrangement.spacedBy(spacing.spacingXL),
    ) {
        packageSizeBanner(release)
        // A null or blank update message shows nothing rather than an empty text line.
        release.updateMessage?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = colors.text2,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        ReleaseNotes(text = release.releaseNotes)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = spacing.spacingM,
                end = spacing.spacingM,
                top = spacing.spacingM,
                bottom = spacing.spacingXL,
            ),
        verticalArrangement = Arrangement.spacedBy(spacing.spacingL),
    ) {
        when (state.mode) {
            AppUpdateUiMode.Downloading -> {
                DownloadProgress(
                    state = state,
                    modifier = Modifier.padding(top = spacing.spacingL),
                    hint = "下载完成后会自动校验并提示安装",
                )
                // The extra top padding separates cancel from the progress hint above it.
                TextAction("取消", onCancel, modifier = Modifier.padding(top = spacing.spacingXS))
            }
            // Verifying and Installing share the busy indicator, but only Verifying offers cancel;
            // once installing, no cancel is shown.
            AppUpdateUiMode.Verifying, AppUpdateUiMode.Installing -> {
                busyStatus(describeState(state))
                if (state.mode == AppUpdateUiMode.Verifying) {
                    TextAction("取消", onCancel)
                }
            }
            AppUpdateUiMode.Optional -> {
                PrimaryUpdateButton("立即更新", onInstall)
                TextAction("以后再说", onLater)
            }
            else -> {
                Text(
                    text = describeState(state),
                    color = colors.text2,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = spacing.spacingXS),
                )
                // The primary button's label and action come from the state; the action may be any
                // one of the four callbacks, including onCancel.
                val (primaryLabel, primaryAction) = state.buildActionPair(
                    onAction1,
                    onAction2,
                    onAction3,
                    onCancel,
                )
                PrimaryUpdateButton(primaryLabel, primaryAction)
                // 主按钮本身不是取消时，再单独提供取消入口
                if (primaryAction != onCancel) {
                    TextAction(text = "取消", onClick = onCancel)
                }
            }
        }

        // The manual download link comes after the mode's own buttons and appears only in modes
        // listed in cancelableModes.
        if (state.mode in cancelableModes) {
            manualDownloadLink(onManualDownload, true)
        }
    }
}

/**
 * 设备信息卡片的内容：标题行、复制按钮和可选中的设备信息。
 */
@Composable
fun ColumnScope.aboutDeviceInfoCard(
    colors: ExtendedColors,
    copyText: String?,
    onCopy: (String) -> Unit,
    copied: MutableState<Boolean>,
    info: AppAboutDeviceInfo
) {
    val spacing = SpacingTokens

    Column(
        modifier = Modifier.padding(spacing.spacingXL),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier.weight(1f),
                text = "设备信息",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The button is disabled while copyText is null, so onCopy is never reached without
            // device text.
            XfdmButton(
                onClick = { invokeAndSetFlag(onCopy, copyText, copied) },
                buttonStyle = ButtonDefaults2.ghost(),
                modifier = Modifier.testTag("copy-device-info"),
                enabled = copyText != null,
                text = when {
                    // The copied check comes first, so "已复制" shows even if copyText is null at
                    // that moment.
                    isCopied(copied) -> "已复制"
                    copyText == null -> "读取中…"
                    else -> "复制全部"
                },
            )
        }
        // The device info is selectable, so part of it can be copied by hand as well as all at
        // once.
        SelectionContainer {
            DeviceInfoSection(info)
        }
    }
}

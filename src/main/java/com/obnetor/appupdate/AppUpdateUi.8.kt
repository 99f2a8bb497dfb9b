package com.obnetor.appupdate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import kotlin.text.Regex

/** Matches a leading bullet or numbered list marker. */
val listMarkerRegex = Regex("^(?:[-*\u2022\u00b7]|\\d+[.)\u3001])\\s*")

/** Renders a non-dismissible full-screen update gate. */
@Composable
fun BlockingUpdateScreen(
    state: AppUpdateUiState,
    currentVersion: String,
    onUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onRetry: () -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onContinueInstall: () -> Unit,
    onOpenWebsite: () -> Unit,
    onOpenOfficialChannel: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier,
) {
    val colors = AppTheme.colors
    // Only Blocked and Integrity drop the brand look. They get no header fade, and a neutral icon
    // tile replaces the app icon.
    val isBrandScreen = state.mode != AppUpdateUiMode.Blocked && state.mode != AppUpdateUiMode.Integrity
    // Downloading, Installing and Idle show no primary button because their footer shows progress
    // or a busy status instead. Every mode not listed falls through to the update action,
    // including Required.
    val primaryAction = when (state.mode) {
        AppUpdateUiMode.Downloading,
        AppUpdateUiMode.Installing,
        AppUpdateUiMode.Idle,
        -> null

        AppUpdateUiMode.Blocked -> "前往官网" to onOpenWebsite
        AppUpdateUiMode.Integrity -> "前往官方渠道" to onOpenOfficialChannel
        AppUpdateUiMode.Failed -> when {
            // The package_mismatch code is checked before isFailureRecoverable, so it always leads
            // to the official channel, even when the failure is marked recoverable.
            state.failureCode == "package_mismatch" -> "前往官方渠道" to onOpenOfficialChannel
            state.isFailureRecoverable -> buildActionPair(state, onRetry, onOpenPermissionSettings, onContinueInstall, onCancelDownload)
            else -> "退出应用" to onExit
        }

        AppUpdateUiMode.AwaitingPermission -> "打开安装权限设置" to onOpenPermissionSettings
        AppUpdateUiMode.AwaitingConfirmation -> "继续系统安装" to onContinueInstall
        else -> "立即更新" to onUpdate
    }
    // Downloading offers cancel as its secondary action, and Failed and Required offer network
    // settings. All other modes have no secondary link.
    val secondaryAction = when (state.mode) {
        AppUpdateUiMode.Downloading -> "取消下载" to onCancelDownload
        AppUpdateUiMode.Failed,
        AppUpdateUiMode.Required,
        -> "网络设置" to onOpenNetworkSettings

        else -> null
    }
    // The exit link compares by reference with onExit, so when an unrecoverable failure already
    // makes exit the primary button, the footer does not repeat it.
    val showExplicitExit = state.mode in blockingModes && primaryAction?.second !== onExit

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .testTag("app-update-blocking-screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fade is the Box's first child, so the content column draws over it.
        if (isBrandScreen) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .background(brandFadeBrush(0.20f)),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The weight makes this scrolling column take whatever height the footer leaves, which
            // keeps the footer pinned at the bottom. Because widthIn comes before fillMaxWidth,
            // the content fills the width only up to 680dp.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = SpacingTokens.edgePadding(),
                        top = 72.dp,
                        end = SpacingTokens.edgePadding(),
                        bottom = SpacingTokens.bottomPadding(),
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                if (isBrandScreen) {
                    AppIcon(size = 80.dp, shape = MaterialTheme.shapes.extraLarge, filled = true)
                } else {
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .clip(MaterialTheme.shapes.extraLarge)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(
                                if (state.mode == AppUpdateUiMode.Integrity) AppIcons.integrityIcon() else AppIcons.updateIcon(),
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = colors.text2,
                        )
                    }
                }
                // Heading semantics let accessibility services announce the title as a heading.
                Text(
                    text = getUpdateTitle(state),
                    modifier = Modifier
                        .padding(top = SpacingTokens.edgePadding())
                        .semantics { applyHeadingSemantics(this) },
                    style = MaterialTheme.typography.headlineSmall,
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = getStatusDescription(state),
                    modifier = Modifier.padding(top = SpacingTokens.itemGap()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.text2,
                    textAlign = TextAlign.Center,
                )
                val update = state.update
                val release = update?.release
                // The version card and the release notes need both the update and its release. If
                // either is null, only the title and status text are shown.
                if (update != null && release != null) {
                    VersionCompareCard(
                        release = release,
                        currentVersion = currentVersion,
                        modifier = Modifier.padding(top = SpacingTokens.edgePadding()),
                    )
                    ReleaseNotes(
                        text = release.releaseNotes,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp),
                    )
                }
            }

            Column(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .drawDividerLine(colors.strokeSub)
                    .padding(
                        start = SpacingTokens.edgePadding(),
                        top = SpacingTokens.topPadding(),
                        end = SpacingTokens.edgePadding(),
                        bottom = SpacingTokens.bottomPadding(),
                    ),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap()),
                horizontalAlignment = Alignment.Start,
            ) {
                // Downloading shows a progress view, and Installing and Idle show a busy status.
                // Other modes add nothing here.
                when (state.mode) {
                    AppUpdateUiMode.Downloading -> DownloadProgress(state)
                    AppUpdateUiMode.Installing,
                    AppUpdateUiMode.Idle,
                    -> busyStatus(describeState(state))

                    else -> Unit
                }
                // Only the modes that wait on the user or have failed repeat the state description
                // above the button.
                if (state.mode == AppUpdateUiMode.Failed ||
                    state.mode == AppUpdateUiMode.AwaitingPermission ||
                    state.mode == AppUpdateUiMode.AwaitingConfirmation
                ) {
                    Text(
                        text = describeState(state),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text2,
                        textAlign = TextAlign.Center,
                    )
                }
                if (primaryAction != null) PrimaryUpdateButton(primaryAction.first, primaryAction.second)
                // The Required and Integrity modes add a note under the primary button. Integrity
                // explains that the system may require uninstalling the old version first.
                if (state.mode == AppUpdateUiMode.Required || state.mode == AppUpdateUiMode.Integrity) {
                    Text(
                        text = if (state.mode == AppUpdateUiMode.Integrity) "签名不一致时 Android 可能要求先卸载旧版本；请先确认重要本地数据已同步。" else "此版本无法跳过，更新完成后即可继续使用。",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text3,
                        textAlign = TextAlign.Center,
                    )
                }
                // The manual download link always opens the official channel, whatever the primary
                // action is.
                if (state.mode in cancelableModes) {
                    manualDownloadLink(
                        onClick = onOpenOfficialChannel,
                    )
                }
                // The row is drawn only when it has at least one link.
                if (secondaryAction != null || showExplicitExit) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowGap(), Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (secondaryAction != null) FooterLink(secondaryAction.first, secondaryAction.second)
                        // The divider appears only when both the secondary link and the exit link
                        // are shown.
                        if (secondaryAction != null && showExplicitExit) Box(modifier = Modifier.size(width = 1.dp, height = 12.dp).background(colors.stroke))
                        if (showExplicitExit) FooterLink("退出应用", onExit)
                    }
                }
            }
        }
    }
}

package com.obnetor.appupdate

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRow
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRowDivider
import icons.AppIcons
import app.timeformat.TimeFormatter
import app.update.AppUpdateRelease
import theme.ExtendedColors
import theme.SpacingTokens
import java.time.Instant
import java.util.Locale

// 更新检查卡片 / Update check card
@Composable
private fun UpdateCardContent(
    release: AppUpdateRelease,
    colors: ExtendedColors,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(SpacingTokens.xl),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(AppIcons.NewVersion),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // Weight 1 lets the text column take all the width the icon leaves.
            Column(modifier = Modifier.weight(1f).padding(start = SpacingTokens.lg)) {
                Text(
                    text = "发现新版本 ${release.versionName}",
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary,
                )

                // Copying into a local val lets the compiler smart-cast it to non-null inside the
                // branch.
                val patch = release.patch
                if (patch != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
                    ) {
                        DeltaUpdateBadge()
                        Text(
                            text = buildAnnotatedString {
                                append("${release.channel} · ")
                                // With a patch, the full APK size is struck through and the
                                // smaller patch download size is highlighted, so the user sees
                                // what delta updating saves.
                                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                                    append("原 ${formatBytes(release.apkSizeBytes)}")
                                }
                                append(" · ")
                                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = colors.success)) {
                                    append("需下载 ${formatBytes(patch.patchSizeBytes)}")
                                }
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.text3,
                        )
                    }
                } else {
                    Text(
                        text = "${release.channel} · ${formatBytes(release.apkSizeBytes)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text3,
                    )
                }
            }
        }
        XfdmButton(
            text = "立即更新",
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SpacingTokens.lg),
            size = XfdmButtonSize.Large,
            colors = ButtonDefaults2.primary(),
        )
    }
}

/**
 * Only Optional and Downloading get fixed headlines; every other mode reuses the summary text.
 */
private fun statusText(state: AppUpdateUiState): String {
    return when (state.mode) {
        AppUpdateUiMode.Optional -> "发现新版本"
        AppUpdateUiMode.Downloading -> "正在下载新版本"
        else -> summaryText(state)
    }
}

// ─── 关于页面 /Settings Page ─────────────────────────────────────

@Composable
private fun UpdateSettingsContent(
    channel: XfdmAppUpdateChannel,
    onChannelChange: (XfdmAppUpdateChannel) -> Unit,
    onNetworkAuditClick: (() -> Unit)?,
    uriHandler: UriHandler,
    settingsCard: ColumnScope,
) {
    with(settingsCard) {
        AppUpdateChannelRow(currentChannel = channel, onChannelChange = onChannelChange)

        // The divider sits inside the condition so that leaving out the audit row also leaves out
        // its separator.
        if (onNetworkAuditClick != null) {
            XfdmSettingsRowDivider()
            XfdmSettingsRow(
                icon = AppIcons.ServiceStatus,
                title = "服务状态",
                showDetailChevron = false,
                onClick = onNetworkAuditClick,
            )
        }

        XfdmSettingsRowDivider()
        XfdmSettingsRow(
            icon = AppIcons.Website,
            title = "官方网站",
            showDetailChevron = false,
            onClick = { uriHandler.openUri("https://www.anime-portal.example") },
        )
    }
}

// ─── 辅助函数 / Helpers ──

private val FloatingDividerThickness = 0.7.dp

// 在顶部边缘绘制一条细分隔线
private fun Modifier.drawDividerLine(color: Color): Modifier {
    // drawBehind paints beneath the content, and y = 0 puts the line on the top edge across the
    // full width.
    return drawBehind {
        val endX = size.width
        drawLine(
            color = color,
            start = Offset(x = 0f, y = 0f),
            end = Offset(x = endX, y = 0f),
            strokeWidth = FloatingDividerThickness.toPx(),
        )
    }
}

// APP Icon

@Composable
internal fun AppIcon(
    size: Float,
    shape: androidx.compose.ui.graphics.Shape,
    elevation: Boolean = false,
) {
    // The shadow comes before size and clip in the chain, so clipping the image to the shape does
    // not cut off the shadow drawn around it.
    val shadowModifier = if (elevation) {
        Modifier.shadow(
            elevation = 12.dp,
            shape = shape,
        )
    } else {
        Modifier
    }

    Image(
        painter = painterResource(id = R.drawable.ic_launcher_art),
        contentDescription = "稀饭动漫",
        modifier = Modifier
            .then(shadowModifier)
            .size(size.dp)
            .clip(shape),
    )
}

// 辅助扩展 /Auxiliary Expansion

private fun formatBytes(bytes: Long): String {
    // Thresholds are binary (1024 per step), and Locale.US keeps "." as the decimal point in any
    // locale: 1536 gives "1.5 KB", 1048576 gives "1.0 MB", and anything under 1024, including
    // negative values, is shown raw, such as "512 B".
    return when {
        bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(Locale.US, bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024L * 1024 -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024))
        bytes >= 1024L -> "%.1f KB".format(Locale.US, bytes / 1024.0)
        else -> "$bytes B"
    }
}

private fun formatUpdateSummary(state: AppUpdateUiState): String {
    val basic = "${formatBytes(state.bytesDownloaded)} / ${formatBytes(state.totalBytes)}"
    // The speed suffix appears only when a rate is known and positive, so a null or zero rate
    // leaves just the progress: "1.5 MB / 10.0 MB · 512.0 KB/s" versus "1.5 MB / 10.0 MB".
    val speedSuffix = state.bytesPerSecond
        ?.takeIf { it > 0L }
        ?.let { "${formatBytes(it)}/s" }
    return if (speedSuffix != null) "$basic · $speedSuffix" else basic
}

internal fun formatLastCheckTime(epochSecond: Long?): String {
    // Null means no check has happened yet.
    if (epochSecond == null) return "上次检查更新：尚未检查"
    // The value is in epoch seconds, not milliseconds.
    val time = TimeFormatter.format(Instant.ofEpochSecond(epochSecond))
    return "上次检查更新：$time"
}

package com.obnetor.appupdate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import theme.AppSpacing
import theme.AppTheme
import app.update.AppUpdateRelease

/** Marks a node as a heading for accessibility services. */
val HeadingSemantics: SemanticsPropertyReceiver.() -> Unit = {
    heading()
}

/** Passes the (required) device ID to [onDeviceId] and flags the action as handled. */
fun handleDeviceIdClick(
    onDeviceId: (String) -> Unit,
    deviceId: String?,
    handled: MutableState<Boolean>
) {
    // A null ID throws IllegalArgumentException before the flag is set, so handled stays false.
    // The flag is also left false if the callback throws.
    onDeviceId(requireNotNull(deviceId))
    handled.value = true
}

/** Detail rows shown inside the about-device card. */
@Composable
fun AboutDeviceInfoDetails(info: AppAboutDeviceInfo) {
    Column(
        modifier = Modifier.padding(top = AppSpacing.itemGap),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.itemGap),
        horizontalAlignment = Alignment.Start
    ) {
        // Blank values fall back to a placeholder so a row never renders empty.
        InfoRow("设备品牌", info.brand.ifBlank { "未知" })
        InfoRow("设备型号", info.model.ifBlank { "未知" })
        InfoRow("安卓版本", info.androidVersion.ifBlank { "未知" })
        // A null or blank ID shows a loading text rather than the placeholder, since the ID may
        // still be on its way.
        InfoRow("设备 ID", info.deviceId?.takeIf { it.isNotBlank() } ?: "读取中…")
    }
}

/**
 * Card comparing the installed version with the release, followed by the download size. A delta
 * patch changes which size is emphasised.
 */
@Composable
fun VersionCompareCard(
    release: AppUpdateRelease,
    currentVersion: String,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(AppSpacing.cardPadding),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sectionGap),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both side columns take equal weight, so the arrow sits centred between them whatever
            // the version lengths.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.labelGap),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "当前版本",
                    color = colors.text3,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = currentVersion,
                    color = colors.text2,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Text(
                text = "→",
                color = colors.text4,
                style = MaterialTheme.typography.titleMedium
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.labelGap),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = "新版本",
                    color = colors.text3,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = release.versionName,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
        HorizontalDivider(thickness = 0.7.dp, color = colors.stroke)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.itemGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading the property once into a local lets the compiler smart-cast it to non-null
            // below.
            val patch = release.partialPatch
            if (patch != null) {
                // Delta update: show the patch size and strike through the full package size
                DeltaBadge()
                // The weighted text takes the spare width, pushing the size to the row's end.
                Text(
                    text = "需下载 " + formatFileSize(patch.patchSizeBytes),
                    modifier = Modifier.weight(1f),
                    color = colors.positive,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The full package size stays visible but struck through, for comparison with the
                // patch size.
                Text(
                    text = formatFileSize(release.apkSizeBytes),
                    color = colors.text3,
                    textDecoration = TextDecoration.LineThrough,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Without a patch the whole APK is downloaded, so its name and full size are
                // shown.
                Text(
                    text = "安装包 · " + release.apkName,
                    modifier = Modifier.weight(1f),
                    color = colors.text2,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = formatFileSize(release.apkSizeBytes),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

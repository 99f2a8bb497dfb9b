package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.profile.EpisodeUtils
import app.profile.ProfileContinueWatchingItem
import com.obnetor.xfdm.core.ui.component.XfdmContinueCard
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import icons.AppIcons
import theme.SpacingTokens

val contentTopPadding: Dp =
    SpacingTokens.itemSpacing + 40.dp + SpacingTokens.edgeSpacing

@Composable
fun ProfileOfflineFallback(
    title: String,
    isOnline: Boolean,
    onRetry: () -> Unit,
    onDownloadManagement: () -> Unit,
    onToolkit: () -> Unit,
    onSettings: () -> Unit,
    showToolkit: Boolean,
    showSettings: Boolean,
) {
    ProfileStandardCard {
        Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
            // The retry action appears only while offline.
            if (!isOnline) {
                androidx.compose.material3.TextButton(onClick = onRetry) {
                    Text(text = ProfileLoadingLabel)
                }
            }
            // Download management is always shown and enabled, whether or not the device is
            // online.
            DownloadManagementButton(onDownloadManagement)
            if (showToolkit) {
                ToolkitButton(item = ProfileToolkitDebugItem, onToolkit = onToolkit)
            }
            // Settings reuses the toolkit button layout with its own item and callback.
            if (showSettings) {
                ToolkitButton(item = ProfileSettingsDebugItem, onToolkit = onSettings)
            }
        }
    }
}

@Composable
private fun DownloadManagementButton(onDownloadManagement: () -> Unit) {
    ProfileActionRow(
        title = "下载管理",
        icon = AppIcons.download,
        enabled = true,
        onClick = onDownloadManagement,
    )
}

// ── Payment method state ──────────────────────────────────────────────────────

@Composable
fun rememberPaymentMethodState(): MutableState<String> =
    androidx.compose.runtime.remember { mutableStateOf("Alipay") }

@Composable
fun ProfileStatsDivider(color: Color) {
    // A 1dp-wide, 32dp-tall vertical rule filled with the given color.
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(32.dp)
            .background(color),
    )
}

// ── Continue watching preview section ─────────────────────────────────────────

@Composable
fun ContinueWatchingPreview(
    items: List<ProfileContinueWatchingItem>,
    enabled: Boolean,
    onViewAll: () -> Unit,
    onItemClick: (ProfileContinueWatchingItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        XfdmSectionHeader(
            title = "继续观看",
            actionLabel = "全部",
            onAction = onViewAll,
        )
        when {
            // Checked before the empty case, so while enabled is true the loading message shows
            // even when items is non-empty.
            enabled -> loadingState("正在加载观看记录")
            items.isEmpty() -> emptyState("还没有观看记录")
            else -> {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most six cards are shown, in list order; the rest are reached through the
                    // "全部" action.
                    items.take(6).forEach { item ->
                        XfdmContinueCard(
                            title = item.animeTitle,
                            coverUrl = item.thumbnailUrl ?: item.animeCoverUrl,
                            subtitle = "${EpisodeUtils.describeEpisode(item)} · ${(item.progressRatio() * 100).toInt()}%",
                            progress = item.progressRatio(),
                            onClick = { onItemClick(item) },
                            modifier = Modifier.testTag("profile_continue_watching_card_${item.animeId}"),
                        )
                    }
                }
            }
        }
    }
}

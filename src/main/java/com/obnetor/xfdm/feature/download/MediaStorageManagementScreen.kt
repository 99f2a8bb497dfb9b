/*
 * Renders the storage management settings page. The route collects UI state from the view model
 * and binds each user action to one of its methods. The stateless screen draws a usage summary
 * with a proportional bar and a legend, then the cache-intensity, network and parallel-download
 * settings, per-category cache rows and the delete actions. Clear and delete buttons only raise
 * local confirmation flags; the real callback runs from the dialog's confirm handler. A feedback
 * message in state is shown once in a snackbar and then reported back, and a predictive back
 * gesture slides and fades the page while the user drags.
 */
package com.obnetor.xfdm.feature.download

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRowDivider
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSectionLabel
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSwitchRow
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmSegmentedControl
import com.obnetor.xfdm.core.ui.component.xfdmSettingsPageColor
import icons.AppIcons
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Reserve colour alpha used in the bar while storage is low, so the reserved band stands out more
 * than in the normal state.
 */
private const val emphasizedAlpha = 0.5f
/**
 * Default reserve colour alpha, used by the bar when storage is not low and always used by the
 * legend swatch.
 */
private const val dimmedAlpha = 0.22f

@Composable
fun MediaStorageManagementRoute(
    onBack: () -> Unit,
    onManageDownloads: () -> Unit,
    viewModel: MediaStorageManagementViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection stops reading the flow while the lifecycle is below its active
    // state, so the screen does not recompose in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Every screen action is a method reference on the view model, so the screen itself never
    // touches the view model and can be driven with plain state.
    MediaStorageManagementScreen(
        state = state,
        onBack = onBack,
        onManageDownloads = onManageDownloads,
        onDeleteAllDownloads = viewModel::deleteAll,
        onClearStreamingCache = viewModel::clearStreamingCache,
        onClearImageCache = viewModel::clearImageCache,
        onCacheLevelChange = viewModel::setCacheLevel,
        onOnlineWifiChange = viewModel::setOnlineMediaCacheWifiOnly,
        onOfflineWifiChange = viewModel::setOfflineDownloadsWifiOnly,
        onParallelChange = viewModel::setOfflineDownloadsMaxParallel,
        onFeedbackShown = viewModel::dismissFeedback,
    )
}

/**
 * Builds the colour key for the usage bar; only the reserve entry is tappable, and it opens the
 * reserve help dialog through onReserveHelp.
 */
@Composable
private fun StorageLegend(summary: MediaStorageManagementState, onReserveHelp: () -> Unit) {
    val colors = AppTheme.extendedColors()
    // Entries follow the same order and colours as the segments in StorageBar, so each swatch
    // lines up with its band.
    val entries = buildList {
        add(StorageLegendEntry("离线下载", MaterialTheme.colorScheme.primary))
        add(StorageLegendEntry("视频缓存", colors.storageVideoGradient.last()))
        add(StorageLegendEntry("图片缓存", colors.storageImageGradient.last()))
        add(StorageLegendEntry("其他应用", colors.storageNeutral))
        add(StorageLegendEntry("剩余空间", MaterialTheme.colorScheme.surfaceVariant))
        // The reserve entry is added only when some space is reserved, which matches the bar,
        // where a zero reserve segment is not drawn.
        if (summary.reservedBytes > 0L) {
            add(
                StorageLegendEntry(
                    label = "保留空间",
                    color = colors.danger.copy(alpha = dimmedAlpha),
                    showsReserveHelp = true,
                ),
            )
        }
    }
    // FlowRow wraps entries onto further lines when the card is too narrow to fit all six labels.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SpacingTokens.large,
                top = SpacingTokens.medium,
                end = SpacingTokens.large,
                bottom = SpacingTokens.large,
            ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.large),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
    ) {
        // Only the reserve entry gets the debounced click and the test tag; every other entry uses
        // a bare Modifier and does not respond to taps.
        entries.forEach { entry ->
            Row(
                modifier = if (entry.showsReserveHelp) {
                    Modifier
                        .debouncedClickable(onClick = onReserveHelp)
                        .testTag("storage-reserve-help")
                } else {
                    Modifier
                },
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 10dp circular colour swatch for this entry.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(entry.color),
                )
                Text(
                    text = entry.label,
                    color = colors.text2,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The help icon is the visual cue that this one entry can be tapped.
                if (entry.showsReserveHelp) {
                    Icon(
                        painter = painterResource(AppIcons.helpIcon()),
                        contentDescription = "保留空间说明",
                        modifier = Modifier.size(14.dp),
                        tint = colors.text3,
                    )
                }
            }
        }
    }
}

/**
 * Shows one storage category: an icon tile, a title and subtitle, a size, and an optional action.
 * The action is shown only when both actionLabel and onAction are non-null. In that case, tapping
 * the row or the button runs the same onAction.
 */
@Composable
private fun StorageRow(
    iconRes: Int,
    brush: Brush?,
    title: String,
    subtitle: String,
    sizeText: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    actionTag: String? = null,
) {
    val colors = AppTheme.extendedColors()
    // The row-level click uses the same non-null check as the button, so a row never becomes
    // clickable without a visible button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (actionLabel != null && onAction != null) Modifier.debouncedClickable(onClick = onAction) else Modifier)
            .padding(SpacingTokens.medium),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null brush falls back to a solid neutral fill, as used for the other app data row.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(brush ?: solidGradientBrush(colors.storageNeutral)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colors.onMedia,
            )
        }
        // The weight gives the title column all the leftover width, which keeps the size text and
        // button at the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = SpacingTokens.extraSmall),
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = sizeText,
            color = colors.text2,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The button repeats the row's action, so users who aim for the button and users who tap
        // the row get the same result.
        if (actionLabel != null && onAction != null) {
            XfdmButton(
                text = actionLabel,
                onClick = onAction,
                modifier = if (actionTag != null) Modifier.testTag(actionTag) else Modifier,
                size = XfdmButtonSize.Small,
                colors = ButtonDefaults2.neutral(),
            )
        }
    }
}

/**
 * Emits the header text, the usage bar, the optional low-space warning and the legend in that
 * order. Only the header is wrapped in its own Column; the other three are emitted as siblings in
 * the caller's layout.
 */
@Composable
private fun StorageSummary(state: MediaStorageManagementState, onReserveHelp: () -> Unit) {
    val colors = AppTheme.extendedColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SpacingTokens.large,
                top = SpacingTokens.large,
                end = SpacingTokens.large,
            ),
    ) {
        // softWrap off and one line keep a long size string from pushing the layout down.
        Text(
            text = "已使用 ${formatByteSize(state.usedBytes)}",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = buildString {
                // A non-positive total is treated as not yet loaded, so a loading message is shown
                // instead of zero-sized figures.
                if (state.totalBytes > 0L) {
                    append("设备可用 ${formatByteSize(state.availableBytes)} / ${formatByteSize(state.totalBytes)}")
                    // The reserve suffix is appended only when a reserve exists.
                    if (state.reservedBytes > 0L) {
                        append(" · 保留 ${formatByteSize(state.reservedBytes)}")
                    }
                } else {
                    append("正在读取")
                }
            },
            modifier = Modifier.padding(top = SpacingTokens.extraSmall),
            color = colors.text3,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    StorageBar(state)
    if (state.isStorageLow) {
        ReserveWarning(state)
    }
    StorageLegend(state, onReserveHelp)
}

/**
 * Splits total device space into six weighted bands. Example: total 100 GB, available 30,
 * downloads 10, video cache 5, image cache 2, reserved 8. Then other = 70 − 17 = 53 and free = 30
 * − 8 = 22, so the weights 10, 5, 2, 53, 22 and 8 sum back to the 100 GB total.
 */
@Composable
private fun StorageBar(state: MediaStorageManagementState) {
    val colors = AppTheme.extendedColors()
    val trackBackground = MaterialTheme.colorScheme.surfaceVariant
    // Used space minus the three app categories gives everything else on the device. This can go
    // negative when the app figures exceed the used space, which is why it is clamped on the next
    // line.
    val otherBytes = (state.totalBytes - state.availableBytes)
        .coerceAtLeast(0L) - state.downloadBytes - state.streamingCacheBytes - state.imageCacheBytes
    val otherBytesClamped = otherBytes.coerceAtLeast(0L)
    // The reserve is capped to the available space and then subtracted from it, so free and
    // reserved never double count. With 30 GB available and a 40 GB reserve, the reserve becomes
    // 30 and free becomes 0.
    val reservedBytes = state.reservedBytes.coerceAtMost(state.availableBytes).coerceAtLeast(0L)
    val availableBytes = (state.availableBytes - reservedBytes).coerceAtLeast(0L)
    // The list order matters: the reserve must stay last, because the separator and tag logic
    // below identify it by lastIndex.
    val segments = listOf(
        MaterialTheme.colorScheme.primary to state.downloadBytes,
        colors.storageVideoGradient.last() to state.streamingCacheBytes,
        colors.storageImageGradient.last() to state.imageCacheBytes,
        colors.storageNeutral to otherBytesClamped,
        trackBackground to availableBytes,
        colors.danger.copy(alpha = if (state.isStorageLow) emphasizedAlpha else dimmedAlpha) to reservedBytes,
    )
    // The rounded clip shapes both ends of the bar. The track colour shows through when every
    // segment is zero, for example before sizes are loaded.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SpacingTokens.large,
                top = SpacingTokens.medium,
                end = SpacingTokens.large,
            )
            .height(10.dp)
            .clip(CircleShape)
            .background(trackBackground)
            .testTag("storage-usage-bar"),
    ) {
        Row(Modifier.fillMaxSize()) {
            // Zero-byte segments are skipped rather than given weight 0, because Compose's Row
            // weight modifier rejects non-positive weights. An empty category therefore takes no
            // width.
            segments.forEachIndexed { index, (color, bytes) ->
                if (bytes > 0L) {
                    // The last segment is the reserved space, drawn with a leading separator line.
                    val isReserveSegment = index == segments.lastIndex
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(bytes.toFloat())
                            .background(color)
                            .then(
                                if (isReserveSegment) {
                                    // Content is drawn first, so the danger-coloured line at x = 0
                                    // sits on top of the band's fill and marks the reserve
                                    // boundary.
                                    Modifier.drawWithContent {
                                        drawContent()
                                        drawLine(
                                            color = colors.danger,
                                            start = Offset(0f, 0f),
                                            end = Offset(0f, size.height),
                                            strokeWidth = 1.dp.toPx(),
                                        )
                                    }
                                } else {
                                    Modifier
                                },
                            )
                            .then(
                                if (isReserveSegment) {
                                    Modifier.testTag("storage-reserve-band")
                                } else {
                                    Modifier
                                },
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Shown only when state.isStorageLow; the message embeds the reserved size so the user knows how
 * much space must be freed.
 */
@Composable
private fun ReserveWarning(state: MediaStorageManagementState) {
    val colors = AppTheme.extendedColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SpacingTokens.large,
                top = SpacingTokens.small,
                end = SpacingTokens.large,
            )
            .testTag("storage-reserve-warning"),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.warningIcon()),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = colors.danger,
        )
        Text(
            text = "可用空间已进入保留的 ${formatByteSize(state.reservedBytes)}，新下载与在线缓存写入已暂停",
            color = colors.danger,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Two identical gradient stops give a uniform fill that can be passed wherever a Brush is
 * expected.
 */
private fun solidGradientBrush(color: Color): Brush = Brush.linearGradient(listOf(color, color))

/**
 * Uses 1024-based units, picking the largest unit the value reaches. Only GB keeps a decimal
 * place; MB and KB are rounded half-up, so 1,572,864 bytes (1.5 MB) prints as "2 MB" and 1,048,575
 * bytes prints as "1024 KB". Values below 1024, including negatives, print raw bytes. The default
 * locale decides the decimal separator.
 */
internal fun formatByteSize(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.1f GB".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.0f MB".format(bytes / 1_048_576.0)
    bytes >= 1024L -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * Stateless apart from the dialog visibility flags and predictive back progress held here. The
 * setting and feedback callbacks default to no-ops, so callers such as previews can omit them.
 */
@Composable
internal fun MediaStorageManagementScreen(
    state: MediaStorageManagementState,
    onBack: () -> Unit,
    onManageDownloads: () -> Unit,
    onDeleteAllDownloads: () -> Unit,
    onClearStreamingCache: () -> Unit,
    onClearImageCache: () -> Unit,
    onCacheLevelChange: (XfdmMediaCacheLevel) -> Unit = {},
    onOnlineWifiChange: (Boolean) -> Unit = {},
    onOfflineWifiChange: (Boolean) -> Unit = {},
    onParallelChange: (Int) -> Unit = {},
    onFeedbackShown: () -> Unit = {},
) {
    // Each confirmation dialog has its own flag, and buttons only set these flags. The actual
    // clear or delete callback runs from the matching dialog's confirm handler.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showStreamingConfirm by remember { mutableStateOf(false) }
    var showImageConfirm by remember { mutableStateOf(false) }
    var showReserveHelp by remember { mutableStateOf(false) }
    // The raw gesture progress goes through a 150ms tween, so the reset to 0 after a cancel or
    // commit animates back instead of snapping.
    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    val predictiveBackProgressAnimated by animateFloatAsState(
        targetValue = predictiveBackProgress,
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.easing()),
        label = "storage-predictive-back-progress",
    )
    // collect suspends while the gesture is in progress. It returns normally when the back is
    // committed, which then calls onBack. A cancelled gesture ends the flow with an exception,
    // which skips onBack. The finally block resets the progress in both cases.
    PredictiveBackHandler(enabled = true) { backEvent ->
        try {
            backEvent.collect { event ->
                predictiveBackProgress = event.progress
            }
            onBack()
        } finally {
            predictiveBackProgress = 0f
        }
    }
    val colors = AppTheme.extendedColors()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message, so a new message restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed or times out, and only then is onFeedbackShown called. An identical
    // message shown again appears again only if the state passes through null in between.
    LaunchedEffect(state.feedback) {
        state.feedback?.let { message ->
            snackbar.showSnackbar(message)
            onFeedbackShown()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // At full progress the page shifts 48dp right and fades to 0.88 alpha; at 0.5 it
                // shifts 24dp and the alpha is 0.94.
                translationX = 48.dp.toPx() * predictiveBackProgressAnimated
                alpha = 1f - (predictiveBackProgressAnimated * 0.12f)
            }
            .background(xfdmSettingsPageColor())
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = SpacingTokens.large),
    ) {
        XfdmPageHeader(title = "存储管理", onBackClick = onBack)
        // The summary's help tap only sets a flag; the reserve help dialog further down reads that
        // flag.
        XfdmSettingsCard(modifier = Modifier.padding(top = SpacingTokens.small)) {
            StorageSummary(
                state = state,
                onReserveHelp = { showReserveHelp = true },
            )
        }
        XfdmSettingsSectionLabel(
            text = "缓存力度",
            modifier = Modifier.padding(top = SpacingTokens.extraLarge),
        )
        CacheIntensitySlider(
            level = state.cacheLevel,
            onLevelChange = onCacheLevelChange,
        )

        XfdmSettingsSectionLabel(
            text = "网络使用",
            modifier = Modifier.padding(top = SpacingTokens.extraLarge),
        )
        XfdmSettingsCard {
            XfdmSettingsSwitchRow(
                title = "仅使用 Wi-Fi 缓存",
                checked = state.onlineMediaCacheWifiOnly,
                onCheckedChange = onOnlineWifiChange,
                subtitle = if (state.onlineMediaCacheWifiOnly) {
                    "仅在 Wi-Fi 下写入新的在线视频缓存"
                } else {
                    "Wi-Fi 与移动网络都可写入在线视频缓存"
                },
                testTag = "storage-online-cache-wifi-only",
                switchTestTag = "storage-online-cache-wifi-only-switch",
            )
            XfdmSettingsRowDivider(startIndent = SpacingTokens.large)
            XfdmSettingsSwitchRow(
                title = "仅使用 Wi-Fi 离线下载",
                checked = state.offlineDownloadsWifiOnly,
                onCheckedChange = onOfflineWifiChange,
                subtitle = if (state.offlineDownloadsWifiOnly) {
                    "移动网络下会等待 Wi-Fi 后继续下载"
                } else {
                    "Wi-Fi 与移动网络都可继续离线下载"
                },
                testTag = "storage-offline-download-wifi-only",
                switchTestTag = "storage-offline-download-wifi-only-switch",
            )
            XfdmSettingsRowDivider(startIndent = SpacingTokens.large)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(SpacingTokens.large)
                    .testTag("storage-offline-download-parallel"),
            ) {
                Text(
                    text = "同时下载任务数",
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = "离线下载可并行传输的剧集数量",
                    modifier = Modifier.padding(top = SpacingTokens.extraSmall),
                    color = colors.text2,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Options are "1" to "5". The stored value minus one, clamped to 0..4, picks the
                // segment, so a stored 0 shows "1" and 9 shows "5". A tap on index 2 sends 3 back.
                XfdmSegmentedControl(
                    options = (1..5).map(Int::toString),
                    selectedIndex = (state.offlineDownloadsMaxParallel - 1).coerceIn(0, 4),
                    onSelected = { onParallelChange(it + 1) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.small),
                )
            }
        }

        XfdmSettingsSectionLabel(
            text = "缓存",
            modifier = Modifier.padding(top = SpacingTokens.extraLarge),
            detail = if (state.totalCacheBytes > 0L) "可清理 ${formatByteSize(state.totalCacheBytes)}" else null,
        )
        XfdmSettingsCard {
            // The clear action only opens the streaming confirmation; the cache is cleared from
            // that dialog's confirm handler.
            StorageRow(
                iconRes = AppIcons.streamingIcon(),
                brush = Brush.linearGradient(colors.storageVideoGradient),
                title = "在线视频缓存",
                subtitle = "播放产生的临时数据",
                sizeText = formatByteSize(state.streamingCacheBytes),
                actionLabel = "清除",
                onAction = { showStreamingConfirm = true },
                actionTag = "storage-clear-streaming",
            )
            XfdmSettingsRowDivider()
            // Same pattern as the streaming row, backed by showImageConfirm and the image
            // confirmation dialog.
            StorageRow(
                iconRes = AppIcons.imageIcon(),
                brush = Brush.linearGradient(colors.storageImageGradient),
                title = "图片资源缓存",
                subtitle = "海报、封面等图片",
                sizeText = formatByteSize(state.imageCacheBytes),
                actionLabel = "清除",
                onAction = { showImageConfirm = true },
                actionTag = "storage-clear-images",
            )
        }

        XfdmSettingsSectionLabel(
            text = "离线内容",
            modifier = Modifier.padding(top = SpacingTokens.extraLarge),
        )
        XfdmSettingsCard {
            // No actionTag is passed, so the manage button carries no test tag; the row and the
            // button both call onManageDownloads directly, with no confirmation.
            StorageRow(
                iconRes = AppIcons.downloadIcon(),
                brush = Brush.linearGradient(colors.brandGradient),
                title = "离线下载",
                subtitle = if (state.downloadCount > 0) {
                    "${state.downloadCount} 项 · 含进行中与失败"
                } else {
                    "暂无离线下载"
                },
                sizeText = formatByteSize(state.downloadBytes),
                actionLabel = "管理",
                onAction = onManageDownloads,
            )
            // The delete-all row is hidden when there are no downloads, so the delete dialog can
            // only be opened when there is something to delete.
            if (state.downloadCount > 0) {
                XfdmSettingsRowDivider()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(SpacingTokens.medium),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "同步移除任务与记录，不可恢复",
                        modifier = Modifier.weight(1f),
                        color = colors.text3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // While a delete is running, the label changes and taps return early, so a
                    // second deletion cannot be queued from the button.
                    XfdmButton(
                        text = if (state.deletingAll) "正在删除" else "删除全部下载",
                        onClick = {
                            if (state.deletingAll) return@XfdmButton
                            showDeleteConfirm = true
                        },
                        size = XfdmButtonSize.Small,
                        colors = ButtonDefaults2.danger(),
                    )
                }
            }
        }

        XfdmSettingsSectionLabel(
            text = "其他",
            modifier = Modifier.padding(top = SpacingTokens.extraLarge),
        )
        XfdmSettingsCard {
            // No action is given, so this row is display-only and not clickable.
            StorageRow(
                iconRes = AppIcons.appsIcon(),
                brush = null,
                title = "其他应用数据",
                subtitle = "搜索历史、登录与偏好等",
                sizeText = formatByteSize(state.otherAppDataBytes),
            )
        }

        Text(
            text = "清除缓存不影响已下载内容与正在进行的任务。",
            modifier = Modifier.padding(vertical = SpacingTokens.extraLarge),
            color = colors.text4,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Opened from the reserve legend entry; both confirm and outside dismissal simply clear the
    // flag.
    XfdmDialog(
        visible = showReserveHelp,
        iconRes = AppIcons.dialogIcon(),
        title = "保留空间",
        text = "为了保证您的设备的正常流畅运行、下载工具的正常调用以及播放器的流畅加载，我们已经对设备上的空间进行了适当的保留，当设备的剩余空间不足以满足保留空间的需要时，下载将被停止。",
        confirmText = "知道了",
        onConfirm = { showReserveHelp = false },
        onDismissRequest = { showReserveHelp = false },
    )

    // The dialog flag is cleared before the clear callback runs, so the dialog closes even if the
    // callback takes time.
    XfdmDialog(
        visible = showStreamingConfirm,
        title = "清除在线播放缓存？",
        text = "只会清理临时在线播放视频；下载内容、封面、弹幕和下载记录都会保留。",
        confirmText = "清除缓存",
        dismissText = "取消",
        onConfirm = {
            showStreamingConfirm = false
            onClearStreamingCache()
        },
        onDismissRequest = { showStreamingConfirm = false },
    )

    // Mirrors the streaming dialog for the image cache.
    XfdmDialog(
        visible = showImageConfirm,
        title = "清除图片资源缓存？",
        text = "会移除海报、封面等临时图片；已下载内容和下载记录都会保留。",
        confirmText = "清除缓存",
        dismissText = "取消",
        onConfirm = {
            showImageConfirm = false
            onClearImageCache()
        },
        onDismissRequest = { showImageConfirm = false },
    )

    // If deletingAll becomes true while this dialog is open, the copy switches to a progress
    // message, the cancel button is removed by passing null, and confirm does nothing. An outside
    // dismissal still closes it. In the normal case, confirm hides the dialog and then starts the
    // delete.
    XfdmDialog(
        visible = showDeleteConfirm,
        tone = XfdmDialogTone.Danger,
        title = if (state.deletingAll) "正在删除全部下载" else "删除全部下载？",
        text = if (state.deletingAll) {
            "正在移除下载任务和离线数据，请稍候。"
        } else {
            "这会移除所有下载任务、离线媒体、离线封面与弹幕快照，无法恢复。"
        },
        confirmText = if (state.deletingAll) "正在删除" else "删除全部",
        dismissText = if (state.deletingAll) null else "取消",
        onConfirm = {
            if (state.deletingAll) return@XfdmDialog
            showDeleteConfirm = false
            onDeleteAllDownloads()
        },
        onDismissRequest = {
            showDeleteConfirm = false
        },
    )

    // Emitted after the page Column and the dialogs, so it is placed by the caller's parent layout
    // rather than inside the scrolling content.
    SnackbarHost(
        hostState = snackbar,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.large, vertical = SpacingTokens.extraLarge),
    )
}

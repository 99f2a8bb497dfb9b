/*
 * Renders the download picker dialog from the view model's state: a loading spinner, an error
 * text, or the ready content with source chips, episode rows and a size summary, plus a confirm
 * button that counts the selected episodes. The target is fed into the view model whenever it
 * changes, and the screen then only reacts to state. A positive completedRequestId closes the
 * sheet, and a visible cellular prompt stacks a second dialog over it. Episode rows come from
 * PickerItemContent, which renders one index of the chosen source's episode list at a time.
 */
package com.obnetor.xfdm.feature.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.domain.model.download.CellularOfflineDownloadChoice
import theme.AppTheme
import theme.SpacingTokens

/**
 * Sheet that picks a source and episodes of [target] and queues them for offline download; it
 * closes itself once a batch was queued.
 */
@Composable
fun MediaDownloadPicker(
    target: DownloadPickerTarget,
    onDismiss: () -> Unit,
    viewModel: MediaDownloadPickerViewModel = hiltViewModel(key = "download-picker-${target.animeId}"),
) {
    // Keyed on target, so the view model is told about a new target only when a different one is
    // passed, not on every recomposition. The view model itself is keyed per anime id, so two
    // anime never share one instance.
    LaunchedEffect(target) { viewModel.selectTarget(target) }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on the request id, so each new id runs the effect once. A value of 0 or below closes
    // nothing; only a positive id dismisses the sheet.
    LaunchedEffect(state.completedRequestId) {
        if (state.completedRequestId > 0L) onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("download-picker"),
        title = { Text((state.content as? PickerUiState.ReadyState)?.animeTitle ?: "下载剧集") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.small)) {
                // Exactly one of the three content states is drawn, and any inline message is
                // added under it whatever that state is.
                when (val content = state.content) {
                    PickerUiState.LoadingState -> CircularProgressIndicator()
                    is PickerUiState.ErrorState -> Text(content.message, color = AppTheme.error())
                    is PickerUiState.ReadyState -> PickerReadyContent(
                        content = content,
                        submitting = state.submitting,
                        onSelectSource = viewModel::selectSource,
                        onToggleEpisode = viewModel::toggleEpisode,
                    )
                }
                state.inlineMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            val ready = state.content as? PickerUiState.ReadyState
            Button(
                onClick = viewModel::submit,
                enabled = ready != null && ready.selectedEpisodeIds.isNotEmpty() && !state.submitting,
                modifier = Modifier.testTag("download-picker-submit"),
            ) {
                // Before the content is ready the label has no count; with three episodes selected
                // it reads "下载 3 集".
                Text(if (ready == null) "下载" else "下载 ${ready.selectedEpisodeIds.size} 集")
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = viewModel::syncSelectedEpisodes) { Text("全选") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
    )
    // The cellular prompt is a separate dialog composed after the picker, so it appears on top.
    // Dismissing it calls resetOverlay and leaves the picker open.
    if (state.cellularPromptVisible) {
        CellularDownloadPrompt(
            onChoice = viewModel::confirmCellularPrompt,
            onDismiss = viewModel::resetOverlay,
        )
    }
}

@Composable
private fun PickerReadyContent(
    content: PickerUiState.ReadyState,
    submitting: Boolean,
    onSelectSource: (String) -> Unit,
    onToggleEpisode: (Long) -> Unit,
) {
    // Source chips appear only when there is a real choice; with a single source the row is
    // omitted.
    if (content.sources.size > 1) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small)) {
            items(content.sources, key = { it.code }) { source ->
                FilterChip(
                    selected = source.code == content.selectedSourceCode,
                    onClick = { onSelectSource(source.code) },
                    label = { Text(source.name) },
                )
            }
        }
    }
    // With no selected source the list is empty, and only the storage line below remains.
    val episodes = content.selectedSource?.episodes.orEmpty()
    // Built from the current list, selection and submitting flag, then asked for each index below
    // episodes.size by the LazyColumn.
    val rows = PickerItemContent(episodes, content, submitting, onToggleEpisode)
    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
        items(episodes.size) { index -> rows.renderItem(this, index) }
    }
    Text(
        text = buildString {
            // The selected-size prefix is added only when that size is known; otherwise the line
            // shows the free space alone.
            content.selectedSizeBytes?.let { append("已选 ${formatByteSize(it)}，") }
            append("剩余空间 ${formatByteSize(content.storage.availableBytes)}")
        },
        style = MaterialTheme.typography.bodySmall,
        color = AppTheme.colors.text3,
    )
}

/**
 * One episode of the picker: a check box while it can still be chosen, its download state
 * otherwise.
 */
@Composable
internal fun DownloadEpisodeRow(
    episode: DownloadEpisodeOptionUi,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A row click is accepted only when the row is enabled and the episode is still selectable,
    // the same condition the check box uses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && episode.isSelectable, onClick = onClick)
            .padding(vertical = SpacingTokens.xs)
            .testTag("download-episode-${episode.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Non-selectable episodes show a checked, disabled box whatever isSelected says, so they
        // read as taken without being part of the selection.
        Checkbox(
            checked = isSelected || !episode.isSelectable,
            onCheckedChange = { onClick() },
            enabled = enabled && episode.isSelectable,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text("${episode.label} · ${episode.title}", style = MaterialTheme.typography.bodyMedium)
            // A status line appears only for episodes that carry a download status.
            episode.status?.let { Text(it.label(), style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.text3) }
        }
        // The size column is drawn only when an estimate exists.
        episode.estimatedBytes?.let { Text(formatByteSize(it), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun CellularDownloadPrompt(
    onChoice: (CellularOfflineDownloadChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("download-cellular-prompt"),
        title = { Text("正在使用移动网络") },
        text = { Text("已开启仅在 Wi-Fi 下下载，是否使用移动网络下载？") },
        confirmButton = {
            Column {
                // Each of the three buttons passes a different choice to the view model; the
                // dialog itself keeps nothing.
                TextButton(onClick = { onChoice(CellularOfflineDownloadChoice.AllowOnce) }) { Text("本次允许") }
                TextButton(onClick = { onChoice(CellularOfflineDownloadChoice.AllowPermanently) }) { Text("始终允许") }
                TextButton(onClick = { onChoice(CellularOfflineDownloadChoice.SuppressPromptThisSession) }) { Text("连接 Wi-Fi 后下载") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Display text for each picker status. The when is exhaustive, so adding a status requires a label
 * here.
 */
internal fun DownloadEpisodeStatus.label(): String = when (this) {
    DownloadEpisodeStatus.Queued -> "排队中"
    DownloadEpisodeStatus.Downloading -> "下载中"
    DownloadEpisodeStatus.Paused -> "已暂停"
    DownloadEpisodeStatus.Failed -> "下载失败"
    DownloadEpisodeStatus.RepairRequired -> "需要修复"
    DownloadEpisodeStatus.Complete -> "已下载"
}

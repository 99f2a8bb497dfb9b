/*
 * Draws the downloads page from MediaDownloadViewModel's state and routes each user action back
 * into that view model. A header row holds back, lease refresh and the edit toggle, and edit mode
 * adds a bulk action row plus check boxes on each row. The content is loading, empty, error, or a
 * list in which a storage summary is followed by one card per group, built through
 * LazyDownloadItemContent with the callbacks wired here. A non-empty pendingDelete opens a
 * confirmation dialog over the page. Per-episode buttons and status lines are chosen from the
 * download state and, once the transfer is done, from the offline license state.
 */
package com.obnetor.xfdm.feature.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import com.obnetor.xfdm.core.ui.component.xfdmSettingsPageColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.cache.store.DownloadRequestResult
import app.cache.store.LicenseState
import app.cache.store.MediaDownloadId
import app.cache.store.MediaDownloadState
import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * The downloads page: every download grouped by anime, with progress, pause, resume, repair,
 * delete, offline playback and the lease refresh.
 */
@Composable
fun MediaDownloadRoute(
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onPlayEpisode: (Long, Long) -> Unit,
    viewModel: MediaDownloadViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize().background(xfdmSettingsPageColor()).testTag("download-center")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(painterResource(AppIcons.back), contentDescription = "返回") }
            Text("离线下载", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Disabled while isRefreshingLeases is set, so the button stays untappable until the
            // state clears the flag.
            IconButton(onClick = viewModel::refreshLeases, enabled = !state.isRefreshingLeases) {
                Icon(painterResource(AppIcons.refresh), contentDescription = "更新离线授权")
            }
            // One button toggles edit mode; the view model owns isEditing, and both the action and
            // the label follow it.
            TextButton(onClick = if (state.isEditing) viewModel::exitSelectionMode else viewModel::enterSelectionMode) {
                Text(if (state.isEditing) "完成" else "编辑")
            }
        }
        // The bulk action row exists only in edit mode.
        if (state.isEditing) {
            Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small)) {
                TextButton(onClick = viewModel::keepOnlyVisibleSelection) { Text("全选") }
                TextButton(onClick = viewModel::pauseSelected) { Text("暂停") }
                TextButton(onClick = viewModel::resumeSelected) { Text("继续") }
                TextButton(onClick = viewModel::syncSelection) { Text("删除") }
            }
        }
        // A blank message is treated as none; tapping a shown message asks the view model to
        // dismiss it.
        state.message?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                message,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = viewModel::dismissMessage)
                    .padding(SpacingTokens.medium)
                    .testTag("download-message"),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Weight 1 gives the content the height left below the header, the edit row and the
        // message.
        Box(modifier = Modifier.weight(1f)) {
            when (val content = state.content) {
                DownloadUiState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                DownloadUiState.Empty -> Text("还没有下载的剧集", modifier = Modifier.align(Alignment.Center))
                is DownloadUiState.Error -> Text(content.message, modifier = Modifier.align(Alignment.Center))
                is DownloadUiState.Content -> {
                    // The card callbacks are typed Any?, so each lambda casts back to what the
                    // view model expects: download ids as String, anime and episode ids as Long. A
                    // value of another type throws ClassCastException. A title click toggles the
                    // whole group in edit mode and opens the anime otherwise.
                    val cards = LazyDownloadItemContent(
                        groups = content.groups,
                        isEditMode = state.isEditing,
                        selectedIds = state.selectedIds,
                        onItemClick = { if (state.isEditing) viewModel.toggleGroupSelection(it) else onAnimeClick(it.animeId) },
                        onSelect = { viewModel.toggleSelection(it as String) },
                        onPause = { viewModel.pause(it as String) },
                        onResume = { viewModel.resume(it as String) },
                        onRemove = { viewModel.select(it as String) },
                        onRetry = { viewModel.repair(it as String) },
                        onCancel = { viewModel.retryAttachments(it as String) },
                        onEpisodeAction = { animeId, episodeId -> onPlayEpisode(animeId as Long, episodeId as Long) },
                        onLeaseRefresh = { viewModel.refreshLeases() },
                    )
                    LazyColumn(contentPadding = PaddingValues(SpacingTokens.medium)) {
                        // The storage summary is the list's first item, so it scrolls away with
                        // the cards.
                        item {
                            Text(
                                "已下载 ${formatByteSize(content.storage.downloadBytes)} · 可用 ${formatByteSize(content.storage.availableBytes)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = AppTheme.colors.text3,
                            )
                        }
                        // Index i draws content.groups[i]. The count comes from the same list
                        // handed to LazyDownloadItemContent, so every index is in range.
                        items(content.groups.size) { index -> cards(this, index) }
                    }
                }
            }
        }
    }
    // The dialog depends only on pendingDelete. Both ways of closing it clear the selection, and
    // confirming calls confirmDelete.
    if (state.pendingDelete.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = viewModel::clearSelection,
            title = { Text("删除下载") },
            text = { Text("删除 ${state.pendingDelete.size} 个下载及其离线文件？") },
            confirmButton = {
                TextButton(onClick = viewModel::confirmDelete, modifier = Modifier.testTag("download-delete-confirm")) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = viewModel::clearSelection) { Text("取消") } },
        )
    }
}

/**
 * One anime with its downloaded episodes; the callbacks take the download id, and
 * [onEpisodeAction] the anime and episode ids of a download to play offline.
 */
@Composable
internal fun DownloadGroupCardWithFlags(
    group: MediaDownloadGroupUi,
    isEditMode: Boolean,
    selectedIds: Set<MediaDownloadId>,
    onClick: () -> Unit,
    onSelect: (Any?) -> Unit,
    onPause: (Any?) -> Unit,
    onResume: (Any?) -> Unit,
    onRemove: (Any?) -> Unit,
    onRetry: (Any?) -> Unit,
    onCancel: (Any?) -> Unit,
    onEpisodeAction: (Any?, Any?) -> Unit,
    onLeaseRefresh: (Any?) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = SpacingTokens.small).testTag("download-group-${group.animeId}")) {
        Column(modifier = Modifier.padding(SpacingTokens.medium)) {
            Text(
                group.title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.clickable(onClick = onClick),
            )
            // Each row takes its id string from sourceName. That string is wrapped as
            // MediaDownloadId for the selection check and passed unwrapped to the callbacks and
            // the test tag.
            group.episodes.forEach { episode ->
                val id = episode.sourceName
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("download-item-$id")) {
                    if (isEditMode) {
                        // The checked state compares wrapped ids, so selectedIds must hold
                        // MediaDownloadId values built from the same string.
                        Checkbox(checked = MediaDownloadId(id) in selectedIds, onCheckedChange = { onSelect(id) })
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${episode.label} · ${episode.title}", style = MaterialTheme.typography.bodyMedium)
                        Text(episode.statusText(), style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.text3)
                        // The progress bar shows only while downloading or paused; queued, failed
                        // and finished rows show only text.
                        if (episode.item.state is MediaDownloadState.Downloading || episode.item.state == MediaDownloadState.Paused) {
                            LinearProgressIndicator(progress = { episode.progress() }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                    // Per-row buttons are hidden in edit mode, where only the check box acts on a
                    // row.
                    if (!isEditMode) {
                        // Each state maps to one primary button: pause while queued or
                        // downloading, resume (labelled retry after a failure) when paused or
                        // failed, repair when repair is required, and, once the transfer is done,
                        // play if the license is Ready or a lease refresh otherwise.
                        when (val downloadState = episode.item.state) {
                            MediaDownloadState.Queued, is MediaDownloadState.Downloading ->
                                TextButton(onClick = { onPause(id) }) { Text("暂停") }
                            MediaDownloadState.Paused, is MediaDownloadState.Failed ->
                                TextButton(onClick = { onResume(id) }) { Text(if (downloadState is MediaDownloadState.Failed) "重试" else "继续") }
                            MediaDownloadState.RepairRequired ->
                                TextButton(onClick = { onRetry(id) }) { Text("修复") }
                            MediaDownloadState.TransferCompleteAwaitingAuthorization -> when (episode.offlinePlaybackResult) {
                                is LicenseState.Ready ->
                                    TextButton(onClick = { onEpisodeAction(group.animeId, episode.item.plan.episodeId) }) { Text("播放") }
                                else -> TextButton(onClick = { onLeaseRefresh(id) }) { Text("更新授权") }
                            }
                        }
                        // The extra attachment button appears only for finished transfers whose
                        // attachments are not Complete, beside the play or authorization button.
                        if (episode.item.attachments.state != MediaDownloadAttachmentState.Complete &&
                            episode.item.state == MediaDownloadState.TransferCompleteAwaitingAuthorization
                        ) {
                            TextButton(onClick = { onCancel(id) }) { Text("补全") }
                        }
                        // Delete is offered in every download state outside edit mode.
                        TextButton(onClick = { onRemove(id) }) { Text("删除") }
                    }
                }
            }
        }
    }
}

/**
 * Builds the status line from the download state, and after the transfer from the license state.
 */
private fun MediaDownloadEpisodeUi.statusText(): String = when (val downloadState = item.state) {
    MediaDownloadState.Queued -> "排队中"
    is MediaDownloadState.Downloading -> buildString {
        // Progress is a fraction scaled to percent and truncated, so 0.456 shows 45%.
        append("下载中 ${(progress() * 100).toInt()}%")
        // The remaining time is appended only when an estimate exists.
        estimateRemainingSeconds()?.let { append(" · 剩余 $it 秒") }
    }
    MediaDownloadState.Paused -> "已暂停"
    is MediaDownloadState.Failed -> DownloadRequestResult.Rejected(downloadState.reason).toMessage()
    MediaDownloadState.RepairRequired -> "文件不完整，需要修复"
    // A Ready license adds a note when an update is available. Each other listed license state has
    // its own text, and any state not listed falls back to waiting for authorization.
    MediaDownloadState.TransferCompleteAwaitingAuthorization -> when (offlinePlaybackResult) {
        is LicenseState.Ready -> if (offlinePlaybackResult.updateAvailable) "已下载 · 有新版本" else "已下载，可离线播放"
        LicenseState.LeaseExpired -> "离线授权已过期"
        LicenseState.ClockRollback -> "设备时间异常，无法离线播放"
        LicenseState.Revoked -> "离线授权已撤销"
        LicenseState.OwnerMismatch -> "请登录下载时的账号"
        // Both renewal failures share one message.
        LicenseState.RenewalFailed, LicenseState.RenewalServiceUnavailable -> "离线授权暂时无法更新"
        // An incomplete license gets the same text as the RepairRequired download state.
        LicenseState.Incomplete -> "文件不完整，需要修复"
        else -> "等待离线授权"
    }
}

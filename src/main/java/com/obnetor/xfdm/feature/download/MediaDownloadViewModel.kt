/*
 * Turns the stream of stored downloads into grouped screen state for an offline downloads page and
 * forwards user actions to the download use cases. Download snapshots are sorted and shared, then
 * combined with the session to look up licenses for finished transfers. The anime IDs in the
 * snapshot drive per-anime metadata lookups, and the result is merged with storage and the mutable
 * `state` into `uiState`. User actions only write to `state` or launch use-case calls in
 * `viewModelScope`, and the pipeline then re-renders.
 */
package com.obnetor.xfdm.feature.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import anime.detail.AnimeEpisode
import anime.detail.AnimeSource
import app.cast.usecase.ObserveAnimeDetailUseCase
import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import com.obnetor.xfdm.domain.model.download.OfflineArtworkKind
import com.obnetor.xfdm.domain.repository.AnimeAccess
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import app.cache.store.DownloadRequestResult
import app.cache.store.LicenseState
import app.cache.store.MediaDownloadId
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadState
import com.obnetor.xfdm.domain.model.download.OfflineLeaseResult
import com.obnetor.xfdm.domain.usecase.download.DeleteDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadCache
import com.obnetor.xfdm.domain.usecase.download.ObserveDownloadsUseCase
import com.obnetor.xfdm.domain.usecase.download.PauseDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.ResolveOfflinePlaybackUseCase
import com.obnetor.xfdm.domain.usecase.download.RepairDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadRetryPolicy
import com.obnetor.xfdm.domain.usecase.download.RefreshOfflineLeasesUseCase
import com.obnetor.xfdm.domain.usecase.download.ObserveStorageUseCase
import com.obnetor.xfdm.domain.usecase.download.ResumeDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadVerifier
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Constructor parameters without `val` are read only while the flow properties below are being
 * initialized, or by the `init` block.
 */
@HiltViewModel
class MediaDownloadViewModel @Inject constructor(
    observe: ObserveDownloadsUseCase,
    observeStorage: ObserveStorageUseCase,
    observeAnimeDetail: ObserveAnimeDetailUseCase,
    internal val observeCurrentUser: ObserveSessionUseCase,
    resolveOfflinePlayback: ResolveOfflinePlaybackUseCase,
    private val start: DownloadVerifier,
    private val pauseUseCase: PauseDownloadUseCase,
    private val resumeUseCase: ResumeDownloadUseCase,
    private val repairUseCase: RepairDownloadUseCase,
    private val retryAttachmentsUseCase: DownloadRetryPolicy,
    private val deleteUseCase: DeleteDownloadUseCase,
    reconcile: DownloadCache,
    private val refreshOfflineLeases: RefreshOfflineLeasesUseCase,
) : ViewModel() {

    /**
     * Built once per anime by `toAnimeDownloadMetadata`; `episodeOrder` maps an episode ID to its
     * position in the flattened source episode list and drives sorting within a group.
     */
    data class AnimeDownloadMetadata(
        val animeId: Long,
        val title: String,
        val coverUrl: String?,
        val episodes: Map<Long, AnimeEpisode>,
        val episodeOrder: Map<Long, Int>,
    )

    /**
     * `results` holds entries only for items in `TransferCompleteAwaitingAuthorization`; lookups
     * for other items return null.
     */
    data class DownloadsWithOfflineAccess(
        val items: List<MediaDownloadItem>,
        val results: Map<MediaDownloadId, LicenseState>,
    )

    /**
     * Holds user-driven fields such as selection, pending delete, messages and flags; `uiState`
     * replaces its `content` and trims its ID sets on every emission.
     */
    internal val state = MutableStateFlow(MediaDownloadScreenState())

    // Downloads of one anime stay together, in episode order.
    private val mediaDownloadComparator = compareBy<MediaDownloadItem>({ it.plan.animeId }, { it.plan.episodeId })

    /**
     * `replay = 1` lets late collectors get the last sorted list at once; the upstream stays
     * active for 5 s after the last collector leaves. After an upstream error the list becomes
     * empty and no further snapshots follow.
     */
    private val downloadSnapshots = observe.downloads
        .map { snapshot -> snapshot.sortedWith(mediaDownloadComparator) }
        .catch { emit(emptyList()) }
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), replay = 1)

    private val offlineAccessSnapshots = downloadSnapshots.map { snapshot -> snapshot.toList() }

    /**
     * Re-runs whenever the download list or the session changes, so the license lookup repeats for
     * every awaiting item on each progress update. Example: three items with one awaiting
     * authorization give a single-entry `results` map.
     */
    private val downloadsWithOfflineAccess = combine(
        offlineAccessSnapshots,
        observeCurrentUser.observeSession(),
    ) { items, session ->
        DownloadsWithOfflineAccess(
            items = items,
            // Only finished transfers need a playback license; failures fall back to awaiting authorization.
            results = items
                .filter { item -> item.state == MediaDownloadState.TransferCompleteAwaitingAuthorization }
                .associate { item ->
                    item.plan.id to runCatching {
                        resolveOfflinePlayback.resolveOfflinePlayback(
                            episodeId = item.plan.episodeId,
                            userId = session?.id?.toString(),
                        )
                    }.getOrElse { LicenseState.AwaitingAuthorization }
                },
        )
    }

    /**
     * IDs are de-duplicated and sorted so `distinctUntilChanged` ignores progress-only snapshots.
     * For example, anime 7, 3, 7 gives [3, 7]. `flatMapLatest` cancels the old detail observers
     * when the set changes.
     */
    private val animeDetails = downloadsWithOfflineAccess
        .map { snapshot -> snapshot.items.map { it.plan.animeId }.distinct().sorted() }
        .distinctUntilChanged()
        .flatMapLatest { animeIds ->
            if (animeIds.isEmpty()) {
                // An explicit empty map is used when there are no downloads, so no per-anime flows
                // are created.
                flowOf(emptyMap())
            } else {
                // `combine` emits only after every anime's detail flow has emitted at least once,
                // so metadata for all groups arrives together.
                combine(
                    animeIds.map { animeId ->
                        observeAnimeDetail.observeAnimeDetail(animeId).map { access ->
                            animeId to (access as AnimeAccess).toAnimeDownloadMetadata(animeId)
                        }
                    },
                ) { entries -> entries.associate { it.first to it.second } }
            }
        }

    private val downloadsWithMetadata = combine(downloadsWithOfflineAccess, animeDetails) { downloads, metadata ->
        downloads to metadata
    }

    /**
     * Any exception in this chain replaces the screen with a default state. Collection stops 5 s
     * after the UI stops observing.
     */
    val uiState: StateFlow<MediaDownloadScreenState> =
        combine(
            downloadsWithMetadata,
            observeStorage.summary,
            state,
        ) { (downloadSnapshot, metadata), storage, screenState ->
            val items = downloadSnapshot.items
            // `Empty` is chosen only when there are no download items at all; storage is shown
            // only alongside content.
            val content: DownloadUiState = when {
                items.isEmpty() -> DownloadUiState.Empty
                else -> DownloadUiState.Content(
                    groups = groupDownloads(
                        items = items,
                        metadata = metadata,
                        licenseStates = downloadSnapshot.results,
                    ),
                    storage = storage,
                )
            }
            // Selections and pending deletes are narrowed to items that still exist. Example:
            // selected {a, b} with b removed elsewhere becomes {a}.
            val visibleIds = items.mapTo(HashSet()) { it.plan.id }
            screenState.copy(
                content = content,
                selectedIds = screenState.selectedIds.intersect(visibleIds),
                pendingDelete = screenState.pendingDelete.intersect(visibleIds),
            )
        }.catch { emit(MediaDownloadScreenState()) }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = MediaDownloadScreenState(),
            )

    /**
     * Started once, at construction; the job is cancelled with `viewModelScope` when the view
     * model is cleared.
     */
    init {
        viewModelScope.launch { reconcileAndRefresh(reconcile, this@MediaDownloadViewModel) }
    }

    /**
     * Reads only the current session value; a missing session passes a null user ID. Feedback
     * messages are shown for this manual refresh.
     */
    fun refreshLeases() = act {
        val sessionId = observeCurrentUser.observeSession().first()?.id?.toString()
        refreshLeases(sessionId, showFeedback = true)
    }

    fun repair(id: String) = act {
        showOperationResult(repairUseCase.repair(id))
    }

    /**
     * Replaces any pending delete with this single ID, leaving `selectedIds` untouched, so that
     * `confirmDelete` acts on just this item.
     */
    fun select(id: String) {
        state.update {
            it.copy(pendingDelete = setOf(MediaDownloadId(id)))
        }
    }

    /**
     * Copies the current selection into `pendingDelete`; with nothing selected, the state is left
     * as it was.
     */
    fun syncSelection() {
        state.update { current ->
            current.selectedIds
                .takeIf { it.isNotEmpty() }
                ?.let { selectedIds -> current.copy(pendingDelete = selectedIds) }
                ?: current
        }
    }

    fun resume(id: String) = act {
        showOperationResult(resumeUseCase.resume(id))
    }

    /**
     * Resumes each selected ID through `actSelected` and shows a result message for every call, so
     * the last message wins.
     */
    fun resumeSelected() = actSelected { id ->
        showOperationResult(resumeUseCase.resume(id.value))
    }

    /**
     * On any result other than `Complete`, the message is set to an empty string rather than null.
     */
    fun retryAttachments(id: String) = act {
        val result = retryAttachmentsUseCase.retry(id)
        state.update {
            it.copy(
                message = if (result == MediaDownloadAttachmentState.Complete) "离线封面和弹幕已更新" else "",
            )
        }
    }

    fun startEpisode(episodeId: Long) = act {
        showOperationResult(start.download(episodeId))
    }

    fun pause(id: String) = act {
        pauseUseCase.pause(id)
    }

    fun pauseSelected() = actSelected { id ->
        pauseUseCase.pause(id.value)
    }

    /**
     * An accepted request uses one of two texts, depending on whether a new task was created or
     * one already existed; rejections use the result's own text.
     */
    private fun showOperationResult(result: DownloadRequestResult) {
        state.update {
            it.copy(message = when (result) {
                is DownloadRequestResult.Accepted -> if (result.created) {
                    "已加入下载队列"
                } else {
                    "下载任务已存在"
                }

                is DownloadRequestResult.Rejected -> result.toMessage()
            })
        }
    }

    fun dismissMessage() {
        state.update { it.copy(message = null) }
    }

    /**
     * The early return blocks a second delete while one is running. The ID set is captured before
     * launch, so later changes to `pendingDelete` do not affect this run.
     */
    fun confirmDelete() {
        val ids = state.value.pendingDelete
        if (ids.isEmpty() || state.value.deletingIds.isNotEmpty()) return
        viewModelScope.launch {
            state.update { it.copy(message = null, deletingIds = ids) }
            try {
                // Deletes run one after another; an exception stops the loop, and items deleted
                // before it stay deleted.
                ids.forEach { deleteUseCase.delete(it.value) }
                // Deleted IDs are removed from the selection, and edit mode ends once the
                // selection is empty.
                state.update { current ->
                    val nextSelection = current.selectedIds - ids
                    current.copy(
                        pendingDelete = emptySet(),
                        deletingIds = emptySet(),
                        selectedIds = nextSelection,
                        message = when {
                            ids.size == 1 -> "下载记录已删除"
                            else -> "${ids.size}"
                        },
                        isEditing = if (nextSelection.isEmpty()) false else current.isEditing,
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope still cancels this coroutine instead of
                // reporting a failed delete.
                throw exception
            } catch (_: Exception) {
                state.update {
                    it.copy(
                        pendingDelete = emptySet(),
                        deletingIds = emptySet(),
                        message = "删除未完成，请稍后重试",
                    )
                }
            }
        }
    }

    /**
     * Clears only the pending delete; the multi-selection is kept.
     */
    fun clearSelection() {
        state.update { it.copy(pendingDelete = emptySet()) }
    }

    fun enterSelectionMode() {
        state.update {
            it.copy(isEditing = true, selectedIds = emptySet())
        }
    }

    fun exitSelectionMode() {
        state.update {
            it.copy(isEditing = false, selectedIds = emptySet())
        }
    }

    /**
     * `add` returns false when the ID is already present, and that case triggers the removal, so
     * repeated calls alternate between selected and unselected.
     */
    fun toggleSelection(id: String) {
        state.update { current ->
            val selected = current.selectedIds.toMutableSet()
            val itemId = MediaDownloadId(id)
            if (!selected.add(itemId)) {
                selected.remove(itemId)
            }
            current.copy(selectedIds = selected)
        }
    }

    /**
     * Reads the current `uiState` value; when it does not hold `Content`, `visibleIds` is empty
     * and the selection is cleared.
     */
    fun keepOnlyVisibleSelection() {
        val visibleIds = (uiState.value.content as? DownloadUiState.Content)
            ?.flattenItems()
            ?.mapTo(linkedSetOf()) { it.plan.id }
            .orEmpty()
        state.update { current ->
            // Selecting all again when everything visible is already selected clears the selection.
            val nextSelection = if (
                visibleIds.isNotEmpty() &&
                visibleIds.all { it in current.selectedIds }
            ) {
                emptySet()
            } else {
                visibleIds
            }
            current.copy(selectedIds = nextSelection)
        }
    }

    /**
     * If any episode of the group is unselected, the whole group is selected; otherwise the whole
     * group is deselected. An empty group leaves the selection unchanged.
     */
    fun toggleGroupSelection(group: MediaDownloadGroupUi) {
        val groupIds = group.episodes
            .mapTo(linkedSetOf()) { MediaDownloadId(it.sourceName) }
        state.update { current ->
            val selected = current.selectedIds.toMutableSet()
            if (groupIds.isNotEmpty() && groupIds.any { it !in selected }) {
                selected.addAll(groupIds)
            } else {
                selected.removeAll(groupIds)
            }
            current.copy(selectedIds = selected)
        }
    }

    /**
     * Groups items by anime, builds episode rows with labels, byte counts and license state, and
     * orders groups by status ordinal and then anime ID. A group's offline cover comes from the
     * first `Cover` artwork found across its items.
     */
    private fun groupDownloads(
        items: List<MediaDownloadItem>,
        metadata: Map<Long, AnimeDownloadMetadata>,
        licenseStates: Map<MediaDownloadId, LicenseState>,
    ): List<MediaDownloadGroupUi> {
        return items
            .groupBy { it.plan.animeId }
            .map { (animeId, animeItems) ->
                val anime = metadata[animeId]
                val episodes = animeItems
                    .map { download ->
                        val episode = anime?.episodes?.get(download.plan.episodeId)
                        // A missing order becomes 0, which is also the index of the first episode.
                        val order = anime?.episodeOrder?.get(download.plan.episodeId) ?: 0
                        // `episodes` and `episodeOrder` come from the same list, so a missing
                        // episode also means the order is 0 and the label falls back to the
                        // episode ID. Example: episode 42 without metadata is labelled "42".
                        MediaDownloadEpisodeUi(
                            item = download,
                            offlinePlaybackResult = licenseStates[download.plan.id],
                            label = episode?.episodeDisplayLabel(order) ?: (order.takeIf { it > 0 }
                                ?: download.plan.episodeId).toString(),
                            title = episode?.title?.takeIf { it.isNotBlank() } ?: download.plan.episodeId.toString(),
                            downloadedBytes = when (val state = download.state) {
                                is MediaDownloadState.Downloading -> state.downloadedBytes
                                // A finished transfer counts as fully downloaded, so its progress
                                // equals its expected size.
                                MediaDownloadState.TransferCompleteAwaitingAuthorization -> download.plan.expectedBytes
                                else -> 0L
                            },
                            expectedBytes = download.plan.expectedBytes,
                            bytesPerSecond = (download.state as? MediaDownloadState.Downloading)?.bytesPerSecond,
                        )
                    }
                    .sortedWith(compareBy<MediaDownloadEpisodeUi>({ anime?.episodeOrder?.get(it.item.plan.episodeId) ?: Int.MAX_VALUE }, { it.item.plan.episodeId }))
                // Episodes are sorted by their metadata index, with unknown ones placed last
                // (`Int.MAX_VALUE`) and then ordered by episode ID.
                MediaDownloadGroupUi(
                    animeId = animeId,
                    title = anime?.title ?: animeId.toString(),
                    coverUrl = anime?.coverUrl,
                    status = when {
                        // Paused and queued items count as active, and `Active` takes precedence
                        // over `Failed` when a group has both.
                        episodes.any { item ->
                            item.item.state is MediaDownloadState.Downloading ||
                                item.item.state == MediaDownloadState.Queued ||
                                item.item.state == MediaDownloadState.Paused
                        } -> MediaDownloadGroupStatus.Active

                        episodes.any {
                            it.item.state is MediaDownloadState.Failed ||
                                it.item.state == MediaDownloadState.RepairRequired
                        } -> MediaDownloadGroupStatus.Failed

                        else -> MediaDownloadGroupStatus.Complete
                    },
                    episodes = episodes,
                    offlineCoverAssetHash = animeItems
                        .asSequence()
                        .flatMap { it.attachments.artwork.asSequence() }
                        .firstOrNull { it.kind == OfflineArtworkKind.Cover }
                        ?.assetHash,
                )
            }
            .sortedWith(compareBy<MediaDownloadGroupUi> { it.status.ordinal }.thenBy { it.animeId })
    }

    /**
     * The flag check skips overlapping refreshes. `finally` clears the flag even when the refresh
     * throws, in which case the exception propagates and no message is set.
     */
    internal suspend fun refreshLeases(
        userId: String?,
        showFeedback: Boolean,
    ) {
        if (state.value.isRefreshingLeases) return
        state.update { it.copy(isRefreshingLeases = true) }
        val result = try {
            refreshOfflineLeases.refreshOfflineLeases(userId)
        } finally {
            state.update { it.copy(isRefreshingLeases = false) }
        }
        if (showFeedback) {
            // Only one count is reported, in priority order: unavailable, then outdated, then
            // partial.
            val message = when (result) {
                is OfflineLeaseResult.Summary -> when {
                    result.unavailableCount > 0 -> "${result.unavailableCount} 个下载暂不可用"
                    result.outdatedCount > 0 -> "${result.outdatedCount} 个下载有新版本"
                    result.partialCount > 0 -> "部分下载暂不可用，请检查网络"
                    else -> "下载状态已更新"
                }

                OfflineLeaseResult.UpToDate -> "暂无需要更新的下载"
                OfflineLeaseResult.Offline -> "当前无网络，已保留现有下载"
                OfflineLeaseResult.Unavailable -> "暂时无法更新下载状态，请稍后重试"
                OfflineLeaseResult.Failed -> "下载状态更新失败，请稍后重试"
            }
            state.update { it.copy(message = message) }
        }
    }

    /**
     * Returns the launched `Job` so callers can observe or cancel the action.
     */
    private fun act(block: suspend () -> Unit): Job {
        return viewModelScope.launch { runAction(this@MediaDownloadViewModel, block) }
    }

    /**
     * The selection is captured when this is called; with nothing selected, nothing is launched.
     * Unlike `act`, this returns no `Job`.
     */
    private fun actSelected(action: suspend (MediaDownloadId) -> Unit) {
        val ids = state.value.selectedIds
        if (ids.isEmpty()) return
        act { runForSelected(this, ids, action) }
    }

    /**
     * Any access state other than `Content` yields a placeholder that uses the anime ID as its
     * title and has no episodes.
     */
    private fun AnimeAccess.toAnimeDownloadMetadata(animeId: Long): AnimeDownloadMetadata {
        val content = this as? AnimeAccess.Content
            ?: return AnimeDownloadMetadata(
                animeId = animeId,
                title = animeId.toString(),
                coverUrl = null,
                episodes = emptyMap(),
                episodeOrder = emptyMap(),
            )
        // `distinctBy` keeps the first occurrence of each episode across sources. Example: sources
        // [10, 11] and [11, 12] give order {10: 0, 11: 1, 12: 2}.
        val orderedEpisodes = content.payload.sources
            .flatMap(AnimeSource::episodes)
            .distinctBy { it.episodeId }
        return AnimeDownloadMetadata(
            animeId = animeId,
            title = content.payload.anime.title,
            coverUrl = content.payload.anime.coverUrl,
            episodes = orderedEpisodes.associateBy { it.episodeId },
            episodeOrder = orderedEpisodes.mapIndexed { index, episode -> episode.episodeId to index }.toMap(),
        )
    }
}

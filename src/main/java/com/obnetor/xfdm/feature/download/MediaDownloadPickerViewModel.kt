/*
 * Drives an episode download picker for one anime. A private overlay holds the target, chosen
 * source, chosen episodes and submit flags, and its target's anime id selects which detail stream
 * feeds the state. uiState combines that detail with the download list, the storage summary and
 * the overlay into one screen state. The selection and submit methods read uiState.value and
 * return early unless it currently holds a ReadyState. submit either raises the cellular prompt or
 * enqueues at once; confirmCellularPrompt applies the user's choice and then enqueues.
 */
package com.obnetor.xfdm.feature.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import anime.detail.AnimeEpisode
import anime.detail.AnimeSource
import app.cast.usecase.ObserveAnimeDetailUseCase
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport
import com.obnetor.xfdm.domain.model.download.CellularOfflineDownloadChoice
import com.obnetor.xfdm.domain.repository.AnimeAccess
import com.obnetor.xfdm.domain.repository.NetworkTransportRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import app.cache.store.DownloadRequestResult
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadStorageSummary
import app.cache.store.isCellularDownloadBlocked
import com.obnetor.xfdm.domain.usecase.download.ObserveDownloadsUseCase
import com.obnetor.xfdm.domain.usecase.download.ObserveStorageUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadVerifier
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MediaDownloadPickerViewModel @Inject constructor(
    private val observeAnimeDetail: ObserveAnimeDetailUseCase,
    observeDownloads: ObserveDownloadsUseCase,
    observeStorage: ObserveStorageUseCase,
    private val startDownload: DownloadVerifier,
    private val deviceNetwork: NetworkTransportRepository,
    private val preferences: UserPreferencesRepository,
    private val problemReporter: ProblemReporter,
) : ViewModel() {
    /**
     * User-driven picker state, updated only through pickerState. completedRequestId goes up by
     * one after each enqueue that gets at least one acceptance, so a change in its value marks a
     * finished request.
     */
    private data class PickerOverlay(
        val target: DownloadPickerTarget? = null,
        val selectedSourceCode: String? = null,
        val selectedEpisodeIds: Set<Long> = emptySet(),
        val submitting: Boolean = false,
        val inlineMessage: String? = null,
        val completedRequestId: Long = 0L,
        val cellularPromptVisible: Boolean = false,
    )

    private val pickerState = MutableStateFlow(PickerOverlay())
    /**
     * distinctUntilChanged keeps selection edits under the same anime from restarting the detail
     * subscription. flatMapLatest drops the previous anime's stream when the id changes. A null
     * target emits null, which uiState shows as loading.
     */
    private val detailFlow = pickerState
        .map { it.target?.animeId }
        .distinctUntilChanged()
        .flatMapLatest { animeId ->
            if (animeId == null) flowOf<AnimeAccess?>(null) else observeAnimeDetail.observeAnimeDetail(animeId).map { it as AnimeAccess? }
        }

    /**
     * combine emits only after all four sources have emitted once; until then initialValue is
     * exposed. WhileSubscribed(5_000) keeps the upstream running for five seconds after the last
     * collector leaves.
     */
    val uiState: StateFlow<MediaDownloadPickerState> = combine(
        detailFlow,
        observeDownloads.downloads,
        observeStorage.summary,
        pickerState,
    ) { access, downloads, storage, overlay ->
        MediaDownloadPickerState(
            content = when (access) {
                // A null access means either no target is set yet or the detail has not arrived.
                null -> PickerUiState.LoadingState
                is AnimeAccess.Content -> buildLoadedState(access, downloads, storage, overlay)
                is AnimeAccess.Locked -> PickerUiState.ErrorState("当前内容需要通过访问验证后才能下载")
                is AnimeAccess.NotFound -> PickerUiState.ErrorState("没有找到这部番剧的可下载剧集")
                is AnimeAccess.Error -> PickerUiState.ErrorState(access.message)
            },
            submitting = overlay.submitting,
            inlineMessage = overlay.inlineMessage,
            completedRequestId = overlay.completedRequestId,
            cellularPromptVisible = overlay.cellularPromptVisible,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MediaDownloadPickerState(),
    )

    /**
     * Replaces the whole overlay, so submitting, the message, the prompt and completedRequestId
     * all reset. A missing preferred episode gives an empty selection.
     */
    fun selectTarget(target: DownloadPickerTarget) {
        pickerState.value = PickerOverlay(
            target = target,
            selectedSourceCode = target.preferredSourceCode,
            selectedEpisodeIds = target.preferredEpisodeId?.let(::setOf).orEmpty(),
        )
    }

    /**
     * Sources that no longer exist are ignored later by buildLoadedState's fallback.
     */
    fun selectSource(code: String) {
        pickerState.update { it.copy(selectedSourceCode = code, inlineMessage = null) }
    }

    /**
     * Ids that are missing from every source or are not selectable are ignored, as is any call
     * made during a submission.
     */
    fun toggleEpisode(episodeId: Long) {
        val ready = uiState.value.content as? PickerUiState.ReadyState ?: return
        // 忽略不可选剧集的点击。
        if (ready.sources.flatMap { it.episodes }.firstOrNull { it.id == episodeId }?.isSelectable != true) return
        if (pickerState.value.submitting) return
        pickerState.update { current ->
            val nextSelection = current.selectedEpisodeIds.toMutableSet().apply {
                // add returns false when the id is already present, so one call toggles it. For
                // example, {3} toggling 3 gives {}, and toggling 5 gives {3, 5}.
                if (!add(episodeId)) remove(episodeId)
            }
            current.copy(selectedEpisodeIds = nextSelection, inlineMessage = null)
        }
    }

    /**
     * Works only on the selected source; selections from other sources are kept.
     */
    fun syncSelectedEpisodes() {
        val ready = uiState.value.content as? PickerUiState.ReadyState ?: return
        // 仅对当前源中的可选剧集全选或全部取消。
        val selectableIds = ready.selectedSource?.episodes
            ?.filter { it.isSelectable }
            ?.map { it.id }
            .orEmpty()
            .toSet()
        pickerState.update { current ->
            val nextSelection = current.selectedEpisodeIds.toMutableSet().apply {
                // If every selectable id is already chosen they are all removed, otherwise the
                // missing ones are added. For example, selectable {1,2,3} with chosen {1,2} gives
                // {1,2,3}, and a second call gives {}. An empty source changes nothing but the
                // message.
                if (selectableIds.isNotEmpty() && selectableIds.all { contains(it) }) {
                    removeAll(selectableIds)
                } else {
                    addAll(selectableIds)
                }
            }
            current.copy(selectedEpisodeIds = nextSelection, inlineMessage = null)
        }
    }

    fun submit() {
        val ready = uiState.value.content as? PickerUiState.ReadyState ?: return
        // Takes the filtered ReadyState selection, which can span several sources.
        val selectedEpisodeIds = ready.selectedEpisodeIds.toList()
        // Blocks a second submit while one is running or while the cellular prompt is open.
        if (selectedEpisodeIds.isEmpty() || pickerState.value.submitting || pickerState.value.cellularPromptVisible) return
        // Set before launching, so a quick second tap fails the guard above.
        pickerState.update { it.copy(submitting = true) }
        viewModelScope.launch {
            val wifiOnly = preferences.offlineDownloadsWifiOnlyFlow.first()
            // When blocked, no request is made. The selection stays so confirmCellularPrompt can
            // enqueue it.
            if (isCellularDownloadBlocked(
                    wifiOnly,
                    deviceNetwork.transport,
                    preferences.offlineDownloadsWifiOnlyPromptSuppressedFlow.value,
                )
            ) {
                pickerState.update { it.copy(submitting = false, cellularPromptVisible = true, inlineMessage = null) }
                return@launch
            }
            enqueueSelected(selectedEpisodeIds)
        }
    }

    /**
     * Hides only the prompt; the selection and message stay.
     */
    fun resetOverlay() {
        pickerState.update { it.copy(cellularPromptVisible = false) }
    }

    /**
     * Valid only while the prompt is shown and nothing is submitting.
     */
    fun confirmCellularPrompt(choice: CellularOfflineDownloadChoice) {
        val ready = uiState.value.content as? PickerUiState.ReadyState ?: return
        val selectedEpisodeIds = ready.selectedEpisodeIds.toList()
        if (selectedEpisodeIds.isEmpty() || pickerState.value.submitting || !pickerState.value.cellularPromptVisible) return
        // Hidden before launching, so repeated calls fail the guard.
        pickerState.update { it.copy(cellularPromptVisible = false) }
        viewModelScope.launch {
            // Every choice updates preferences first and then enqueues the same selection.
            when (choice) {
                CellularOfflineDownloadChoice.AllowOnce -> preferences.allowCellularOfflineDownloads(true)
                CellularOfflineDownloadChoice.AllowPermanently -> preferences.setOfflineDownloadsWifiOnly(false)
                CellularOfflineDownloadChoice.SuppressPromptThisSession -> {
                    preferences.suppressOfflineDownloadsWifiOnlyPrompt()
                    preferences.allowCellularOfflineDownloads(false)
                }
            }
            enqueueSelected(selectedEpisodeIds)
        }
    }

    /**
     * Requests each episode in order, one at a time. A rejection does not stop the loop.
     */
    private suspend fun enqueueSelected(selectedEpisodeIds: List<Long>) {
        pickerState.update { it.copy(submitting = true, inlineMessage = null) }
        // Only the first rejection is kept and used for the failure message.
        var firstRejected: DownloadRequestResult.Rejected? = null
        var successCount = 0
        // Tracks the episode being requested so an error report can name it.
        var currentEpisodeId: Long? = null
        try {
            for (episodeId in selectedEpisodeIds) {
                currentEpisodeId = episodeId
                when (val result = startDownload.download(episodeId)) {
                    is DownloadRequestResult.Accepted -> successCount++
                    is DownloadRequestResult.Rejected -> if (firstRejected == null) firstRejected = result
                }
            }
            val wifiOnly = preferences.offlineDownloadsWifiOnlyFlow.first()
            // Read after the requests: with wifi-only on, cellular not allowed and a cellular
            // transport, the accepted items are reported as waiting for Wi-Fi.
            val queuedOnCellular = wifiOnly &&
                !preferences.cellularOfflineDownloadsAllowedFlow.value &&
                deviceNetwork.transport == NetworkTransport.Cellular
            // For example, with three selected and two accepted the partial message is shown. With
            // none accepted, the first rejection supplies the text.
            val message = when {
                successCount == selectedEpisodeIds.size && queuedOnCellular ->
                    "已加入队列，连接 Wi-Fi 后开始下载"
                successCount == selectedEpisodeIds.size ->
                    "已将 $successCount 集加入下载队列"
                successCount > 0 ->
                    "已加入 $successCount 集，其余任务未能创建"
                else -> firstRejected.toMessage()
            }
            // The selection is cleared only after at least one acceptance; otherwise it is kept
            // for a retry.
            pickerState.update {
                it.copy(
                    submitting = false,
                    selectedEpisodeIds = if (successCount > 0) emptySet() else it.selectedEpisodeIds,
                    inlineMessage = message,
                )
            }
            if (successCount > 0) {
                // The completion bump comes 650 ms after the message is posted.
                delay(650)
                pickerState.update { it.copy(completedRequestId = it.completedRequestId + 1) }
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            problemReporter.report(
                problem = AppProblem(
                    feature = ProblemFeature.Download,
                    operation = ProblemOperation.StartDownload,
                    code = ProblemCode.UnexpectedException,
                    severity = ProblemSeverity.Error,
                    recovery = ProblemRecovery.TerminalFailure,
                    context = ProblemContext.of(
                        ProblemContextKey.ErrorType to throwable::class.java.simpleName,
                        ProblemContextKey.ItemId to currentEpisodeId,
                    ),
                ),
                cause = throwable,
            )
            pickerState.update {
                it.copy(
                    submitting = false,
                    inlineMessage = "下载任务暂时无法创建，请稍后重试",
                )
            }
        }
    }

    /**
     * Builds the ready screen from the detail payload, with each episode linked to its download
     * record by episode id.
     */
    private fun buildLoadedState(
        content: AnimeAccess.Content,
        downloads: List<MediaDownloadItem>,
        storage: MediaDownloadStorageSummary,
        overlay: PickerOverlay,
    ): PickerUiState.ReadyState {
        // 按剧集 ID 关联下载记录，用于显示每集的下载状态。
        val downloadByEpisodeId = downloads.associateBy { it.plan.episodeId }
        // Sources with no episodes are dropped.
        val sources = content.payload.sources
            .filter { it.episodes.isNotEmpty() }
            .map { it.toSourceOption(downloadByEpisodeId) }
        // Falls back in order to the overlay's code if it still exists, then the source holding
        // the preferred episode, then the first source, then orEmpty when there are no sources.
        // For example, if code "b" is gone and preferred episode 7 is in "a", the result is "a".
        val selectedSourceCode = overlay.selectedSourceCode
            ?.takeIf { code -> sources.any { it.code == code } }
            ?: overlay.target?.preferredEpisodeId
                ?.let { preferredEpisodeId ->
                    sources.firstOrNull { source -> source.episodes.any { episode -> episode.id == preferredEpisodeId } }?.code
                }
            ?: sources.firstOrNull()?.code
            .orEmpty()
        // 只保留仍然可选的剧集。
        val selectedEpisodeIds = overlay.selectedEpisodeIds.filterTo(linkedSetOf()) { episodeId ->
            sources.any { source -> source.episodes.any { it.id == episodeId && it.isSelectable } }
        }

        // selectedEpisodeIds keeps its insertion order because it was filtered into a linked set.
        return PickerUiState.ReadyState(
            animeTitle = content.payload.anime.title,
            sources = sources,
            selectedSourceCode = selectedSourceCode,
            selectedEpisodeIds = selectedEpisodeIds,
            storage = storage,
        )
    }

    private fun AnimeSource.toSourceOption(
        downloadByEpisodeId: Map<Long, MediaDownloadItem>,
    ): SourceOption {
        // A blank source name shows the code instead. Episodes with no download record get a null
        // item.
        return SourceOption(
            code = code,
            name = name.ifBlank { code },
            episodes = episodes.mapIndexed { index, episode ->
                episode.toEpisodeItem(index, downloadByEpisodeId[episode.episodeId])
            },
        )
    }

    private fun AnimeEpisode.toEpisodeItem(
        index: Int,
        item: MediaDownloadItem?,
    ): DownloadEpisodeOptionUi {
        // A null or blank title falls back to the formatted episodeNumber, else the 1-based
        // position. For example, index 0 with no number becomes "第 1 集".
        val episodeTitle = title?.takeIf { it.isNotBlank() } ?: "第 ${episodeNumber?.format() ?: (index + 1)} 集"
        // Size and status stay null when the episode has no download record.
        return DownloadEpisodeOptionUi(
            id = episodeId,
            label = episodeDisplayLabel(index),
            title = episodeTitle,
            estimatedBytes = item?.plan?.expectedBytes,
            status = item?.state?.toEpisodeStatus(),
        )
    }
}

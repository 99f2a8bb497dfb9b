/*
 * ViewModel that backs a storage management screen by merging the download list, a device storage
 * summary, measured image cache and app data sizes, four media network preferences and the state
 * of a running delete into one UI state flow. Setter methods only write preferences, and the new
 * values return through the preference flows. The two clear actions clear a cache and then bump a
 * counter that triggers a new measurement. deleteAll reports its progress and result through a
 * small operation state that the screen can dismiss.
 */
package com.obnetor.xfdm.feature.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel
import dagger.hilt.android.lifecycle.HiltViewModel
import com.obnetor.xfdm.domain.usecase.download.ClearCacheUseCase
import com.obnetor.xfdm.domain.usecase.download.DeleteAllMediaDownloadsUseCase
import com.obnetor.xfdm.domain.usecase.download.ObserveDownloadsUseCase
import com.obnetor.xfdm.domain.usecase.download.ObserveStorageUseCase
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.cache.store.MediaDownloadStorageSummary

@HiltViewModel
class MediaStorageManagementViewModel @Inject constructor(
    observeDownloads: ObserveDownloadsUseCase,
    observeStorage: ObserveStorageUseCase,
    private val deleteAllDownloads: DeleteAllMediaDownloadsUseCase,
    private val clearCacheUseCase: ClearCacheUseCase,
    private val imageCacheCleaner: XfdmImageCacheCleaner,
    private val footprint: DownloadSuspendActions,
    private val preferences: UserPreferencesRepository,
) : ViewModel() {

    // Incremented after a cache is cleared so the sizes are measured again.
    private val refreshTrigger = MutableStateFlow(0L)
    /**
     * Holds whether a delete-all is running and the message to show afterwards; every change here
     * produces a new uiState.
     */
    private val operationState = MutableStateFlow(Operation())

    /**
     * Bundles the four preference flows into one value so that uiState can treat them as a single
     * source.
     */
    data class MediaNetworkPreferences(
        val cacheLevel: XfdmMediaCacheLevel,
        val onlineMediaCacheWifiOnly: Boolean,
        val offlineDownloadsWifiOnly: Boolean,
        val offlineDownloadsMaxParallel: Int,
    )

    /**
     * mapLatest cancels a measurement that is still running when the trigger moves again. The null
     * emitted at start lets uiState produce a state before the first measurement finishes.
     */
    private val extras: Flow<Extras?> = refreshTrigger
        .mapLatest<Long, Extras?> {
            Extras(
                imageCacheBytes = footprint.imageCacheBytes(),
                appDataBytes = footprint.appDataBytes(),
            )
        }
        .onStart { emit(null) }

    private val mediaNetworkPreferences: Flow<MediaNetworkPreferences> = combine(
        preferences.mediaCacheLevelFlow,
        preferences.onlineMediaCacheWifiOnlyFlow,
        preferences.offlineDownloadsWifiOnlyFlow,
        preferences.offlineDownloadsMaxParallelFlow,
    ) { cacheLevel, onlineMediaCacheWifiOnly, offlineDownloadsWifiOnly, offlineDownloadsMaxParallel ->
        MediaNetworkPreferences(
            cacheLevel = cacheLevel,
            onlineMediaCacheWifiOnly = onlineMediaCacheWifiOnly,
            offlineDownloadsWifiOnly = offlineDownloadsWifiOnly,
            offlineDownloadsMaxParallel = offlineDownloadsMaxParallel,
        )
    }

    /**
     * Widened to a nullable type only so that null can be emitted first, meaning the summary has
     * not arrived yet.
     */
    private val storage: Flow<MediaDownloadStorageSummary?> = observeStorage.summary
        .map<MediaDownloadStorageSummary, MediaDownloadStorageSummary?> { it }
        .onStart { emit(null) }

    /**
     * combine waits until all five sources have emitted once, so the null starts keep the screen
     * from waiting on slow sources. Other app data is app data minus downloads, streaming cache
     * and image cache: for example 1000 - 300 - 200 - 100 = 400, and any negative result is
     * clamped to 0. WhileSubscribed(5_000) keeps the upstream running for five seconds after the
     * last collector leaves.
     */
    val uiState: StateFlow<MediaStorageManagementState> = combine(
        observeDownloads.downloads,
        storage,
        extras,
        mediaNetworkPreferences,
        operationState,
    ) { downloads, storage, extras, network, operation ->
        val otherAppDataBytes = if (storage != null && extras != null) {
            (extras.appDataBytes - storage.downloadBytes - storage.streamingCacheBytes - extras.imageCacheBytes)
                .coerceAtLeast(0L)
        } else {
            // Until both the summary and the measurement exist, the remainder is reported as 0 and
            // storageMeasured stays false.
            0L
        }
        MediaStorageManagementState(
            downloadBytes = storage?.downloadBytes ?: 0L,
            downloadCount = downloads.size,
            totalBytes = storage?.totalBytes ?: 0L,
            availableBytes = storage?.availableBytes ?: 0L,
            streamingCacheBytes = storage?.streamingCacheBytes ?: 0L,
            imageCacheBytes = extras?.imageCacheBytes ?: 0L,
            reservedBytes = storage?.reservedBytes ?: 0L,
            otherAppDataBytes = otherAppDataBytes,
            storageMeasured = storage != null && extras != null,
            cacheLevel = network.cacheLevel,
            onlineMediaCacheWifiOnly = network.onlineMediaCacheWifiOnly,
            offlineDownloadsWifiOnly = network.offlineDownloadsWifiOnly,
            offlineDownloadsMaxParallel = network.offlineDownloadsMaxParallel,
            deletingAll = operation.deletingAll,
            feedback = operation.feedback,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MediaStorageManagementState(),
    )

    /**
     * Nothing in this ViewModel is updated directly; the new level reaches uiState through
     * mediaCacheLevelFlow.
     */
    fun setCacheLevel(level: XfdmMediaCacheLevel) = viewModelScope.launch {
        preferences.setMediaCacheLevel(level)
    }

    fun setOfflineDownloadsMaxParallel(count: Int) = viewModelScope.launch {
        preferences.setOfflineDownloadsMaxParallel(count)
    }

    fun setOfflineDownloadsWifiOnly(enabled: Boolean) = viewModelScope.launch {
        preferences.setOfflineDownloadsWifiOnly(enabled)
    }

    fun setOnlineMediaCacheWifiOnly(enabled: Boolean) = viewModelScope.launch {
        preferences.setOnlineMediaCacheWifiOnly(enabled)
    }

    /**
     * The trigger is bumped only after clearing returns, so the new measurement sees the emptied
     * cache.
     */
    fun clearStreamingCache() = viewModelScope.launch {
        clearCacheUseCase.clearCache()
        refreshTrigger.update { it + 1 }
    }

    fun clearImageCache() = viewModelScope.launch {
        imageCacheCleaner.clearCache()
        refreshTrigger.update { it + 1 }
    }

    /**
     * Returns early while a delete is marked as running. The flag is set inside the launched
     * coroutine and cleared on both success and failure.
     */
    fun deleteAll() {
        val current = operationState.value
        if (current.deletingAll) return
        viewModelScope.launch {
            operationState.update { it.copy(deletingAll = true, feedback = null) }
            try {
                deleteAllDownloads()
                refreshTrigger.update { it + 1 }
                operationState.update {
                    it.copy(deletingAll = false, feedback = "全部下载已删除")
                }
            } catch (cancellationException: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope ends the coroutine instead of
                // showing the failure message. kotlinx coroutines uses this same JVM exception
                // type on the JVM.
                throw cancellationException
            } catch (_: Exception) {
                // Any other failure clears the running flag and shows the retry message; the sizes
                // are not measured again.
                operationState.update {
                    it.copy(deletingAll = false, feedback = "删除未完成，请稍后重试")
                }
            }
        }
    }

    /**
     * Clears only the message and leaves deletingAll as it is.
     */
    fun dismissFeedback() {
        operationState.update { it.copy(feedback = null) }
    }

    /**
     * Sizes measured through footprint after each trigger value.
     */
    data class Extras(
        val imageCacheBytes: Long,
        val appDataBytes: Long,
    )

    /**
     * The defaults describe the idle state with no message shown.
     */
    data class Operation(
        val deletingAll: Boolean = false,
        val feedback: String? = null,
    )
}

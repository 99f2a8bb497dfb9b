/*
 * Builds the home screen state by merging a home feed stream, explicit refreshes and a
 * continue-watching list into one HomeContentState flow. At construction it starts collecting the
 * feed and loads the continue-watching list. It reapplies a cached list whenever play progress
 * changes, and it refreshes after network recovery if the screen shows an error or a notice. Every
 * feed result passes through toUiState, which attaches the current continueWatching field and
 * counts consecutive failures. That field and failureCount are shared by several coroutines, all
 * launched in viewModelScope.
 */
package com.obnetor.xfdm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.profile.ProfileContinueWatchingItem
import com.obnetor.xfdm.domain.repository.FeedLoadResult
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.ProfileListUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import homefeed.ObserveHomeFeedUseCase
import homefeed.RefreshHomeFeedUseCase
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import network.ObserveNetworkRecoveryUseCase

/**
 * The primary constructor takes the loaders and flow suppliers as plain functions, and the
 * injected constructor below builds them from use cases.
 */
@HiltViewModel
class HomeViewModel internal constructor(
    private val observeHomeFeed: ObserveHomeFeedUseCase,
    private val refreshHomeFeed: RefreshHomeFeedUseCase,
    private val loadContinueWatching: suspend () -> List<ProfileContinueWatchingItem>,
    private val loadCachedContinueWatching: suspend () -> List<ProfileContinueWatchingItem>,
    private val observePlayProgressRevision: () -> Flow<Long>,
    private val observeNetworkRecovery: () -> Flow<Unit>,
) : ViewModel() {
    /**
     * Both loaders pass HOME_HISTORY_ACTION_LIMIT: the fresh list comes from getRecentList and the
     * cached one from getFavorites.
     */
    @Inject
    constructor(
        observeHomeFeed: ObserveHomeFeedUseCase,
        refreshHomeFeed: RefreshHomeFeedUseCase,
        loadProfileContinueWatching: ProfileListUseCase,
        observePlayProgressRevision: ObserveProfileUseCase,
        observeNetworkRecovery: ObserveNetworkRecoveryUseCase,
    ) : this(
        observeHomeFeed = observeHomeFeed,
        refreshHomeFeed = refreshHomeFeed,
        loadContinueWatching = { loadProfileContinueWatching.getRecentList(HOME_HISTORY_ACTION_LIMIT) },
        loadCachedContinueWatching = { loadProfileContinueWatching.getFavorites(HOME_HISTORY_ACTION_LIMIT) },
        observePlayProgressRevision = observePlayProgressRevision::observeProfile,
        observeNetworkRecovery = observeNetworkRecovery::invoke,
    )

    /**
     * Starts as Loading and leaves it only when a feed or refresh result arrives, because
     * continue-watching updates touch only Content.
     */
    private val mutableUiState = MutableStateFlow<HomeContentState>(HomeContentState.Loading)
    /**
     * Kept so refresh can tell whether the feed collection is still running.
     */
    private var feedJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * Holds the latest continue-watching load so that a newer one can cancel it.
     */
    private var continueWatchingJob: Job? = null
    /**
     * The last loaded list, empty until the first load finishes, and copied into every Content
     * built from a feed result.
     */
    private var continueWatching: List<ProfileContinueWatchingItem> = emptyList()

    val uiState: StateFlow<HomeContentState> = mutableUiState.asStateFlow()

    /**
     * Counts Error results since the last Content result. For example, two failures in a row give
     * consecutiveFailures = 2, and the next Content result resets the count to 0.
     */
    private var failureCount = 0

    init {
        feedJob = viewModelScope.launch {
            // Each emitted result replaces the whole state, so isRefreshing is cleared here.
            observeHomeFeed().collect { result ->
                mutableUiState.value = result.toUiState(
                    continueWatching = continueWatching,
                    isRefreshing = false,
                )
            }
        }
        refreshContinueWatching()
        viewModelScope.launch {
            // The revision value itself is ignored, and each emission only triggers a reload of
            // the cached list.
            observePlayProgressRevision().collect {
                applyCachedContinueWatching()
            }
        }
        viewModelScope.launch {
            // 网络恢复时，若处于错误状态或带有提示信息则重新刷新
            observeNetworkRecovery().collect {
                val current = mutableUiState.value
                // Loading, Empty and Content without a message are left alone.
                if (current is HomeContentState.Error || (current is HomeContentState.Content && current.message != null)) {
                    refresh()
                }
            }
        }
    }

    /**
     * The cached list is stored even when the state is not Content, so the next feed result picks
     * it up, and the state is rewritten only when the list differs.
     */
    private fun applyCachedContinueWatching() {
        viewModelScope.launch {
            val cached = loadCachedContinueWatchingOrEmpty()
            continueWatching = cached
            val current = mutableUiState.value
            if (current is HomeContentState.Content && current.continueWatching != cached) {
                mutableUiState.value = current.copy(continueWatching = cached)
            }
        }
    }

    /**
     * Cancellation is rethrown so the launching coroutine still stops, while any other failure
     * becomes an empty list instead of an error state.
     */
    private suspend fun loadCachedContinueWatchingOrEmpty(): List<ProfileContinueWatchingItem> = try {
        loadCachedContinueWatching()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptyList()
    }

    /**
     * Same failure handling as the cached loader, applied to the fresh list.
     */
    private suspend fun loadContinueWatchingOrEmpty(): List<ProfileContinueWatchingItem> = try {
        loadContinueWatching()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptyList()
    }

    /**
     * Returns without doing anything while the feed collection or an earlier refresh is still
     * active.
     */
    fun refresh() {
        // 防重复并发刷新
        if (feedJob?.isActive == true) return
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            val current = mutableUiState.value
            // Only Content shows the refreshing flag and drops its notice, and other states stay
            // as they are until the result arrives.
            if (current is HomeContentState.Content) {
                mutableUiState.value = current.copy(isRefreshing = true, message = null)
            }
            val result = refreshHomeFeed()
            mutableUiState.value = result.toUiState(
                continueWatching = continueWatching,
                isRefreshing = false,
            )
            // Runs after the feed result is published, so the reloaded list lands in the new
            // Content state.
            refreshContinueWatching()
        }
    }

    private fun refreshContinueWatching() {
        // Cancelling the previous load keeps an older, slower one from overwriting a newer list.
        continueWatchingJob?.cancel()
        continueWatchingJob = viewModelScope.launch {
            continueWatching = loadContinueWatchingOrEmpty()
            val current = mutableUiState.value
            if (current is HomeContentState.Content) {
                mutableUiState.value = current.copy(continueWatching = continueWatching)
            }
        }
    }

    /**
     * Delegates to refresh, so the same guards apply.
     */
    fun retry() {
        refresh()
    }

    private fun FeedLoadResult.toUiState(
        continueWatching: List<ProfileContinueWatchingItem>,
        isRefreshing: Boolean,
    ): HomeContentState = when (this) {
        is FeedLoadResult.Content -> {
            // 成功加载后重置失败计数
            failureCount = 0
            // A successful but all-empty feed maps to Empty, and the failure count has already
            // been reset above.
            if (feed.allEmpty) {
                HomeContentState.Empty
            } else {
                HomeContentState.Content(
                    feed = feed,
                    continueWatching = continueWatching,
                    isRefreshing = isRefreshing,
                    message = notice,
                )
            }
        }
        is FeedLoadResult.Error -> {
            failureCount++
            HomeContentState.Error(
                message = message,
                consecutiveFailures = failureCount,
            )
        }
    }

    companion object {
        /**
         * Item count passed to both continue-watching loaders.
         */
        private const val HOME_HISTORY_ACTION_LIMIT = 6
    }
}

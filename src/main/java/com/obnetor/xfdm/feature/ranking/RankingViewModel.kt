/*
 * Holds the ranking screen's state and loads one page of up to 50 entries for the selected kind
 * and type filter. Every load goes through loadRanking, which cancels the previous job, so only
 * the newest request updates the state. The first load starts as soon as the view model is
 * constructed. Selecting a different kind or type clears the list before loading, while refresh
 * and retry keep the items already shown. A private failure counter feeds consecutiveFailures and
 * is reset on success or on a new selection.
 */
package com.obnetor.xfdm.feature.ranking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.ranking.RankingKind
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ranking.RankingQuery
import usecase.GetRankingUseCase

@HiltViewModel
class RankingViewModel @Inject constructor(
    private val getRanking: GetRankingUseCase
) : ViewModel() {
    private val mutableState = MutableStateFlow(RankingUiState())
    val state: StateFlow<RankingUiState> = mutableState.asStateFlow()
    private var loadJob: Job? = null
    /**
     * Counts failed loads in a row. After three failures with no success between them,
     * consecutiveFailures is 3.
     */
    private var retryCount = 0

    init {
        loadRanking(isRefreshing = false)
    }

    private fun loadRanking(isRefreshing: Boolean) {
        loadJob?.cancel()
        // Kind and type are read before launching, so the success branch stores the filters that
        // were actually queried, even if the state changes in the meantime.
        val kind = mutableState.value.selectedKind
        val type = mutableState.value.selectedType
        loadJob = viewModelScope.launch {
            mutableState.update {
                // The full loading flag is set only for a non-refresh load on an empty list, such
                // as a retry after a failure with nothing shown. A retry while items are still
                // listed keeps them and leaves isLoading false.
                it.copy(
                    isLoading = !isRefreshing && it.items.isEmpty(),
                    isRefreshing = isRefreshing,
                    errorMessage = null,
                    notice = null
                )
            }
            runCatching {
                getRanking(
                    query = RankingQuery(
                        kind = kind,
                        typeId = type.typeId,
                        limit = 50
                    )
                )
            }.onSuccess { page ->
                retryCount = 0
                // On success the page replaces the items and total. A page served from cache sets
                // a notice telling the user that cached content is shown.
                mutableState.update {
                    it.copy(
                        selectedKind = kind,
                        selectedType = type,
                        items = page.items,
                        total = page.total,
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = null,
                        consecutiveFailures = 0,
                        notice = if (page.isFromCache) {
                            "网络暂时不可用，已显示缓存内容"
                        } else {
                            null
                        }
                    )
                }
            }.onFailure {
                // A load cancelled for a newer kind or type leaves the state to that load.
                if (it is CancellationException) throw it
                retryCount++
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = "榜单加载失败，请稍后再试",
                        consecutiveFailures = retryCount
                    )
                }
            }
        }
    }

    fun refresh() {
        loadRanking(isRefreshing = true)
    }

    fun retry() {
        loadRanking(isRefreshing = false)
    }

    fun selectKind(kind: RankingKind) {
        // Reselecting the current kind does nothing, so the list is neither cleared nor reloaded.
        if (kind == mutableState.value.selectedKind) return
        retryCount = 0
        mutableState.update {
            it.copy(
                selectedKind = kind,
                items = emptyList(),
                total = 0L,
                isLoading = true,
                isRefreshing = false,
                errorMessage = null,
                consecutiveFailures = 0
            )
        }
        loadRanking(isRefreshing = false)
    }

    fun selectType(filter: RankingTypeFilter) {
        // As with kinds, an equal filter returns early. A new filter empties the list, so the
        // following load shows the full loading state.
        if (filter == mutableState.value.selectedType) return
        retryCount = 0
        mutableState.update {
            it.copy(
                selectedType = filter,
                items = emptyList(),
                total = 0L,
                isLoading = true,
                isRefreshing = false,
                errorMessage = null,
                consecutiveFailures = 0
            )
        }
        loadRanking(isRefreshing = false)
    }

    companion object
}

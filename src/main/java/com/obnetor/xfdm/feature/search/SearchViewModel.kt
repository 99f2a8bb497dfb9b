/*
 * Drives a search screen's state through a single SearchUiState flow that is rewritten with
 * copy-updates as the user types, submits or refreshes recommendations. Typing cancels any running
 * search, clears the results and starts a debounced suggestion request. Submitting cancels
 * suggestions and runs the main search alongside a gated-match check. Three job handles let each
 * new request cancel the older one of the same kind. History comes from a flow collected for the
 * ViewModel's lifetime, and recommendations load on creation and can be reloaded.
 */
package com.obnetor.xfdm.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.anime.AnimeSearchInput
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import usecase.FetchNotificationsUseCase
import usecase.GetPagedNotificationsUseCase
import usecase.HasUnreadUseCase
import usecase.ObserveNotificationsUseCase
import usecase.SearchNotificationsUseCase
import usecase.SearchPagedUseCase
import usecase.SubmitTextUseCase

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val searchAnimes: SearchNotificationsUseCase,
    private val hasGatedAnimeSearchMatch: HasUnreadUseCase,
    private val suggestAnimes: SearchPagedUseCase,
    private val getRandomAnimes: GetPagedNotificationsUseCase,
    private val observeSearchHistory: ObserveNotificationsUseCase,
    private val deleteSearchHistoryItem: SubmitTextUseCase,
    private val clearSearchHistory: FetchNotificationsUseCase
) : ViewModel() {

    /**
     * Starts with isRandomLoading true because init begins the recommendations load, so the first
     * emitted state already shows loading.
     */
    private val _uiState = MutableStateFlow(SearchUiState(isRandomLoading = true))
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    /**
     * Each handle is cancelled before its replacement is launched, so an older request of the same
     * kind is cancelled when a newer one starts.
     */
    private var suggestionJob: Job? = null
    private var submitJob: Job? = null
    private var randomJob: Job? = null

    init {
        viewModelScope.launch {
            // The collection runs until viewModelScope is cancelled. deleteHistoryItem and
            // clearHistory never set history themselves, so their effect reaches the UI only
            // through this flow.
            observeSearchHistory().collect { history ->
                _uiState.update { current -> current.copy(history = history) }
            }
        }
        refreshRandomRecommendations()
    }

    fun onQueryChanged(value: String) {
        // The running search is cancelled and every result field is reset, so results for an older
        // query never appear beside an edited one.
        submitJob?.cancel()
        _uiState.update {
            it.copy(
                query = value,
                committedQuery = null,
                results = emptyList(),
                resultTotal = 0L,
                hasGatedMatch = false,
                isSearching = false,
                suggestionError = null,
                searchError = null
            )
        }
        loadSuggestions(value)
    }

    fun submitCurrentQuery() {
        // committedQuery is non-null only between a submit and the next edit, and then it equals
        // the submitted text; otherwise the raw query is used.
        val keyword = uiState.value.committedQuery ?: uiState.value.query
        submitSearch(keyword)
    }

    fun submitSearch(rawQuery: String) {
        val normalized = rawQuery.trim()
        // Whitespace-only input such as "  " returns here, before any job is cancelled or any
        // state changes.
        if (normalized.isEmpty()) return

        suggestionJob?.cancel()
        submitJob?.cancel()
        submitJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    query = normalized,
                    committedQuery = normalized,
                    suggestions = emptyList(),
                    isSuggesting = false,
                    isSearching = true,
                    searchError = null
                )
            }

            val result = runCatching {
                // coroutineScope makes the gated check a child of this block, so if searchAnimes
                // throws, the check is cancelled and the search error reaches runCatching.
                coroutineScope {
                    // A failed gated-match check counts as no match; cancellation still propagates.
                    val gatedMatch = async {
                        try {
                            hasGatedAnimeSearchMatch(normalized)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            false
                        }
                    }
                    val searchResult = searchAnimes(
                        AnimeSearchInput(searchTerm = normalized)
                    )
                    // Both requests run at the same time, and the pair waits for the slower one;
                    // only the search outcome decides success or failure.
                    searchResult to gatedMatch.await()
                }
            }

            result.onSuccess { (searchResult, hasGatedMatch) ->
                _uiState.update {
                    // A cached result sets a fixed notice. Otherwise any toast that clearState has
                    // not yet cleared is kept.
                    it.copy(
                        results = searchResult.items,
                        resultTotal = searchResult.total,
                        hasGatedMatch = hasGatedMatch,
                        isSearching = false,
                        searchError = null,
                        toastMessage = if (searchResult.isFromCache) {
                            "网络暂时不可用，已显示缓存内容"
                        } else {
                            it.toastMessage
                        }
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // runCatching also catches cancellation, so cancellation is rethrown above instead
                // of being shown as a search error.
                _uiState.update {
                    it.copy(
                        isSearching = false,
                        results = emptyList(),
                        resultTotal = 0,
                        hasGatedMatch = false,
                        searchError = "搜索失败，请稍后再试"
                    )
                }
            }
        }
    }

    private fun loadSuggestions(keyword: String) {
        val normalized = keyword.trim()

        suggestionJob?.cancel()
        if (normalized.isEmpty()) {
            _uiState.update {
                it.copy(
                    suggestions = emptyList(),
                    isSuggesting = false,
                    suggestionError = null
                )
            }
            return
        }

        suggestionJob = viewModelScope.launch {
            // Debounce typing before requesting suggestions
            delay(250)
            // This is reached only if no newer keystroke cancelled the job during the 250 ms wait;
            // typing "ab" quickly cancels the "a" job before it requests anything.
            _uiState.update { it.copy(isSuggesting = true, suggestionError = null) }

            val result = runCatching {
                suggestAnimes(normalized, MAX_ITEMS)
            }

            // Results are applied only if the trimmed query still equals the requested keyword, so
            // a late reply for "a" is ignored once the query is "ab".
            result.onSuccess { suggestions ->
                if (uiState.value.query.trim() == normalized) {
                    _uiState.update {
                        it.copy(
                            isSuggesting = false,
                            suggestions = suggestions,
                            suggestionError = null
                        )
                    }
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // The error is dropped under the same staleness check, so a failure for an
                // outdated keyword does not overwrite the current suggestions.
                if (uiState.value.query.trim() == normalized) {
                    _uiState.update {
                        it.copy(
                            isSuggesting = false,
                            suggestions = emptyList(),
                            suggestionError = "联想加载失败"
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns the search part of the state to empty and leaves history, recommendations and any
     * toast unchanged.
     */
    fun cancelPending() {
        suggestionJob?.cancel()
        submitJob?.cancel()
        _uiState.update {
            it.copy(
                query = "",
                committedQuery = null,
                suggestions = emptyList(),
                results = emptyList(),
                resultTotal = 0L,
                hasGatedMatch = false,
                isSuggesting = false,
                isSearching = false,
                suggestionError = null,
                searchError = null
            )
        }
    }

    /**
     * Only the toast message is cleared; all other state stays as it is.
     */
    fun clearState() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun deleteHistoryItem(query: String) {
        viewModelScope.launch { deleteSearchHistoryItem(query) }
    }

    fun clearHistory() {
        viewModelScope.launch {
            // The toast is set only after clearSearchHistory returns normally; if it throws, the
            // coroutine ends before this line.
            clearSearchHistory()
            _uiState.update { current -> current.copy(toastMessage = "已清空搜索历史") }
        }
    }

    fun refreshRandomRecommendations() {
        // Each refresh cancels the one before it, so after repeated calls only the latest request
        // writes to state.
        randomJob?.cancel()
        randomJob = viewModelScope.launch {
            _uiState.update { it.copy(isRandomLoading = true, randomError = null) }
            runCatching {
                getRandomAnimes(6)
            }.onSuccess { animes ->
                _uiState.update {
                    it.copy(
                        isRandomLoading = false,
                        randomRecommendations = animes,
                        randomError = null
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // The previous recommendations stay in state beside the error, because only the
                // loading flag and the error are changed.
                _uiState.update {
                    it.copy(
                        isRandomLoading = false,
                        randomError = "随机推荐加载失败"
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Passed as the second argument of every suggestion request.
         */
        private const val MAX_ITEMS = 10
    }
}

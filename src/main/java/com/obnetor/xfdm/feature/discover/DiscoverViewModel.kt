/*
 * Holds the discover screen's state in one StateFlow and drives paged loading of items for the
 * current filter query. Every filter change goes through updateQuery, which clears the results,
 * returns the query to page 1 and starts a fresh load. loadNextPage then fetches later pages and
 * merges them into the list. Each new item load cancels the one before it, so only the latest can
 * write results. A count of consecutive first-page failures is exposed as retryCount. Genre
 * options start from the built-in catalog and gain server tags once they arrive.
 */
package com.obnetor.xfdm.feature.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverGenreOptionsUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverItemsUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import discover.DiscoverQuery
import discover.DiscoverYear
import discover.GenreCatalog
import java.time.Year
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class DiscoverViewModel @Inject constructor(
    private val getDiscoverAnimes: GetDiscoverItemsUseCase,
    private val getDiscoverGenreOptions: GetDiscoverGenreOptionsUseCase,
) : ViewModel() {
    /**
     * Year options are built from the current calendar year, and genres start as the catalog alone
     * until loadGenreOptions finishes.
     */
    private val mutableState = MutableStateFlow(
        DiscoverUiState(
            yearOptions = DiscoverYear.buildOptions(Year.now().value),
            genreOptions = GenreCatalog.allGenres(),
        ),
    )
    val state: StateFlow<DiscoverUiState> = mutableState.asStateFlow()
    /**
     * Holds the single in-flight item load (first page or next page). load and loadNextPage cancel
     * it before starting their own.
     */
    private var loadJob: Job? = null

    // Consecutive failed loads; reset on success or when the query changes.
    private var page = 0

    init {
        // Both calls launch coroutines, so construction returns before either request finishes.
        load(isRefreshing = false)
        loadGenreOptions()
    }

    fun retry() = load(isRefreshing = false)

    fun setFormat(format: DiscoverFormat) {
        // The equality guard skips a needless reload that would also clear the list already shown;
        // the other setters use the same guard.
        if (format == state.value.format) return
        updateQuery { it.copy(format = format) }
    }

    fun setSort(sort: DiscoverSort) {
        if (sort == state.value.sort) return
        updateQuery { it.copy(sort = sort) }
    }

    fun setStatus(status: DiscoverStatus) {
        if (status == state.value.status) return
        updateQuery { it.copy(status = status) }
    }

    fun setYear(year: DiscoverYear) {
        if (year == state.value.year) return
        updateQuery { it.copy(year = year) }
    }

    private fun setMessage(message: String?) = mutableState.update { it.copy(message = message) }

    /**
     * Removing a selected genre is always allowed, but adding one is refused once five are
     * selected. With five chosen, a sixth only sets a message and leaves the query and its results
     * unchanged.
     */
    fun toggleGenre(genre: String) {
        val current = state.value.query.genres
        if (genre in current) {
            updateQuery { query -> query.copy(genres = current - genre) }
        } else if (current.size >= MAX_SELECTED_GENRES) {
            setMessage("最多选择 5 个标签")
        } else {
            updateQuery { query -> query.copy(genres = current + genre) }
        }
    }

    // Replaces every filter with its default, keeping only the given status.
    fun resetFiltersWithStatus(status: DiscoverStatus) {
        val target = DiscoverQuery(status = status)
        val current = state.value.query
        // The query's page is not compared, so a query that differs from the target only in page
        // triggers no reload.
        if (current.format == target.format &&
            current.status == target.status &&
            current.year == target.year &&
            current.genres == target.genres &&
            current.sort == target.sort &&
            current.sortDescending == target.sortDescending
        ) {
            return
        }
        updateQuery { target }
    }

    // Dismisses the current message.
    fun clearGenres() {
        mutableState.update { it.copy(message = null) }
    }

    fun resetFilters() {
        val current = state.value.query
        val reset = DiscoverQuery(format = current.format)
        if (current != reset) {
            updateQuery { reset }
        }
    }

    fun refresh() = load(isRefreshing = true)

    fun loadMoreIfAvailable() {
        // Both checks are needed: a load already running, even a first-page one, would otherwise
        // be cancelled by loadNextPage.
        if (state.value.hasMore && loadJob?.isActive != true) loadNextPage()
    }

    fun onChipRemoved(chip: DiscoverActiveChip) {
        when (chip.kind) {
            DiscoverChipKind.Status -> setStatus(DiscoverStatus.All)
            DiscoverChipKind.Year -> setYear(DiscoverYear.All)
            // A genre chip without a value is ignored.
            DiscoverChipKind.Genre -> chip.value?.let(::toggleGenre)
        }
    }

    fun loadGenreOptions() {
        viewModelScope.launch {
            // The server's extra tags (those not already in the built-in catalog) follow the
            // catalog; if the request fails, the catalog alone is offered.
            val genres = runCatching { getDiscoverGenreOptions.getGenreOptions() }.getOrNull()
            // The list is rebuilt from the catalog each time, so calling this again replaces the
            // earlier server tags rather than appending to them.
            mutableState.update { current ->
                current.copy(genreOptions = GenreCatalog.allGenres() + genres.orEmpty())
            }
        }
    }

    private fun updateQuery(transform: (DiscoverQuery) -> DiscoverQuery) {
        // Starts the failure count over, because earlier failures belonged to the old query.
        page = 0
        mutableState.update { current ->
            current.copy(
                query = transform(current.query).copy(page = 1),
                items = emptyList(),
                total = 0,
                loadedCount = 0,
                loadError = null,
                retryCount = 0,
            )
        }
        // Items were just emptied, so this load shows the initial-loading state rather than
        // keeping stale results on screen.
        load(isRefreshing = false)
    }

    fun load(isRefreshing: Boolean) {
        loadJob?.cancel()
        // Always requests page 1, so a refresh or retry drops any pages loaded with
        // loadMoreIfAvailable.
        val query = state.value.query.copy(page = 1)
        loadJob = viewModelScope.launch {
            mutableState.update {
                // isInitialLoading is true only for a non-refresh load with nothing on screen. A
                // retry after an earlier successful load keeps its old items and shows no
                // full-screen spinner.
                it.copy(
                    query = query,
                    isInitialLoading = !isRefreshing && it.items.isEmpty(),
                    isRefreshing = isRefreshing,
                    isLoadingMore = false,
                    loadError = null,
                )
            }
            // runCatching also catches coroutine cancellation, which is why the failure branch
            // rethrows it. Inside onSuccess the name page refers to the result, so the counter
            // field is reached through this@DiscoverViewModel.
            runCatching { getDiscoverAnimes.fetchDiscoverItems(query) }
                .onSuccess { page ->
                    this@DiscoverViewModel.page = 0
                    mutableState.update {
                        it.copy(
                            items = ItemMerger.dedupeById(page.items),
                            total = page.total,
                            loadedCount = page.items.size.toLong(),
                            isInitialLoading = false,
                            isRefreshing = false,
                            retryCount = 0,
                            message = it.message.takeUnless { if (page.isFromCache) true else false }
                                ?: if (page.isFromCache) "网络暂时不可用，已显示缓存内容" else null,
                        )
                    }
                }
                .onFailure {
                    // A load cancelled for a newer query leaves the state to that load.
                    if (it is CancellationException) throw it
                    // Here page is the failure counter. Two failures in a row give retryCount 2,
                    // and the next success resets it to 0.
                    page += 1
                    mutableState.update { current ->
                        current.copy(
                            isInitialLoading = false,
                            isRefreshing = false,
                            loadError = "内容加载失败，请稍后再试",
                            retryCount = page,
                        )
                    }
                }
        }
    }

    fun loadNextPage() {
        loadJob?.cancel()
        // The next page is derived from the query as last stored. After page 1, this requests page
        // 2, and the stored query becomes page 2 only on success.
        val nextQuery = state.value.query.copy(page = state.value.query.page + 1)
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoadingMore = true, loadError = null) }
            runCatching { getDiscoverAnimes.fetchDiscoverItems(nextQuery) }
                .onSuccess { page ->
                    mutableState.update {
                        it.copy(
                            query = nextQuery,
                            items = ItemMerger.mergeById(existing = it.items, incoming = page.items),
                            total = page.total,
                            loadedCount = it.loadedCount + page.items.size,
                            isLoadingMore = false,
                        )
                    }
                }
                .onFailure {
                    // On failure the query and items stay as they were, so the next call requests
                    // the same page again.
                    if (it is CancellationException) throw it
                    mutableState.update { it.copy(isLoadingMore = false, message = "加载更多失败，请稍后再试") }
                }
        }
    }

    companion object {
        /**
         * Limits the number of genres that toggleGenre lets the query hold at once.
         */
        private const val MAX_SELECTED_GENRES = 5
    }
}

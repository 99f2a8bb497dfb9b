/*
 * Drives a paged item list that runs in one of three modes: a tag-filtered DiscoverQuery, a
 * recently-updated section (AudioUpload query) or a Sage feed (AnimeQuery). Each mode keeps its
 * own query inside CategoryUiState, and loadMore and retry pick the branch from the mode flags.
 * Every load runs in the single loadJob, so starting any load cancels the one in flight.
 * First-page loads replace the whole state, while later pages are merged into the current list by
 * id. retryCount counts consecutive first-page failures and is copied into consecutiveFailures.
 */
package com.obnetor.xfdm.feature.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverFeedUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverItemsUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverSectionUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import discover.AnimeQuery
import discover.AudioUpload
import discover.DiscoverQuery
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class CategoryViewModel @Inject constructor(
    private val getDiscoverAnimes: GetDiscoverItemsUseCase,
    private val getRecentlyUpdatedAnimes: GetDiscoverSectionUseCase,
    private val getSageAnimes: GetDiscoverFeedUseCase
) : ViewModel() {

    /**
     * Only this class writes the state; the screen reads the read-only uiState view.
     */
    private val mutableUiState = MutableStateFlow(CategoryUiState())
    val uiState = mutableUiState.asStateFlow()

    /**
     * Shared by all three modes and by both first-page and next-page loads, so at most one fetch
     * can still write state at a time.
     */
    private var loadJob: Job? = null

    /**
     * Only first-page loads change this; next-page failures leave it alone. retry() does not reset
     * it, so two failed loads followed by a failed retry give consecutiveFailures = 3.
     */
    private var retryCount = 0

    fun selectTag(tag: String) {
        val normalizedTag = tag.trim()
        // A tag such as "  " trims to empty and returns here without cancelling the current load.
        if (normalizedTag.isBlank()) return
        retryCount = 0
        val query = DiscoverQuery(
            genres = listOf(normalizedTag),
            pageSize = PAGE_SIZE,
            sort = DiscoverSort.Latest,
            sortDescending = true
        )
        loadFirstPage(normalizedTag, query)
    }

    /**
     * Other tag-mode entry points end up here, so every tag query starts from page 1 with a fresh
     * list.
     */
    private fun loadFirstPage(tag: String, query: DiscoverQuery) {
        loadJob?.cancel()
        // Forces the tag as the only genre and resets the page and page size, whatever the caller
        // passed, so a stale page number never reaches the first fetch.
        val normalized = query.copy(
            genres = listOf(tag),
            page = 1,
            pageSize = PAGE_SIZE
        )

        loadJob = viewModelScope.launch {
            // The state is replaced rather than copied, so items, total and any message from the
            // previous tag or mode disappear as soon as loading starts.
            mutableUiState.value = CategoryUiState(
                mode = CategoryMode.Tag,
                tag = tag,
                query = normalized,
                isLoading = true,
                consecutiveFailures = retryCount
            )

            // runCatching also catches CancellationException; ensureActive then rethrows it if
            // this job was cancelled, so a superseded load never writes state.
            val result = runCatching { getDiscoverAnimes.fetchDiscoverItems(normalized) }
            ensureActive()
            // consumedItemCount counts the raw page before dedupe, so a page of 24 with two
            // repeated ids gives 22 items but a count of 24.
            result.onSuccess { pageLocal ->
                retryCount = 0
                mutableUiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = null,
                        notice = if (pageLocal.isFromCache) {
                            "网络暂时不可用，已显示缓存内容"
                        } else {
                            null
                        },
                        items = ItemMerger.dedupeById(pageLocal.items),
                        total = pageLocal.total,
                        consumedItemCount = pageLocal.items.size.toLong(),
                        consecutiveFailures = 0
                    )
                }
            }.onFailure {
                // On failure the state keeps the tag and query set in the loading state, with an
                // empty list, so retry() can reload them.
                retryCount += 1
                mutableUiState.update { current ->
                    current.copy(
                        isLoading = false,
                        errorMessage = "内容加载失败，请稍后再试",
                        consecutiveFailures = retryCount
                    )
                }
            }
        }
    }

    fun refreshRecentlyUpdated(query: AudioUpload) {
        retryCount = 0
        // loadFirstRecentlyUpdated normalizes the query and resets the page again, so callers of
        // the private method get the same treatment.
        loadFirstRecentlyUpdated(query.normalized().copy(page = 1))
    }

    /**
     * The default asks for the same page size as tag mode.
     */
    fun refreshSage(query: AnimeQuery = AnimeQuery(pageSize = PAGE_SIZE)) {
        retryCount = 0
        loadFirstSage(query.normalized().copy(page = 1))
    }

    private fun loadFirstRecentlyUpdated(query: AudioUpload) {
        loadJob?.cancel()
        val normalized = query.normalized().copy(page = 1)
        loadJob = viewModelScope.launch {
            // The tag holds a fixed display label. retry() and loadMore check the mode flags
            // before they read the tag, so this label is never used as a genre.
            mutableUiState.value = CategoryUiState(
                mode = CategoryMode.RecentlyUpdated,
                tag = "最近更新",
                recentlyUpdatedQuery = normalized,
                isLoading = true,
                consecutiveFailures = retryCount
            )

            // Unlike tag mode this path sets no cache notice, so the notice keeps the default from
            // the fresh state.
            val result = runCatching { getRecentlyUpdatedAnimes.fetchDiscoverSection(normalized) }
            ensureActive()
            result.onSuccess { pageLocal ->
                retryCount = 0
                mutableUiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = null,
                        items = ItemMerger.dedupeById(pageLocal.items),
                        total = pageLocal.total,
                        consumedItemCount = pageLocal.items.size.toLong(),
                        consecutiveFailures = 0
                    )
                }
            }.onFailure {
                retryCount += 1
                mutableUiState.update { current ->
                    current.copy(
                        isLoading = false,
                        errorMessage = "内容加载失败，请稍后再试",
                        consecutiveFailures = retryCount
                    )
                }
            }
        }
    }

    private fun loadFirstSage(query: AnimeQuery) {
        loadJob?.cancel()
        val normalized = query.normalized().copy(page = 1)
        loadJob = viewModelScope.launch {
            // The Sage query lives in sageQuery. setSort changes it here, while the tag-only
            // filter actions return early in this mode.
            mutableUiState.value = CategoryUiState(
                mode = CategoryMode.Sage,
                tag = "贤者专区",
                sageQuery = normalized,
                isLoading = true,
                consecutiveFailures = retryCount
            )

            val result = runCatching { getSageAnimes.fetchDiscoverFeed(normalized) }
            ensureActive()
            result.onSuccess { pageLocal ->
                retryCount = 0
                mutableUiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = null,
                        items = ItemMerger.dedupeById(pageLocal.items),
                        total = pageLocal.total,
                        consumedItemCount = pageLocal.items.size.toLong(),
                        consecutiveFailures = 0
                    )
                }
            }.onFailure {
                // Sage failures use their own error text, also on the loadMore path below.
                retryCount += 1
                mutableUiState.update { current ->
                    current.copy(
                        isLoading = false,
                        errorMessage = "专区内容加载失败，请稍后再试",
                        consecutiveFailures = retryCount
                    )
                }
            }
        }
    }

    /**
     * Works on a snapshot of the state. hasMore gates all three modes before the mode flags are
     * checked.
     */
    fun loadMore() {
        val state = mutableUiState.value
        if (!state.hasMore) return
        if (state.isRecentlyUpdatedMode) {
            loadMoreRecentlyUpdated(state)
            return
        }
        if (state.isSageMode) {
            loadMoreSage(state)
            return
        }

        // The page is taken from the stored query, which advances only on success. If page 3
        // fails, the query stays at page 2 and the next call asks for page 3 again.
        val nextQuery = state.query.copy(page = state.query.page + 1)
        // This also cancels a first-page load still in flight.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Clears any earlier error so a message from a failed attempt does not stay on screen
            // during the new request.
            mutableUiState.update { it.copy(isLoadingMore = true, errorMessage = null) }

            val result = runCatching { getDiscoverAnimes.fetchDiscoverItems(nextQuery) }
            ensureActive()
            result.onSuccess { pageLocal ->
                mutableUiState.update {
                    // mergeById joins the existing list with the new page by id, while
                    // consumedItemCount adds the raw page size to the running count.
                    it.copy(
                        isLoadingMore = false,
                        query = nextQuery,
                        items = ItemMerger.mergeById(it.items, pageLocal.items),
                        total = pageLocal.total,
                        consumedItemCount = it.consumedItemCount + pageLocal.items.size
                    )
                }
            }.onFailure {
                // Items already loaded stay on screen; the error text appears only when the list
                // is still empty.
                mutableUiState.update { current ->
                    current.copy(
                        isLoadingMore = false,
                        errorMessage = if (current.items.isEmpty()) "内容加载失败，请稍后再试" else null
                    )
                }
            }
        }
    }

    /**
     * Mirrors the tag-mode next-page path but advances recentlyUpdatedQuery and calls the section
     * use case.
     */
    private fun loadMoreRecentlyUpdated(state: CategoryUiState) {
        val nextQuery = state.recentlyUpdatedQuery.copy(page = state.recentlyUpdatedQuery.page + 1)
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableUiState.update { it.copy(isLoadingMore = true, errorMessage = null) }

            val result = runCatching { getRecentlyUpdatedAnimes.fetchDiscoverSection(nextQuery) }
            ensureActive()
            result.onSuccess { pageLocal ->
                mutableUiState.update {
                    it.copy(
                        isLoadingMore = false,
                        recentlyUpdatedQuery = nextQuery,
                        items = ItemMerger.mergeById(it.items, pageLocal.items),
                        total = pageLocal.total,
                        consumedItemCount = it.consumedItemCount + pageLocal.items.size
                    )
                }
            }.onFailure {
                mutableUiState.update { current ->
                    current.copy(
                        isLoadingMore = false,
                        errorMessage = if (current.items.isEmpty()) "内容加载失败，请稍后再试" else null
                    )
                }
            }
        }
    }

    /**
     * Mirrors the tag-mode next-page path but advances sageQuery and calls the feed use case.
     */
    private fun loadMoreSage(state: CategoryUiState) {
        val nextQuery = state.sageQuery.copy(page = state.sageQuery.page + 1)
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableUiState.update { it.copy(isLoadingMore = true, errorMessage = null) }

            val result = runCatching { getSageAnimes.fetchDiscoverFeed(nextQuery) }
            ensureActive()
            result.onSuccess { pageLocal ->
                mutableUiState.update {
                    it.copy(
                        isLoadingMore = false,
                        sageQuery = nextQuery,
                        items = ItemMerger.mergeById(it.items, pageLocal.items),
                        total = pageLocal.total,
                        consumedItemCount = it.consumedItemCount + pageLocal.items.size
                    )
                }
            }.onFailure {
                mutableUiState.update { current ->
                    current.copy(
                        isLoadingMore = false,
                        errorMessage = if (current.items.isEmpty()) "专区内容加载失败，请稍后再试" else null
                    )
                }
            }
        }
    }

    /**
     * Reloads page 1 for the current mode without resetting retryCount, so consecutiveFailures
     * keeps growing across repeated failures.
     */
    fun retry() {
        val state = mutableUiState.value
        if (state.isRecentlyUpdatedMode) {
            loadFirstRecentlyUpdated(state.recentlyUpdatedQuery.copy(page = 1))
            return
        }
        if (state.isSageMode) {
            loadFirstSage(state.sageQuery.copy(page = 1))
            return
        }
        // A blank tag in tag mode means nothing has been selected yet, so there is nothing to
        // reload.
        if (state.tag.isBlank()) return
        loadFirstPage(state.tag, state.query.copy(page = 1))
    }

    /**
     * The action is ignored in both special modes. In tag mode it only flips the sort direction,
     * through toggleFilterPanel.
     */
    fun onToggleFilterClicked() {
        val state = mutableUiState.value
        if (state.isRecentlyUpdatedMode || state.isSageMode) return
        updateQuery { toggleFilterPanel(it) }
    }

    /**
     * Recently-updated mode has no sort. Sage mode turns the sort into its own type with
     * toSageAnimeSort and reloads from page 1.
     */
    fun setSort(sort: DiscoverSort) {
        if (
            mutableUiState.value.isRecentlyUpdatedMode ||
            sort == mutableUiState.value.sort
        ) return
        if (mutableUiState.value.isSageMode) {
            loadFirstSage(mutableUiState.value.sageQuery.copy(page = 1, sort = sort.toSageAnimeSort()))
            return
        }
        updateQuery { withSort(sort, it) }
    }

    /**
     * Status filtering exists only in tag mode, and choosing the status already shown does
     * nothing.
     */
    fun setStatus(status: DiscoverStatus) {
        val state = mutableUiState.value
        if (state.isRecentlyUpdatedMode || state.isSageMode) return
        if (status == state.status) return
        updateQuery { withStatus(status, it) }
    }

    /**
     * Applies the change to the current tag query and restarts from page 1, so the list is
     * replaced rather than merged. A blank tag means no tag query exists yet.
     */
    private fun updateQuery(transform: (DiscoverQuery) -> DiscoverQuery) {
        val currentState = mutableUiState.value
        val tag = currentState.tag
        if (tag.isBlank()) return
        retryCount = 0
        val nextQuery = transform(currentState.query).copy(
            genres = listOf(tag),
            page = 1,
            pageSize = PAGE_SIZE
        )
        loadFirstPage(tag, nextQuery)
    }

    companion object {
        /**
         * Used both for tag queries and for the default Sage query.
         */
        private const val PAGE_SIZE = 24

        private fun withSort(sort: DiscoverSort, query: DiscoverQuery): DiscoverQuery {
            return query.copy(sort = sort)
        }

        private fun withStatus(status: DiscoverStatus, query: DiscoverQuery): DiscoverQuery {
            return query.copy(status = status)
        }

        /**
         * Despite the name, this only inverts sortDescending and leaves every other field of the
         * query unchanged.
         */
        private fun toggleFilterPanel(query: DiscoverQuery): DiscoverQuery {
            return query.copy(sortDescending = !query.sortDescending)
        }
    }
}

package com.obnetor.xfdm.feature.discover

import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import discover.AnimeQuery
import discover.AudioUpload
import discover.DiscoverAnime
import discover.DiscoverQuery

/**
 * Defaults: the tag and Sage queries load 24 per page, the recently updated query 60.
 */
data class CategoryUiState(
  val mode: CategoryMode = CategoryMode.Tag,
  val tag: String = "",
  val query: DiscoverQuery = DiscoverQuery(sort = DiscoverSort.Latest, pageSize = 24),
  val recentlyUpdatedQuery: AudioUpload = AudioUpload(pageSize = 60),
  val sageQuery: AnimeQuery = AnimeQuery(pageSize = 24),
  val items: List<DiscoverAnime> = emptyList(),
  val total: Long = 0,
  // Entries consumed so far by incremental loading; may differ from items.size and is
  // what the "has more" check compares against total.
  val consumedItemCount: Long = items.size.toLong(),
  val isLoading: Boolean = false,
  val isLoadingMore: Boolean = false,
  val errorMessage: String? = null,
  val consecutiveFailures: Int = 0,
  val notice: String? = null,
) {
  val isSageMode: Boolean get() = mode == CategoryMode.Sage
  val isRecentlyUpdatedMode: Boolean get() = mode == CategoryMode.RecentlyUpdated
  /**
   * Sage mode reads sageQuery's sort mapped back, so UpdatedAt shows as Latest.
   */
  val sort: DiscoverSort
    get() = if (isSageMode) sageQuery.sort.toDiscoverSort() else query.sort
  /**
   * Always true in Sage mode; otherwise it follows only the sort direction.
   */
  val isFiltered: Boolean
    get() = if (isSageMode) true else query.sortDescending
  /**
   * Taken from query in every mode, including Sage.
   */
  val status: DiscoverStatus get() = query.status
  // A tag is set but nothing has been loaded yet and no error occurred.
  val isIdle: Boolean get() = tag.isNotBlank() && !isLoading && errorMessage == null && items.isEmpty()
  // Counted off consumedItemCount, not items.size — see the field doc above.
  val hasMore: Boolean get() = !isLoading && !isLoadingMore && consumedItemCount < total
}

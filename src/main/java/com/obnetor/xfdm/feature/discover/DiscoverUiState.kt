package com.obnetor.xfdm.feature.discover

import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import discover.DiscoverAnime
import discover.DiscoverQuery
import discover.DiscoverYear

/**
 * The discover list: the filter query, the options offered for it, and the loaded results.
 */
data class DiscoverUiState(
    val query: DiscoverQuery = DiscoverQuery(),
    val yearOptions: List<DiscoverYear> = emptyList(),
    val genreOptions: List<String> = emptyList(),
    val items: List<DiscoverAnime> = emptyList(),
    val total: Long = 0,
    val loadedCount: Long = 0,
    val isInitialLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadError: String? = null,
    val retryCount: Int = 0,
    val message: String? = null,
) {
    val format: DiscoverFormat get() = query.format
    val sort: DiscoverSort get() = query.sort
    val status: DiscoverStatus get() = query.status
    val year: DiscoverYear get() = query.year

    /** More pages remain while fewer items than the server's total have been loaded. */
    val hasMore: Boolean get() = loadedCount < total

    /** One removable chip per filter that differs from its default: status, year, each genre. */
    val activeChips: List<DiscoverActiveChip>
        get() = buildList {
            if (status != DiscoverStatus.All) add(DiscoverActiveChip(DiscoverChipKind.Status, status.label))
            if (year != DiscoverYear.All) add(DiscoverActiveChip(DiscoverChipKind.Year, year.label))
            query.genres.forEach { add(DiscoverActiveChip(DiscoverChipKind.Genre, it, it)) }
        }
}

package app.anime

import com.obnetor.xfdm.domain.model.search.SearchSortBy
import com.obnetor.xfdm.domain.model.search.SearchSortOrder

/**
 * Query parameters for an anime search.
 */
data class AnimeSearchInput(
    val searchTerm: String? = null,
    val page: Int = 1,
    val perPage: Int = 20,
    val sortBy: SearchSortBy = SearchSortBy.CreatedAt,
    val sortOrder: SearchSortOrder = SearchSortOrder.Desc,
    val typeId: Long? = null,
    val metaTags: List<String>? = null,
    val isFinished: Boolean? = null,
    val format: String? = null,
    val releaseYear: Int? = null,
    val includeUnpublished: Boolean = false
)

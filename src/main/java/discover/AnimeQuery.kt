package discover

import com.obnetor.xfdm.domain.model.discover.SageAnimeSort

/**
 * Query for the sage area list: one page of pageSize items in the given sort.
 */
data class AnimeQuery(
    val sort: SageAnimeSort = SageAnimeSort.UpdatedAt,
    val page: Int = 1,
    val pageSize: Int = 24,
) {
    /** Clamps page to at least 1 and pageSize to 1..60. */
    fun normalized(): AnimeQuery = copy(page = page.coerceAtLeast(1), pageSize = pageSize.coerceIn(1, 60))
}

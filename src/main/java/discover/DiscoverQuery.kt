/*
 * Holds discovery filters, sort order and paging whose defaults mean unfiltered, where
 * activeFilterCount counts departures from those defaults and normalized returns a tidied copy.
 */
package discover

import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus

data class DiscoverQuery(
    val format: DiscoverFormat = DiscoverFormat.All,
    val status: DiscoverStatus = DiscoverStatus.All,
    val year: DiscoverYear = DiscoverYear.All,
    val genres: List<String> = emptyList(),
    val sort: DiscoverSort = DiscoverSort.Comprehensive,
    val sortDescending: Boolean = true,
    val page: Int = 1,
    val pageSize: Int = 24,
) {
    /**
     * Format and sort direction are not counted, so a set status, a changed sort and two genres
     * give 1 + 1 + 2 = 4.
     */
    val activeFilterCount: Int
        get() =
            listOf(
                    status != DiscoverStatus.All,
                    year != DiscoverYear.All,
                    sort != DiscoverSort.Comprehensive,
                )
                .count { it } + genres.size

    /** Trims and de-duplicates genres, keeping at most five, and clamps page and page size. */
    fun normalized(): DiscoverQuery {
        // Trimming before filtering drops blank genres, and distinct before take keeps duplicates
        // from using up the five slots; page 0 becomes 1 and pageSize 100 becomes 60.
        return copy(
            genres =
                genres
                    .asSequence()
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                    .distinct()
                    .take(5)
                    .toList(),
            page = page.coerceAtLeast(1),
            pageSize = pageSize.coerceIn(1, 60),
        )
    }

    companion object
}

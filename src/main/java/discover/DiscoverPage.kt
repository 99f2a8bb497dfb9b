/*
 * Pairs a page of entries with the overall total and a cache flag.
 */
package discover

data class DiscoverPage(
    val items: List<DiscoverAnime>,
    val total: Long,
    val isFromCache: Boolean = false,
)

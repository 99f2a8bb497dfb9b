/*
 * Pairs a list of search cards with a Long total and a flag that defaults to false.
 */
package app.anime

data class AnimeSearchResult(
    val items: List<SearchAnimeCard>,
    val total: Long,
    val isFromCache: Boolean = false
)

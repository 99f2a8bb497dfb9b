/*
 * One page of ranked items with the total count and a flag that defaults to false.
 */
package ranking

data class RankingPage(
    val items: List<RankingAnime>,
    val total: Long,
    val isFromCache: Boolean = false,
)

/*
 * An id and name pair, held in RankingAnime.animeType.
 */
package ranking

data class RankingAnimeType(
    val id: Long,
    val name: String,
)

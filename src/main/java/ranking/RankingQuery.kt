/*
 * Ranking query parameters, defaulting to TrendingWeek with 50 items from offset 0.
 */
package ranking

import com.obnetor.xfdm.domain.model.ranking.RankingKind

data class RankingQuery(
    val kind: RankingKind = RankingKind.TrendingWeek,
    val typeId: Long? = null,
    val region: String? = null,
    val year: Int? = null,
    val limit: Int = 50,
    val offset: Int = 0,
) {
    /**
     * Trims region and turns a blank region into null; clamps limit to 1..50, so 200 becomes 50
     * and 0 becomes 1; raises a negative offset to 0.
     */
    fun normalized(): RankingQuery = copy(
        region = region?.trim()?.takeIf { it.isNotEmpty() },
        limit = limit.coerceIn(1, 50),
        offset = offset.coerceAtLeast(0),
    )
}

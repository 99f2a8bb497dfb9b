package com.obnetor.xfdm.feature.ranking

/**
 * The type chips of the ranking screen; the first (all types) is the default selection.
 */
internal object RankingTypeCatalog {
    val filters: List<RankingTypeFilter> = listOf(
        RankingTypeFilter("全部", null),
        RankingTypeFilter("TV动画", 1L),
        RankingTypeFilter("剧场版", 2L),
        RankingTypeFilter("OVA", 3L),
    )
}

/*
 * Turns an index into the mapper's result for the type filter at that list position.
 */
package com.obnetor.xfdm.feature.ranking

internal class IndexedFilterMapper(
    private val mapper: (RankingTypeFilter) -> Any?,
    private val list: List<RankingTypeFilter>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = mapper(list[i])
}

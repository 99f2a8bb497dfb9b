/*
 * Turns an index into the mapper's result for the kind spec at that position.
 */
package com.obnetor.xfdm.feature.ranking

internal class IndexedTitleMapper(
    private val mapper: (RankingKindSpec) -> Any?,
    private val list: List<RankingKindSpec>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(list[index])
}

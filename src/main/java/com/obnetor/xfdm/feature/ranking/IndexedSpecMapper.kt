/*
 * Turns an index into the mapper's result for the kind spec there.
 */
package com.obnetor.xfdm.feature.ranking

internal class IndexedSpecMapper(
    private val mapper: (RankingKindSpec) -> Any?,
    private val list: List<RankingKindSpec>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = mapper(list[i])
}

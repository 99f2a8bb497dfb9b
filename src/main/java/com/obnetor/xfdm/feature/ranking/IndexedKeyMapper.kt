/*
 * Turns an index into the mapper's result for the ranked anime at that list position.
 */
package com.obnetor.xfdm.feature.ranking

import ranking.RankingAnime

internal class IndexedKeyMapper(
    private val mapper: (RankingAnime) -> Any?,
    private val list: List<RankingAnime>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = mapper(list[i])
}

/*
 * A no-argument action that passes the held anime's id to the selection callback.
 */
package com.obnetor.xfdm.feature.ranking

import ranking.RankingAnime

internal class ItemSelectAction(
    private val onSelect: (Long) -> Unit,
    private val anime: RankingAnime,
) : () -> Unit {
    override fun invoke() {
        onSelect(anime.id)
    }
}

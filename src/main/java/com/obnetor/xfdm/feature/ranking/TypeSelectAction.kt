/*
 * A no-argument action that passes the held filter to the selection callback.
 */
package com.obnetor.xfdm.feature.ranking

internal class TypeSelectAction(
    private val onSelect: (RankingTypeFilter) -> Unit,
    private val filter: RankingTypeFilter,
) : () -> Unit {
    override fun invoke() {
        onSelect(filter)
    }
}

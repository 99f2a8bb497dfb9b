/*
 * A no-argument action that passes the held spec's kind to the selection callback.
 */
package com.obnetor.xfdm.feature.ranking

import com.obnetor.xfdm.domain.model.ranking.RankingKind

internal class KindSelectAction(
    private val onSelect: (RankingKind) -> Unit,
    private val spec: RankingKindSpec,
) : () -> Unit {
    override fun invoke() {
        onSelect(spec.kind)
    }
}

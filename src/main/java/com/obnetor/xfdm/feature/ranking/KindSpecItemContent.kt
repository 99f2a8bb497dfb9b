/*
 * Draws one kind tab per list index, marking it selected when its kind matches the given kind,
 * with a remembered action that reports that kind on click.
 */
package com.obnetor.xfdm.feature.ranking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfdm.domain.model.ranking.RankingKind

internal class KindSpecItemContent(
    private val items: List<RankingKindSpec>,
    private val kind: RankingKind,
    private val onSelect: (RankingKind) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val spec = items[index]
        // Only the kind is compared, so labels play no part in selection.
        val selected = spec.kind == kind

        RankingKindTab(
            spec = spec,
            selected = selected,
            onClick = remember(onSelect, spec) { KindSelectAction(onSelect, spec) },
        )
    }
}

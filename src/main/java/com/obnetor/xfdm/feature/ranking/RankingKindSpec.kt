/*
 * Pairs a ranking kind with its display label; equality compares both fields.
 */
package com.obnetor.xfdm.feature.ranking

import com.obnetor.xfdm.domain.model.ranking.RankingKind

data class RankingKindSpec(
    val kind: RankingKind,
    val label: String,
)

/*
 * A type filter with a label and a type id that may be null.
 */
package com.obnetor.xfdm.feature.ranking

data class RankingTypeFilter(
    val label: String,
    val typeId: Long?,
)

package com.obnetor.xfdm.feature.ranking

import com.obnetor.xfdm.domain.model.ranking.RankingKind
import ranking.RankingAnime

/**
 * Starts loading with no items. RankingTypeCatalog.filters must not be empty, or first() throws when the default
 * is built.
 */
data class RankingUiState(
    val selectedKind: RankingKind = RankingKind.TrendingWeek,
    val selectedType: RankingTypeFilter = RankingTypeCatalog.filters.first(),
    val items: List<RankingAnime> = emptyList(),
    val total: Long = 0,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val consecutiveFailures: Int = 0,
    val notice: String? = null,
)

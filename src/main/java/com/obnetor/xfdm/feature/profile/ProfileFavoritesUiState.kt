/*
 * Immutable state of a paged favorites list with an optional status filter and separate flags for
 * first load, loading more and refresh.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import app.profile.ProfileFavoriteAnime
import app.profile.ProfileFavoriteSummary

/**
 * Defaults describe an empty idle list with no further pages.
 */
data class ProfileFavoritesUiState(
    val selectedStatus: FavoriteStatus? = null,
    val summary: ProfileFavoriteSummary = ProfileFavoriteSummary.EMPTY,
    val items: List<ProfileFavoriteAnime> = emptyList(),
    val filteredTotal: Int = 0,
    val hiddenCount: Int = 0,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null
)

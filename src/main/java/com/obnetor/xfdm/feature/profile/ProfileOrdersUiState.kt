/*
 * Holds the orders screen state: the active filter, per-status counts, the loaded items and total,
 * the loading and error values, the order being cancelled, and the detail view's order with its
 * loading flag.
 */
package com.obnetor.xfdm.feature.profile

import app.profile.ProfileOrder
import app.profile.ProfileOrderCounts
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter

data class ProfileOrdersUiState(
    val selectedFilter: ProfileOrderFilter = ProfileOrderFilter.All,
    val counts: ProfileOrderCounts = ProfileOrderCounts.EMPTY,
    val items: List<ProfileOrder> = emptyList(),
    val total: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val cancellingOrderId: String? = null,
    val detailOrder: ProfileOrder? = null,
    val isDetailLoading: Boolean = false,
)

/*
 * Bundles a section's refreshing state with the callback that starts a refresh.
 */
package com.obnetor.xfdm.feature.profile

internal data class ProfileSectionPullToRefresh(
    val isRefreshing: Boolean,
    val onRefresh: () -> Unit,
)

/*
 * The home screen is in exactly one of these four states. Content carries its own refresh flag and
 * optional message, so a reload does not need to leave Content.
 */
package com.obnetor.xfdm.feature.home

import app.home.HomeFeed
import app.profile.ProfileContinueWatchingItem

sealed interface HomeContentState {
    data object Loading : HomeContentState

    /**
     * By default an error is retryable and counts as the first failure.
     */
    data class Error(
        val message: String,
        val canRetry: Boolean = true,
        val consecutiveFailures: Int = 1,
    ) : HomeContentState

    data object Empty : HomeContentState

    data class Content(
        val feed: HomeFeed,
        val continueWatching: List<ProfileContinueWatchingItem>,
        val isRefreshing: Boolean,
        val message: String?,
    ) : HomeContentState
}

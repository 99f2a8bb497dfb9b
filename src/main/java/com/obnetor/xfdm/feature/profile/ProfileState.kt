/*
 * Models the profile screen as one of four exclusive states: loading, a logged-in user with page
 * data, a guest, or an error with a message. Because the interface is sealed, a when over it can
 * cover every case without an else.
 */
package com.obnetor.xfdm.feature.profile

import app.badge.model.MyBadgesSnapshot
import app.profile.ProfilePageData
import app.session.UserProfile
import com.obnetor.xfdm.domain.model.profile.ProfileSection

sealed interface ProfileState {
    data object Loading : ProfileState

    /**
     * Every field but user has a default, so this state can be built from the profile alone and
     * then updated through copy as badges, page data, orders and favorites arrive.
     */
    data class LoggedInState(
        val user: UserProfile,
        val badges: MyBadgesSnapshot? = null,
        val isOffline: Boolean = false,
        val offlineNotice: String? = null,
        val selectedSection: ProfileSection = ProfileSection.Account,
        val pageData: ProfilePageData? = null,
        val orders: ProfileOrdersUiState = ProfileOrdersUiState(),
        val favorites: ProfileFavoritesUiState = ProfileFavoritesUiState(),
        val isPageDataLoading: Boolean = false,
        val pageDataError: String? = null,
        val isHistoryRefreshing: Boolean = false,
        val actionMessage: String? = null,
        val actionError: String? = null,
        val actionErrorPresentation: ProfileFeedbackPresentation = ProfileFeedbackPresentation.Toast,
        val isActionInProgress: Boolean = false,
        val isSigningOut: Boolean = false,
    ) : ProfileState

    /**
     * A guest state carries no data, so it is a singleton.
     */
    data object GuestState : ProfileState

    data class ErrorState(
        val message: String,
    ) : ProfileState
}

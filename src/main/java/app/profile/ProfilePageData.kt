/*
 * Gathers the data behind the profile page, with one field per section.
 */
package app.profile

import com.obnetor.xfdm.domain.model.profile.ProfileSection

import app.session.UserProfile

/**
 * examStatus is the only nullable section; failedSections defaults to empty and favoritesHasMore
 * to false, so callers may leave both out.
 */
data class ProfilePageData(
    val user: UserProfile,
    val membership: ProfileMembership,
    val membershipPlans: List<ProfileMembershipPlan>,
    val orders: ProfileOrderPage,
    val examStatus: ProfileExamStatus?,
    val continueWatching: List<ProfileContinueWatchingItem>,
    val favoriteSummary: ProfileFavoriteSummary,
    val favoriteItems: List<ProfileFavoriteAnime>,
    val presetAvatars: List<ProfilePresetAvatar>,
    val failedSections: Set<ProfileSection> = emptySet(),
    val favoritesHasMore: Boolean = false
)

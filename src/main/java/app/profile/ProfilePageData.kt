package app.profile

import app.session.UserProfile

/**
 * With the defaults, failedSections is empty and favoritesHasMore is false unless a caller sets
 * them.
 */
data class ProfilePageData(
    val user: UserProfile,
    val membership: ProfileMembership,
    val membershipPlans: List<ProfileMembershipPlan>,
    val orders: ProfileOrderPage,
    val examStatus: ProfileExamStatus?,
    val continueWatching: List<ContinueWatchingItem>,
    val favoriteSummary: ProfileFavoriteSummary,
    val favoriteItems: List<FavoriteItem>,
    val presetAvatars: List<ProfilePresetAvatar>,
    val failedSections: Set<String> = emptySet(),
    val favoritesHasMore: Boolean = false
)

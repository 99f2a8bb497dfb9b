package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import icons.AppIcons
import dravovex.OperationalAdMaterial
import app.badge.model.UserBadgeDisplay
import app.profile.ProfileFavoriteSummary
import app.profile.ProfileMembership
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileOrder
import app.profile.ProfilePageData
import app.session.UserProfile
import theme.AppTheme
import theme.SpacingTokens

/**
 * This forwards every argument unchanged, so both parameter lists must stay in step.
 */
fun LazyListScope.profileHubContent(
    errorMessage: String?,
    adMaterial: OperationalAdMaterial?,
    signedIn: Boolean,
    verified: Boolean,
    onSignIn: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    user: UserProfile,
    badge: UserBadgeDisplay?,
    onEmail: () -> Unit,
    favorites: ProfileFavoriteSummary,
    showStats: Boolean,
    onStats: (ProfileSection) -> Unit,
    pageData: ProfilePageData?,
    onVerify: (ProfileSection) -> Unit,
    membership: ProfileMembership?,
    onAdClick: (String) -> Unit,
    onOpenEntries: () -> Unit,
    onOpenFavorites: () -> Unit,
    onItem: (ProfileOrder) -> Unit,
    onFavoriteItem: (ProfileContinueWatchingItem) -> Unit,
    signOutPending: Boolean,
    onSignOut: () -> Unit,
) = profileHubSections(
    errorMessage = errorMessage,
    adMaterial = adMaterial,
    signedIn = signedIn,
    verified = verified,
    onSignIn = onSignIn,
    onSettings = onSettings,
    onLogout = onLogout,
    user = user,
    badge = badge,
    onEmail = onEmail,
    favorites = favorites,
    showStats = showStats,
    onStats = onStats,
    pageData = pageData,
    onVerify = onVerify,
    membership = membership,
    onAdClick = onAdClick,
    onOpenEntries = onOpenEntries,
    onOpenFavorites = onOpenFavorites,
    onItem = onItem,
    onFavoriteItem = onFavoriteItem,
    signOutPending = signOutPending,
    onSignOut = onSignOut,
)

private fun LazyListScope.profileHubSections(
    errorMessage: String?,
    adMaterial: OperationalAdMaterial?,
    signedIn: Boolean,
    verified: Boolean,
    onSignIn: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    user: UserProfile,
    badge: UserBadgeDisplay?,
    onEmail: () -> Unit,
    favorites: ProfileFavoriteSummary,
    showStats: Boolean,
    onStats: (ProfileSection) -> Unit,
    pageData: ProfilePageData?,
    onVerify: (ProfileSection) -> Unit,
    membership: ProfileMembership?,
    onAdClick: (String) -> Unit,
    onOpenEntries: () -> Unit,
    onOpenFavorites: () -> Unit,
    onItem: (ProfileOrder) -> Unit,
    onFavoriteItem: (ProfileContinueWatchingItem) -> Unit,
    signOutPending: Boolean,
    onSignOut: () -> Unit,
) {
    // Items are emitted in this order and appear top to bottom in it. Each key is a fixed string
    // that must stay unique in the list, since a lazy list rejects duplicate keys.
    profileTopBarItem(signedIn = signedIn, verified = verified, onSignIn = onSignIn, onSettings = onSettings, onLogout = onLogout)
    // Retry calls the same callback that the top bar uses for settings.
    profileErrorItem(errorMessage = errorMessage, onRetry = onSettings)
    profileIdentityItem(user = user, badge = badge, onClick = onEmail)
    profileEmailItem(user = user, onClick = onEmail)
    // Stats, the list and favorites are gated by showStats, which can differ from the signedIn
    // flag that drives the top bar.
    profileStatsItem(favorites = favorites, loggedIn = showStats, onNavigate = onStats)
    // Every section link on this screen goes through onVerify with a different ProfileSection:
    // Verification, Membership, Orders and Favorites.
    profileVerificationItem(pageData = pageData, onNavigate = onVerify)
    profileVipItem(membership = membership, onNavigate = onVerify)
    profileAdBannerItem(adMaterial, onAdClick)
    profileHubSectionItem(onOpen = onVerify, onA = onOpenEntries, onB = onOpenFavorites)
    profileListItem(
        pageData = pageData,
        loggedIn = showStats,
        onOpen = onVerify,
        onItem = onItem,
    )
    profileFavoritesItem(
        favorites = favorites,
        items = pageData?.favoriteItems.orEmpty(),
        loggedIn = showStats,
        onOpen = onVerify,
        onItem = onFavoriteItem,
    )
    profileSignOutItem(pending = signOutPending, onSignOut = onSignOut)
}

private fun LazyListScope.profileTopBarItem(
    signedIn: Boolean,
    verified: Boolean,
    onSignIn: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    item(key = "profile-hub-top-bar") {
        // The title is followed by positional flags and callbacks, so their order must match
        // ProfileTopBar's parameters. One callback slot gets an empty lambda.
        ProfileTopBar("我的", false, true, true, !signedIn, verified, {}, onSignIn, onSettings, onLogout)
    }
}

private fun LazyListScope.profileErrorItem(
    errorMessage: String?,
    onRetry: () -> Unit,
) {
    // Null, empty and whitespace-only messages add no item at all, so the list carries no banner
    // slot and no top padding for it.
    if (!errorMessage.isNullOrBlank()) {
        item(key = "profile-hub-error") {
            VerificationErrorBanner(errorMessage, true, onRetry, Modifier.padding(top = SpacingTokens.bannerGap))
        }
    }
}

private fun LazyListScope.profileIdentityItem(
    user: UserProfile,
    badge: UserBadgeDisplay?,
    onClick: () -> Unit,
) {
    item(key = "profile-hub-identity") {
        ProfileIdentity(
            user = user,
            badge = badge,
            onClick = onClick,
            modifier = Modifier.padding(top = SpacingTokens.headerGap),
        )
    }
}

private fun LazyListScope.profileEmailItem(
    user: UserProfile,
    onClick: () -> Unit,
) {
    item(key = "profile-hub-email") {
        EmailReminder(user = user, onClick = onClick, modifier = Modifier.padding(top = SpacingTokens.cardGap))
    }
}

private fun LazyListScope.profileStatsItem(
    favorites: ProfileFavoriteSummary,
    loggedIn: Boolean,
    onNavigate: (ProfileSection) -> Unit,
) {
    item(key = "profile-hub-stats") {
        ProfileStatsRow(
            favorites = favorites,
            loggedIn = loggedIn,
            onNavigate = onNavigate,
            modifier = Modifier.padding(top = SpacingTokens.cardGap),
        )
    }
}

private fun LazyListScope.profileVerificationItem(
    pageData: ProfilePageData?,
    onNavigate: (ProfileSection) -> Unit,
) {
    item(key = "profile-hub-verification") {
        VerificationStrip(
            status = pageData?.examStatus,
            onClick = { onNavigate(ProfileSection.Verification) },
            modifier = Modifier.padding(top = SpacingTokens.cardGap),
        )
    }
}

private fun LazyListScope.profileVipItem(
    membership: ProfileMembership?,
    onNavigate: (ProfileSection) -> Unit,
) {
    item(key = "profile-hub-vip") {
        HubVipCard(
            membership = membership,
            onClick = { onNavigate(ProfileSection.Membership) },
            modifier = Modifier.padding(top = SpacingTokens.cardGap),
        )
    }
}

private fun LazyListScope.profileAdBannerItem(
    adMaterial: OperationalAdMaterial?,
    onAdClick: (String) -> Unit,
) {
    // Without ad material the function returns before emitting, so the banner key is absent and no
    // gap is left.
    val material = adMaterial ?: return
    item(key = "profile-hub-ad") {
        // testTag comes before padding, so the tagged node includes the top gap.
        ExtensionAdBanner(
            modifier = Modifier
                .testTag("ad_slot_profile_banner")
                .padding(top = SpacingTokens.cardGap),
            material = material,
            onAdClick = onAdClick,
        )
    }
}

private fun LazyListScope.profileHubSectionItem(
    onOpen: (ProfileSection) -> Unit,
    onA: () -> Unit,
    onB: () -> Unit,
) {
    item(key = "profile-hub-entries") { HubSection(onOpen = { onOpen(ProfileSection.Orders(null)) }, onA = onA, onB = onB) }
}

private fun LazyListScope.profileListItem(
    pageData: ProfilePageData?,
    loggedIn: Boolean,
    onOpen: (ProfileSection) -> Unit,
    onItem: (ProfileOrder) -> Unit,
) {
    // This item is always emitted, even while pageData is null. It then composes nothing, and its
    // content appears under the same key once data arrives.
    item(key = "profile-hub-continue") {
        pageData?.let {
            ProfileList(
                data = it,
                loggedIn = loggedIn,
                onOpen = { onOpen(ProfileSection.Orders(null)) },
                onFilter = { },
                onItem = onItem,
                onUpdate = { },
                onPayMethod = { _, _ -> },
            )
        }
    }
}

private fun LazyListScope.profileFavoritesItem(
    favorites: ProfileFavoriteSummary,
    items: List<ProfileContinueWatchingItem>,
    loggedIn: Boolean,
    onOpen: (ProfileSection) -> Unit,
    onItem: (ProfileContinueWatchingItem) -> Unit,
) {
    item(key = "profile-hub-favorites") {
        FavoritesPreview(
            summary = favorites,
            items = items,
            loggedIn = loggedIn,
            onOpen = { onOpen(ProfileSection.Favorites) },
            onItem = onItem,
            modifier = Modifier.padding(top = SpacingTokens.sectionGap),
        )
    }
}

private fun LazyListScope.profileSignOutItem(
    pending: Boolean,
    onSignOut: () -> Unit,
) {
    item(key = "profile-hub-sign-out") {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SpacingTokens.sectionGap),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, AppTheme.colors.border),
        ) {
            // The row is disabled while sign-out is pending, so further taps do not call onSignOut
            // again until pending clears.
            profileActionRow(
                title = if (pending) "正在退出..." else "退出登录",
                icon = AppIcons.signOut,
                enabled = !pending,
                onClick = onSignOut,
                modifier = Modifier.testTag("profile_sign_out"),
            )
        }
    }
}

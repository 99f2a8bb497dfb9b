/*
 * Draws the profile tab in Jetpack Compose: the signed-in hub, the signed-out body, an offline
 * fallback and the page for each profile section. ProfileHub fills in defaults for the favorite
 * summary and membership, then hands its data and callbacks through profileHubContent and
 * profileHubSections to one builder per list item. Each builder adds a keyed LazyColumn item that
 * draws a composable further down the file. ProfileSectionPage decides whether a section gets
 * pull-to-refresh, then ProfileSectionContent routes the section to its own composable, which
 * calls the ProfileViewModel. A MutableState<ProfileLocalPage> is shared by the section content
 * and the badges page, so writing it moves between the hub, account detail and badges views.
 */
package com.obnetor.xfdm.feature.profile

import android.app.Activity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import java.time.Instant
import com.obnetor.xfdm.core.ui.component.XfdmPosterCard
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.feature.profile.components.ProfileAvatar
import com.obnetor.xfdm.feature.profile.components.ProfileVipCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmNotificationBell
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import app.session.UserProfile
import theme.AppTheme
import theme.SpacingTokens
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import dravovex.OperationalAdMaterial
import app.badge.model.UserBadgeDisplay
import app.profile.MembershipCatalog
import app.profile.ProfileFavoriteSummary
import app.profile.ProfileMembership
import app.profile.ProfileMembershipPlan
import app.profile.ProfilePageData
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileOrder
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import com.obnetor.xfdm.core.ui.component.XfdmContinueCard
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import app.profile.ProfileExamStatus
import app.profile.ProfileFavoriteAnime
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.graphics.Brush
import com.obnetor.xfdm.core.ui.component.XfdmAdBadge
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.ui.text.style.TextAlign
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import com.obnetor.xfdm.core.ui.component.XfdmUserNameWithBadge
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding


/**
 * Header row with the page title on the left and a right-hand cluster of refresh, settings and
 * notification buttons. Each button is shown only when its flag is set, except the bell, which is
 * always drawn. The back button's slot comes before the title, so when it shows it pushes the
 * title to the right.
 */
@Composable
private fun ProfileTopBar(
    title: String,
    showBack: Boolean,
    showSettings: Boolean,
    showRefresh: Boolean,
    refreshEnabled: Boolean,
    hasUnread: Boolean,
    onBackClick: () -> Unit,
    onSettingClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onNotificationClick: () -> Unit
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.small, bottom = SpacingTokens.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Because this inner row takes weight 1f, the right-hand button cluster is measured first
        // and keeps its natural width, and the title gets the remaining space and ellipsizes to
        // one line instead of pushing the buttons off screen.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBack) {
                CircleIconButton(
                    iconRes = AppIcons.back,
                    contentDescription = "\u8fd4\u56de",
                    onClick = onBackClick
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.large),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // refreshEnabled is passed as the button's selected state and not as an enabled flag,
            // so the button stays clickable either way and only its appearance follows the flag.
            if (showRefresh) {
                CircleIconButton(
                    iconRes = AppIcons.refresh,
                    contentDescription = "\u5237\u65b0",
                    selected = refreshEnabled,
                    onClick = onRefreshClick
                )
            }
            if(showSettings) {
                CircleIconButton(
                    iconRes = AppIcons.settings,
                    contentDescription = "\u8bbe\u7f6e",
                    onClick = onSettingClick
                )
            }
            // hasBadge only toggles the unread marker on the bell; the bell itself and its click
            // handler are present whatever the other flags are.
            XfdmNotificationBell(
                onClick = onNotificationClick,
                hasBadge = hasUnread,
            )
        }
    }
}

/**
 * A single column of the stats row, with the value above its label. The whole column is the click
 * target, and it uses the debounced, no-ripple clickable, so quick repeat taps are dropped and no
 * press highlight is drawn.
 */
@Composable
private fun StatItem(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.extendedColors
    Column(
        modifier = modifier
            .debouncedClickableNoIndication(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = colors.text3
        )
    }
}



/**
 * Entry point for the signed-in hub. It resolves a favorite summary and a membership even when
 * page is null, so every hub section can render before the page data arrives. The list is then
 * built by profileHubContent, and ProfileHub's callbacks are renamed along the way, so check the
 * mapping in the call below before moving any of them.
 */
@Composable
fun ProfileHub(
    user: UserProfile,
    badge: UserBadgeDisplay?,
    page: ProfilePageData?,
    isPageLoading: Boolean,
    errorMessage: String?,
    hasUnread: Boolean,
    bottomInset: Dp,
    adMaterial: OperationalAdMaterial?,
    onSettingsClick: () -> Unit,
    onRefresh: () -> Unit,
    onMessagesClick: () -> Unit,
    onEditProfile: () -> Unit,
    onSectionOpen: (ProfileSection) -> Unit,
    onFavoritesOpen: (FavoriteStatus?) -> Unit,
    onFeedbackClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    onFavoriteClick: (String) -> Unit,
    onContinueWatchingClick: (ProfileContinueWatchingItem) -> Unit,
    signOutPending: Boolean,
    onSignOut: () -> Unit,
    onAdClick: (String) -> Unit,
) {
    // With no page loaded, the stats and favorites sections read from the EMPTY summary and not
    // from null, so their counts and subtitles still have values.
    val favoriteSummary = page?.favoriteSummary ?: ProfileFavoriteSummary.EMPTY
    // Without loaded page data, derive the membership from the user's own VIP fields.
    val membership = page?.membership ?: ProfileMembership.resolve(
        user.vipExpiresAt,
        Instant.now(),
        user.vipIsPermanent,
    )
    // The list state is remembered here, so the scroll position survives recompositions triggered
    // by the loading, error and unread flags changing.
    val listState = rememberLazyListState()
    // Horizontal padding is applied to every item through contentPadding, and the bottom padding
    // equals bottomInset, so the last item can scroll clear of whatever occupies that inset.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("profile_hub_list"),
        state = listState,
        contentPadding = PaddingValues(
            start = SpacingTokens.horizontal(),
            end = SpacingTokens.horizontal(),
            bottom = bottomInset,
        ),
    ) {
        // The parameter names change on the way down, but the wiring lines up. isPageLoading
        // becomes signedIn, which the top bar negates into the refresh button's selected state.
        // hasUnread becomes verified, which drives the bell badge. onSettingsClick becomes
        // onSignIn, which is the settings button. onRefresh becomes onSettings, which serves both
        // the refresh button and the error retry. onMessagesClick becomes onLogout, which is the
        // bell. onEditProfile becomes onEmail. showStats is fixed at true, so the stats,
        // continue-watching and favorites sections are never drawn in their loading state from
        // here.
        profileHubContent(
            errorMessage = errorMessage,
            adMaterial = adMaterial,
            signedIn = isPageLoading,
            verified = hasUnread,
            onSignIn = onSettingsClick,
            onSettings = onRefresh,
            onLogout = onMessagesClick,
            user = user,
            badge = badge,
            onEmail = onEditProfile,
            favorites = favoriteSummary,
            showStats = true,
            onStats = onFavoritesOpen,
            pageData = page,
            onVerify = onSectionOpen,
            membership = membership,
            onAdClick = onAdClick,
            onOpenEntries = onFeedbackClick,
            onOpenFavorites = onDownloadsClick,
            onItem = onContinueWatchingClick,
            onFavoriteItem = onFavoriteClick,
            signOutPending = signOutPending,
            onSignOut = onSignOut,
        )
    }
}


/**
 * Public LazyListScope extension that forwards every argument unchanged to the private
 * profileHubSections. Because it extends LazyListScope, any lazy list can host the hub sections,
 * and the section builders themselves stay private to this file.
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
    onStats: (FavoriteStatus?) -> Unit,
    pageData: ProfilePageData?,
    onVerify: (ProfileSection) -> Unit,
    membership: ProfileMembership?,
    onAdClick: (String) -> Unit,
    onOpenEntries: () -> Unit,
    onOpenFavorites: () -> Unit,
    onItem: (ProfileContinueWatchingItem) -> Unit,
    onFavoriteItem: (String) -> Unit,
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

/**
 * Adds the hub items in the order they appear on screen. Every builder uses a fixed item key, and
 * the error and ad items are added only conditionally, so the surrounding items keep their
 * identity and scroll position when those two appear or disappear.
 */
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
    onStats: (FavoriteStatus?) -> Unit,
    pageData: ProfilePageData?,
    onVerify: (ProfileSection) -> Unit,
    membership: ProfileMembership?,
    onAdClick: (String) -> Unit,
    onOpenEntries: () -> Unit,
    onOpenFavorites: () -> Unit,
    onItem: (ProfileContinueWatchingItem) -> Unit,
    onFavoriteItem: (String) -> Unit,
    signOutPending: Boolean,
    onSignOut: () -> Unit,
) {
    // The top bar is the first item, so it scrolls away with the list rather than staying pinned.
    profileTopBarItem(signedIn = signedIn, verified = verified, onSignIn = onSignIn, onSettings = onSettings, onLogout = onLogout)
    // onSettings, which ProfileHub fills with onRefresh, is reused as the retry action, so
    // retrying the error and tapping refresh run the same callback.
    profileErrorItem(errorMessage = errorMessage, onRetry = onSettings)
    profileIdentityItem(user = user, badge = badge, onClick = onEmail)
    profileEmailItem(user = user, onClick = onEmail)
    // showStats is passed as loggedIn, and the builders negate it. When it is false, the stats
    // row, the continue-watching preview and the favorites preview all show their loading
    // placeholders.
    profileStatsItem(favorites = favorites, loggedIn = showStats, onNavigate = onStats)
    profileVerificationItem(pageData = pageData, onNavigate = onVerify)
    profileVipItem(membership = membership, onNavigate = onVerify)
    // Adds nothing when adMaterial is null.
    profileAdBannerItem(adMaterial, onAdClick)
    // onA is the help entry and onB is the downloads entry; inside profileHubSectionItem they are
    // passed to ProfileEntryGrid as onHelp and onDownloads.
    profileHubSectionItem(onOpen = onVerify, onA = onOpenEntries, onB = onOpenFavorites)
    profileListItem(
        pageData = pageData,
        loggedIn = showStats,
        onOpen = onVerify,
        onItem = onItem,
    )
    // A missing page gives an empty favorites list. FavoritesPreview then shows its empty state
    // unless loading is set.
    profileFavoritesItem(
        favorites = favorites,
        items = pageData?.favoriteItems.orEmpty(),
        loggedIn = showStats,
        onOpen = onVerify,
        onItem = onFavoriteItem,
    )
    // Sign-out is added last, so it always sits at the bottom of the list.
    profileSignOutItem(pending = signOutPending, onSignOut = onSignOut)
}

/**
 * ProfileTopBar is called with positional arguments, in this order: title, showBack false,
 * showSettings true, showRefresh true, refreshEnabled set to the negation of signedIn, and
 * hasUnread set to verified. The callbacks follow as an empty back action, onSignIn for settings,
 * onSettings for refresh and onLogout for the bell. Reordering either parameter list silently
 * rewires the buttons.
 */
private fun LazyListScope.profileTopBarItem(
    signedIn: Boolean,
    verified: Boolean,
    onSignIn: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    item(key = "profile-hub-top-bar") {
        ProfileTopBar("我的", false, true, true, !signedIn, verified, {}, onSignIn, onSettings, onLogout)
    }
}

private fun LazyListScope.profileErrorItem(
    errorMessage: String?,
    onRetry: () -> Unit,
) {
    // A null, empty or whitespace-only message adds no item at all, so the key profile-hub-error
    // exists only while there is something to show.
    if (!errorMessage.isNullOrBlank()) {
        item(key = "profile-hub-error") {
            FeedbackBanner(errorMessage, true, onRetry, Modifier.padding(top = SpacingTokens.bannerGap))
        }
    }
}

/**
 * Tapping anywhere on the identity row runs the same callback as its edit button.
 */
private fun LazyListScope.profileIdentityItem(
    user: UserProfile,
    badge: UserBadgeDisplay?,
    onClick: () -> Unit,
) {
    item(key = "profile-hub-identity") {
        ProfileIdentity(
            user = user,
            badge = badge,
            onEditClick = onClick,
            modifier = Modifier.padding(top = SpacingTokens.headerGap),
        )
    }
}

/**
 * The item is always added, but EmailReminder returns without drawing when the email is already
 * verified and no setup is needed, which leaves an empty item.
 */
private fun LazyListScope.profileEmailItem(
    user: UserProfile,
    onClick: () -> Unit,
) {
    item(key = "profile-hub-email") {
        EmailReminder(user = user, onClick = onClick, modifier = Modifier.padding(top = SpacingTokens.cardGap))
    }
}

/**
 * With loading true, every count is shown as "--", but the stats stay clickable and still report
 * their status.
 */
private fun LazyListScope.profileStatsItem(
    favorites: ProfileFavoriteSummary,
    loggedIn: Boolean,
    onNavigate: (FavoriteStatus?) -> Unit,
) {
    item(key = "profile-hub-stats") {
        ProfileStatsRow(
            stats = favorites,
            loading = !loggedIn,
            onStatClick = onNavigate,
            modifier = Modifier.padding(top = SpacingTokens.cardGap),
        )
    }
}

/**
 * The status is null until the page loads. VerificationStrip draws nothing for a null or complete
 * status, so this item is empty in both cases.
 */
private fun LazyListScope.profileVerificationItem(
    pageData: ProfilePageData?,
    onNavigate: (ProfileSection) -> Unit,
) {
    item(key = "profile-hub-verification") {
        VerificationStrip(
            status = pageData?.examStatus,
            onAction = { onNavigate(ProfileSection.Verification) },
            modifier = Modifier.padding(top = SpacingTokens.cardGap),
        )
    }
}

/**
 * Both the card and its call to action open the Membership section. HubVipCard draws nothing when
 * membership is null.
 */
private fun LazyListScope.profileVipItem(
    membership: ProfileMembership?,
    onNavigate: (ProfileSection) -> Unit,
) {
    item(key = "profile-hub-vip") {
        HubVipCard(
            membership = membership,
            onAction = { onNavigate(ProfileSection.Membership) },
            modifier = Modifier.padding(top = SpacingTokens.cardGap),
        )
    }
}

private fun LazyListScope.profileAdBannerItem(
    adMaterial: OperationalAdMaterial?,
    onAdClick: (String) -> Unit,
) {
    // The early return adds no item when there is no ad. Binding the material to a non-null local
    // lets the click lambda read clickUrl without a null check.
    val material = adMaterial ?: return
    item(key = "profile-hub-ad") {
        ProfileAdBanner(
            modifier = Modifier
                .testTag("ad_slot_profile_banner")
                .padding(top = SpacingTokens.cardGap),
            material = material,
            onClick = { onAdClick(material.clickUrl) },
        )
    }
}

private fun LazyListScope.profileHubSectionItem(
    onOpen: (ProfileSection) -> Unit,
    onA: () -> Unit,
    onB: () -> Unit,
) {
    // The order and verification entries go through onOpen with a ProfileSection, while downloads
    // and help go straight to their own callbacks.
    item(key = "profile-hub-entries") { ProfileEntryGrid(onNavigate = onOpen, onDownloads = onB, onHelp = onA) }
}

private fun LazyListScope.profileListItem(
    pageData: ProfilePageData?,
    loggedIn: Boolean,
    onOpen: (ProfileSection) -> Unit,
    onItem: (ProfileContinueWatchingItem) -> Unit,
) {
    item(key = "profile-hub-continue") {
        // The item is added even without page data but stays empty until the page loads. It also
        // adds no top padding, unlike the sections around it.
        pageData?.let {
            ContinueWatchingPreview(
                items = it.continueWatching,
                enabled = !loggedIn,
                onViewAll = { onOpen(ProfileSection.History) },
                onItemClick = onItem,
            )
        }
    }
}

/**
 * Favorites come from two sources: the count subtitle comes from the summary, and the cards come
 * from items. They can disagree, for example a total of 12 with 8 cards shown.
 */
private fun LazyListScope.profileFavoritesItem(
    favorites: ProfileFavoriteSummary,
    items: List<ProfileFavoriteAnime>,
    loggedIn: Boolean,
    onOpen: (ProfileSection) -> Unit,
    onItem: (String) -> Unit,
) {
    item(key = "profile-hub-favorites") {
        FavoritesPreview(
            summary = favorites,
            favorites = items,
            loading = !loggedIn,
            onSeeAll = { onOpen(ProfileSection.Favorites) },
            onItemClick = onItem,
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
            // While pending, the label switches to the in-progress text and selected turns false,
            // but onSignOut stays attached, so a second tap still reaches the callback.
            ProfileActionRow(
                label = if (pending) "正在退出..." else "退出登录",
                iconRes = AppIcons.signOut,
                selected = !pending,
                onClick = onSignOut,
                modifier = Modifier.testTag("profile_sign_out"),
            )
        }
    }
}


/**
 * Body shown to a signed-out user. It contains a hero block with a login button, an optional ad
 * banner, and a card with settings and downloads rows, so those two still work without an account.
 */
@Composable
internal fun ProfileLoggedOutBody(
    onLoginClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    adMaterial: OperationalAdMaterial?,
    onAdClick: (String) -> Unit
) {
    val extended = AppTheme.extendedColors
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.top, bottom = SpacingTokens.bottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 72 dp circle: clip runs before background and border, so the fill and the 1.3 dp
            // stroke both follow the circular shape.
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant).border(1.3.dp, extended.stroke, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(painter = painterResource(AppIcons.profileHero()), contentDescription = null, modifier = Modifier.size(34.dp), tint = extended.text4)
            }
            Text(
                "登录后解锁更多",
                modifier = Modifier.padding(top = SpacingTokens.top),
                color = extended.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "同步追番进度、云端收藏与观看记录",
                modifier = Modifier.padding(top = SpacingTokens.bodyTop),
                color = extended.text3,
                style = MaterialTheme.typography.bodyMedium
            )
            // The login button fills the hero column's width, below the two text lines.
            XfdmButton("登录 / 注册", onLoginClick, modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.footerTop), size = XfdmButtonSize.Large, colors = ButtonDefaults2.primary())
        }
        // The ad banner appears only when material is supplied. Its click goes through
        // dispatchAdClick, which passes on the ad's clickUrl.
        if (adMaterial != null) {
            ProfileAdBanner(
                material = adMaterial,
                onClick = { dispatchAdClick(onAdClick, adMaterial) },
                modifier = Modifier.padding(top = SpacingTokens.top).testTag("profile-ad-banner")
            )
        }
        // The two action rows share one bordered surface, separated by a divider. Both are passed
        // true as the third argument, which makes them selected.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.footerTop),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, extended.stroke)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                ProfileActionRow("设置", AppIcons.settingsIcon(), true, onSettingsClick)
                HorizontalDivider(color = extended.strokeSub)
                ProfileActionRow("下载管理", AppIcons.downloadsIcon(), true, onDownloadsClick)
            }
        }
    }
}

private fun createBooleanState(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readBooleanState(state: MutableState<Boolean>): Boolean =
    state.value

private fun setBooleanState(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun resetStringState(state: MutableState<String?>) {
    state.value = null
}


/**
 * Hands the ad's click URL to the callback. The material itself is not passed on.
 */
private fun dispatchAdClick(onAdClick: (String) -> Unit, adMaterial: OperationalAdMaterial) {
    onAdClick(adMaterial.clickUrl)
}



/**
 * Downloads row used by the offline fallback. It is always selected.
 */
@Composable
private fun DownloadManagementButton(onClick: () -> Unit) {
    ProfileActionRow(
        label = "下载管理",
        iconRes = AppIcons.download,
        selected = true,
        onClick = onClick,
    )
}

// ── Payment method state ──────────────────────────────────────────────────────

@Composable
fun rememberPaymentMethodState(): MutableState<String> =
    androidx.compose.runtime.remember { mutableStateOf("Alipay") }

/**
 * A 1 dp wide, 32 dp tall bar placed between stat columns.
 */
@Composable
fun ProfileStatsDivider(color: Color) {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(32.dp)
            .background(color),
    )
}

// ── Continue watching preview section ─────────────────────────────────────────

@Composable
fun ContinueWatchingPreview(
    items: List<ProfileContinueWatchingItem>,
    enabled: Boolean,
    onViewAll: () -> Unit,
    onItemClick: (ProfileContinueWatchingItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Preview strip for continue-watching. The section header and its view-all action are always
    // drawn, and only the body below switches between loading, empty and the card row.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        XfdmSectionHeader(
            title = "继续观看",
            actionLabel = "全部",
            onActionClick = onViewAll,
        )
        // enabled is checked first, so when it is true the loading text shows even if items are
        // present; the empty message appears only once enabled is false.
        when {
            enabled -> LoadingState("正在加载观看记录")
            items.isEmpty() -> EmptyState("还没有观看记录")
            else -> {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most six cards are drawn in a horizontally scrolling row. The percent
                    // label truncates the ratio, so a ratio of 0.456 shows 45% while the progress
                    // bar uses the full 0.456. The thumbnail is preferred, and the anime cover is
                    // used when the thumbnail URL is null. Each test tag includes the anime id, so
                    // two items with the same anime id share a tag.
                    items.take(6).forEach { item ->
                        XfdmContinueCard(
                            title = item.animeTitle,
                            coverUrl = item.thumbnailUrl ?: item.animeCoverUrl,
                            metaText = "第 ${item.episodeNumber} 集 · ${(item.progressRatio() * 100).toInt()}%",
                            progress = item.progressRatio(),
                            onClick = { onItemClick(item) },
                            modifier = Modifier.testTag("profile_continue_watching_card_${item.animeId}"),
                        )
                    }
                }
            }
        }
    }
}


/**
 * Four equal-width stat columns: the total, then one per favorite status. A tap reports the
 * column's status, which is null for the total.
 */
@Composable
fun ProfileStatsRow(
    stats: ProfileFavoriteSummary,
    loading: Boolean,
    onStatClick: (FavoriteStatus?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The list is built in display order, so its first entry, the total, is the leftmost column.
    val dividerColor = AppTheme.colors.strokeSubtle
    // A null status stands for all favorites.
    val items = listOf(
        Triple("收藏", stats.total, null),
        Triple("想看", stats.plan, FavoriteStatus.PlanToWatch),
        Triple("在看", stats.watching, FavoriteStatus.Watching),
        Triple("看过", stats.watched, FavoriteStatus.Watched)
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.Medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A divider is placed before each column except the first, so the four columns get three
        // dividers.
        items.forEachIndexed { index, (label, count, status) ->
            if (index > 0) {
                ProfileStatsDivider(dividerColor)
            }
            // Each column takes weight 1f, and the test tag is built from favoriteStatusKey of the
            // column's status, including the null status of the total.
            StatItem(
                label = label,
                value = if (loading) "--" else count.toString(),
                onClick = { onStatClick(status) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("profile_stat_" + favoriteStatusKey(status))
            )
        }
    }
}

/**
 * Card asking the user to set up or verify their email. Both cases share one layout and one
 * button, and only the title and body text come from the chosen pair.
 */
@Composable
fun EmailReminder(
    user: UserProfile,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Nothing to remind about once the email is verified.
    val reminder = when {
        // Setup is checked before verification, so a user flagged as needing setup sees the setup
        // card even when emailVerifiedAt is set.
        user.needsEmailSetup -> "绑定你的真实邮箱" to "当前为历史账号，绑定邮箱后可找回账号并接收通知"
        // Returning from inside the when leaves the composable without emitting anything.
        user.emailVerifiedAt != null -> return
        else -> "验证登录邮箱" to "完成邮箱验证即可解锁弹幕、评论与云端同步"
    }
    val colors = AppTheme.colors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.brandSubtle,
        border = BorderStroke(0.8.dp, colors.strokeBrand)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = reminder.first,
                style = MaterialTheme.typography.titleSmall,
                color = colors.textStrong
            )
            Text(reminder.second, style = MaterialTheme.typography.bodyMedium, color = colors.textMuted)
            XfdmButton(
                text = "立即处理",
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults2.primary()
            )
        }
    }
}


// Profile screen composables: the favorites preview, the verification strip and the VIP card.

@Composable
fun FavoritesPreview(
    summary: ProfileFavoriteSummary,
    favorites: List<ProfileFavoriteAnime>,
    loading: Boolean,
    onSeeAll: () -> Unit,
    onItemClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Favorites preview: a header whose subtitle shows the summary total, then a grid of poster
    // cards, a loading text or an empty text.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        XfdmSectionHeader(
            title = "我的收藏",
            subtitle = "${summary.total} 部",
            actionLabel = "全部",
            onActionClick = onSeeAll,
        )
        // loading takes precedence over an empty list, the same order as in
        // ContinueWatchingPreview.
        when {
            loading -> LoadingState("正在加载收藏")
            favorites.isEmpty() -> EmptyState("还没有收藏番剧")
            else -> Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.vertical())) {
                // At most eight favorites, laid out in rows of four. For example, five favorites
                // give one full row plus a row with one card and three spacers. The card's click
                // passes the anime id as a string, and its badge shows the status label only when
                // a status is set.
                favorites.take(8).chunked(4).forEach { chunk ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.horizontal()),
                        verticalAlignment = Alignment.Top,
                    ) {
                        chunk.forEach { item ->
                            XfdmPosterCard(
                                title = item.title,
                                imageUrl = item.coverUrl,
                                onClick = { onItemClick(item.animeId.toString()) },
                                modifier = Modifier.weight(1f),
                                score = item.bangumiScore,
                                badge = item.status?.favoriteStatusLabel(),
                            )
                        }
                        // Pad a short last row so every card keeps the same width.
                        repeat(4 - chunk.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Membership card for the hub. It draws nothing for a null membership, so the list item stays
 * empty until a membership is resolved.
 */
@Composable
fun HubVipCard(
    membership: ProfileMembership?,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (membership == null) return
    // isActiveMember selects both the title and the call-to-action text, so an active member is
    // offered management and anyone else is offered signing up. The subtitle always comes from
    // membershipLabel.
    ProfileVipCard(
        title = if (membership.isActiveMember()) "稀饭会员" else "开通稀饭会员",
        subtitle = membership.membershipLabel(),
        cta = if (membership.isActiveMember()) "管理" else "立即开通",
        modifier = modifier.debouncedClickableNoIndication(onClick = onAction),
    )
}

@Composable
fun VerificationStrip(
status: ProfileExamStatus?,
onAction: () -> Unit,
modifier: Modifier = Modifier,
) {
    // The strip disappears once the status is complete, and also before any status is known.
    if (status == null || status.isComplete()) return
    val neutral = AppTheme.extendedColors
    // Counts how many of the three checks are true. For example, email verified and comprehensive
    // passed but etiquette not passed gives 2, which the strip shows as 2 / 3. The denominator is
    // fixed at 3 in the inner strip, so a fourth check would need both places changed.
    val completedCount = listOf(
        status.emailVerified,
        status.etiquettePassed,
        status.comprehensivePassed,
    ).count { it }
    // When nextPart is null, the fallback text is used as the remaining item in the inner strip's
    // message.
    val nextPart = status.nextPart?.examPartLabel() ?: "继续认证"
    val tint = neutral.official2
    val background = tint.copy(alpha = 0.06f)
    // The surface is a debounced click target and the inner button calls the same onAction, so
    // either one opens verification. The fill uses the accent tint at 6% alpha and the border at
    // 30%.
    Surface(
        modifier = modifier.fillMaxWidth().debouncedClickableNoIndication(onClick = onAction),
        shape = MaterialTheme.shapes.large,
        color = background,
        border = BorderStroke(0.8.dp, tint.copy(alpha = 0.3f)),
    ) {
        // This call resolves to the private overload that takes a count and a label, not to the
        // public one that takes a status, because the arguments are an Int and a String.
        VerificationStrip(completedCount, nextPart, onAction)
    }
}


/**
 * Advertising banner: the ad image fills the box, a dark gradient covers its lower part, an ad
 * badge sits top-left and the title sits bottom-left. Box stacks its children in declaration
 * order, so each later child is drawn over the earlier ones.
 */
@Composable
fun ProfileAdBanner(
    material: OperationalAdMaterial,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val extendedColors = AppTheme.extendedColors
    // The height is derived from the width, for example a width of 343 dp gives about 110 dp. clip
    // runs before the border and the click, so the image and the press area follow the large
    // shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(3.1181817f)
            .clip(MaterialTheme.shapes.large)
            .border(
                BorderStroke(0.7.dp, extendedColors.background1),
                MaterialTheme.shapes.large,
            )
            .debouncedClickableNoIndication(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The accessibility description falls back to the title when altText is null. The empty
        // placeholder leaves the area blank until the image loads.
        XfdmCoverImage(
            title = material.title,
            url = material.imageUrl,
            contentDescription = material.altText ?: material.title,
            modifier = Modifier.fillMaxSize(),
            placeholder = {},
        )
        // The gradient runs from transparent at the top to a 72% scrim at the bottom, which keeps
        // the title at the bottom readable over bright images.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            androidx.compose.ui.graphics.Color.Transparent,
                            extendedColors.mediaScrim.copy(alpha = 0.72f),
                        ),
                    ),
                ),
        )
        XfdmAdBadge(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(SpacingTokens.large),
        )
        // The title is limited to one ellipsized line and drawn at 90% opacity over the scrim.
        Text(
            text = material.title,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(SpacingTokens.xs),
            color = extendedColors.onMedia.copy(alpha = 0.9f),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Inner layout of the verification strip: an icon tile, two lines of text and an action button. It
 * receives an already-computed count and label and does no status logic of its own.
 */
@Composable
private fun VerificationStrip(
    completed: Int,
    remaining: String,
    onClick: () -> Unit,
) {
    val extendedColors = AppTheme.extendedColors
    Row(
        modifier = Modifier.padding(SpacingTokens.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(
                    color = extendedColors.official2.copy(alpha = 0.14f),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.verificationIcon()),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = extendedColors.official2,
            )
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The count goes into a fixed out-of-three line, and remaining is placed inside the
            // second line's sentence.
            Text(
                text = "账号验证 · $completed / 3 已完成",
                color = extendedColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "还有${remaining}未完成，去解锁全部社区权限",
                modifier = Modifier.padding(top = SpacingTokens.small),
                color = extendedColors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        XfdmButton(
            text = "去完成",
            onClick = onClick,
            size = XfdmButtonSize.Small,
            colors = ButtonDefaults2.accentColors(extendedColors.official2),
        )
    }
}

// Callbacks and transitions used by the profile screen's composables.
private object ProfileShared {
    fun onSectionClick(
        section: ProfileSection,
        onSectionSelected: (ProfileSection) -> Unit,
        localPage: MutableState<ProfileLocalPage>,
    ) {
        when {
            section == ProfileSection.Account && localPage.value == ProfileLocalPage.MyBadges ->
                localPage.value = ProfileLocalPage.AccountDetail
            section == ProfileSection.Account && localPage.value == ProfileLocalPage.AccountDetail ->
                localPage.value = ProfileLocalPage.Hub
            else -> onSectionSelected(ProfileSection.Account)
        }
    }

    // Moving to a target with a larger span slides forward, otherwise backward.
    fun AnimatedContentTransitionScope<ProfileContentTarget>.contentTransition(): ContentTransform =
        directionalTransition(targetState.columnSpan > initialState.columnSpan)

    fun onToggleChange(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    fun readToggle(state: MutableState<Boolean>): Boolean = state.value

    fun emptyAction() = Unit

    fun emptyTimestampAction(value: Long) = Unit

    fun emptySectionAction(section: ProfileSection) = Unit
}


// Profile screen composables: the entry grid and entry item,
// plus the animated content switch that picks the hub, badges, or section view.
@Composable
fun ProfileEntryGrid(
    onNavigate: (ProfileSection) -> Unit,
    onDownloads: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Four fixed entries, all enabled. Orders and verification go through onNavigate with a
    // section, while downloads and help call their own callbacks directly.
    val entries = listOf(
        ProfileEntrySpec("我的订单", AppIcons.ordersIcon(), true) { onNavigate(ProfileSection.Orders) },
        ProfileEntrySpec("账号验证", AppIcons.verificationIcon(), true) { onNavigate(ProfileSection.Verification) },
        ProfileEntrySpec("下载管理", AppIcons.downloadsIcon(), true, onDownloads),
        ProfileEntrySpec("帮助反馈", AppIcons.helpIcon(), true, onHelp)
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = SpacingTokens.groupPadding()),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
        horizontalAlignment = Alignment.Start
    ) {
        // Entries are split into rows of four. Unlike FavoritesPreview, a short last row gets no
        // spacers, so its items take the row's full width between them.
        entries.chunked(4).forEach { rowEntries ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
                verticalAlignment = Alignment.Top
            ) {
                rowEntries.forEach { entry ->
                    ProfileEntryItem(
                        entry = entry,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * One grid cell: an icon tile above a single-line label. enabled controls both the colour and
 * whether a click is accepted.
 */
@Composable
internal fun ProfileEntryItem(
    entry: ProfileEntrySpec,
    modifier: Modifier = Modifier
) {
    val extendedColors = AppTheme.extendedColors
    // A disabled entry is drawn in the fainter text colour, with the same colour applied to the
    // icon and the label.
    val contentColor = if (entry.enabled) extendedColors.text2 else extendedColors.text4

    // The padding comes before the clickable, so the inset is outside the touch area.
    Column(
        modifier = modifier
            .padding(horizontal = 0.dp, vertical = SpacingTokens.itemSpacing())
            .debouncedClickable(enabled = entry.enabled, onClick = entry.onClick),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(entry.icon),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = contentColor
            )
        }
        Text(
            text = entry.label,
            style = MaterialTheme.typography.labelSmall,
            color = contentColor,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}



/**
 * Identity header: the avatar, the display name with its badge, the handle, and an edit button.
 * The whole row and the button run the same callback.
 */
@Composable
private fun ProfileIdentity(
    user: UserProfile,
    badge: UserBadgeDisplay?,
    onEditClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val extendedColors = AppTheme.extendedColors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .debouncedClickableNoIndication(onClick = onEditClick)
            .padding(vertical = SpacingTokens.medium),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A local avatar URI is preferred to the remote URL, so a freshly chosen avatar can show
        // before it is uploaded.
        ProfileAvatar(
            avatarUrl = user.avatarLocalUri ?: user.avatarUrl,
            size = 64.dp,
            bordered = true,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null or blank display name falls back to the username, which is also shown below
            // it with an @ prefix.
            XfdmUserNameWithBadge(
                name = user.displayName?.takeIf { it.isNotBlank() } ?: user.username,
                badge = badge,
                style = MaterialTheme.typography.titleLarge,
                color = extendedColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "@${user.username}",
                modifier = Modifier.padding(top = SpacingTokens.small),
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.text3,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
        XfdmButton(
            text = "编辑",
            onClick = onEditClick,
            size = XfdmButtonSize.Small,
            colors = ButtonDefaults2.neutral(),
            iconRes = AppIcons.edit(),
        )
    }
}

@Composable
private fun LazyItemScope.profileGreetingSectionItem(
    pageData: ProfilePageData?,
    showPreview: Boolean,
    onSectionClick: (ProfileSection) -> Unit,
    onItemClick: (ProfileContinueWatchingItem) -> Unit,
) {
    ContinueWatchingPreview(
        items = pageData?.continueWatching.orEmpty(),
        enabled = showPreview,
        onViewAll = { onSectionClick(ProfileSection.History) },
        onItemClick = onItemClick,
        modifier = Modifier.padding(top = SpacingTokens.large),
    )
}

@Composable
private fun LazyItemScope.profileAdBanner(
    ad: OperationalAdMaterial,
    onAdClick: (String) -> Unit,
) {
    ProfileAdBanner(
        material = ad,
        onClick = { onAdClick(ad.clickUrl) },
        modifier = Modifier
            .padding(top = SpacingTokens.medium)
            .testTag("profile-ad-banner"),
    )
}

@Composable
private fun LazyItemScope.profileHubSectionItem(
    onSectionClick: (ProfileSection) -> Unit,
    onFeedbackClick: () -> Unit,
    onAboutClick: () -> Unit,
) {
    ProfileEntryGrid(
        onNavigate = onSectionClick,
        onDownloads = onAboutClick,
        onHelp = onFeedbackClick,
        modifier = Modifier.padding(top = SpacingTokens.large),
    )
}



/**
 * Screen shown when the profile can't load. It keeps the top bar and a downloads row, so local
 * content stays reachable. The top inset from safeDrawing is applied here, because this screen
 * fills its container instead of living inside the hub list.
 */
@Composable
internal fun ProfileOfflineFallback(
    message: String,
    showRetry: Boolean,
    onRetryClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    onNotificationClick: () -> Unit,
    showSettings: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(
                    horizontal = SpacingTokens.horizontalPadding(),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The arguments are positional: showBack false, showSettings true, showRefresh set to
            // showRetry, and refreshEnabled true. The showSettings parameter of this function
            // fills hasUnread, so it controls the bell badge and not the settings button. The
            // callbacks follow as an empty back action, onSettingsClick, onRetryClick for refresh,
            // and onNotificationClick.
            ProfileTopBar(
                "我的",
                false,
                true,
                showRetry,
                true,
                showSettings,
                {},
                onSettingsClick,
                onRetryClick,
                onNotificationClick,
            )
            // With showRetry false, the banner is not marked as an error and gets no close action,
            // so it only displays the message.
            FeedbackBanner(
                text = message,
                isError = showRetry,
                onClose = if (showRetry) onRetryClick else null,
            )
            Text(
                text = "本地内容",
                modifier = Modifier.padding(
                    top = SpacingTokens.topPadding(),
                    bottom = SpacingTokens.bottomPadding(),
                ),
                color = AppTheme.colors.title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, AppTheme.colors.border),
            ) {
                DownloadManagementButton(onClick = onDownloadsClick)
            }
        }
    }
}

/**
 * The page of a profile target other than the account hub: the badges page, or a scrollable
 * section (edit profile with avatar and e-mail, verification, history, favourites).
 */
@Composable
internal fun ProfileSectionPage(
    target: ProfileContentTarget,
    state: ProfileState.LoggedInState,
    viewModel: ProfileViewModel,
    localPageState: MutableState<ProfileLocalPage>,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onStartExam: (ProfileExamPart, String?) -> Unit,
    onSageAreaClick: () -> Unit,
    onExamSubmissionsClick: () -> Unit,
    onBack: () -> Unit,
) {
    // The badges page replaces the whole section page and uses no scroll container. Going back
    // from it sets the local page to account detail, not to the hub.
    if (target.section == ProfileSection.Account && target.localPage == ProfileLocalPage.MyBadges) {
        MyBadgesRoute(onBack = { localPageState.value = ProfileLocalPage.AccountDetail })
        return
    }
    // Only History and Favorites support pull-to-refresh. A null value means the container offers
    // no pull-to-refresh.
    val pullToRefresh = when (target.section) {
        ProfileSection.History -> ProfileSectionPullToRefresh(
            isRefreshing = state.isHistoryRefreshing,
            onRefresh = viewModel::refreshHistory,
        )
        ProfileSection.Favorites -> ProfileSectionPullToRefresh(
            isRefreshing = state.favorites.isRefreshing,
            onRefresh = viewModel::refreshFavorites,
        )
        else -> null
    }
    // Every section is drawn inside the container. The container adds the refresh gesture only
    // when pullToRefresh is non-null.
    ProfileSectionScrollContainer(pullToRefresh = pullToRefresh, modifier = Modifier.fillMaxSize()) {
        ProfileSectionContent(
            target, state, viewModel, localPageState,
            onAnimeClick, onContinueWatchingClick, onStartExam, onSageAreaClick, onExamSubmissionsClick, onBack,
        )
    }
}

// Scrollable body of the currently selected profile section.
@Composable
private fun ProfileSectionContent(
    target: ProfileContentTarget,
    state: ProfileState.LoggedInState,
    viewModel: ProfileViewModel,
    localPageState: MutableState<ProfileLocalPage>,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onStartExam: (ProfileExamPart, String?) -> Unit,
    onSageAreaClick: () -> Unit,
    onExamSubmissionsClick: () -> Unit,
    onBack: () -> Unit,
) {
    // When the context is not an Activity, activity is null, and the email verification and email
    // change requests below do nothing.
    val activity = LocalContext.current as? Activity
    // The page data can still be null here. Each section decides for itself how to handle that.
    val page = state.pageData
    // verticalScroll is applied before the horizontal padding, so the whole column, padding
    // included, scrolls as one piece.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = SpacingTokens.horizontal()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (target.section) {
            // profileRoute draws these two with the payment flow.
            ProfileSection.Membership, ProfileSection.Orders -> Unit

            // History counts as loading only while no page is present and a load is running. Once
            // a page exists, a reload leaves the existing list on screen.
            ProfileSection.History -> HistorySection(
                items = page?.continueWatching.orEmpty(),
                isLoading = page == null && state.isPageDataLoading,
                isBusy = state.isActionInProgress,
                onDeletePlayProgress = viewModel::deletePlayProgress,
                onClearPlayProgress = viewModel::clearPlayProgress,
                onContinueWatchingClick = onContinueWatchingClick,
                onBackClick = onBack,
            )

            // Favorites can be loading on their own or while the shared page is still loading.
            ProfileSection.Favorites -> FavoritesSection(
                favorites = state.favorites.copy(isLoading = state.favorites.isLoading || (page == null && state.isPageDataLoading)),
                isRefreshing = state.favorites.isRefreshing,
                onAnimeClick = onAnimeClick,
                onSetAnimeFavorite = viewModel::setAnimeFavorite,
                onSelectFavoriteStatus = viewModel::changeFavoriteStatus,
                onLoadMoreFavorites = viewModel::loadMoreFavorites,
                onBackClick = onBack,
            )

            // Badges switch the local profile page rather than the section, so they stay within
            // the profile flow; back from the account page returns to the hub.
            ProfileSection.Account -> AccountDetailSection(
                profile = state.user,
                badge = state.badges?.primaryBadge,
                pageData = page,
                busy = state.isActionInProgress,
                onUpdateProfile = viewModel::updateProfile,
                onUploadCustomAvatar = viewModel::updateCustomAvatar,
                onRequestEmailVerification = { activity?.let(viewModel::requestEmailVerificationCode) },
                onConfirmEmailVerification = viewModel::confirmEmailVerificationCode,
                onRequestEmailChange = { email -> activity?.let { viewModel.requestEmailChangeCode(it, email) } },
                onConfirmEmailChange = viewModel::confirmEmailChangeCode,
                onMyBadgesClick = { localPageState.value = ProfileLocalPage.MyBadges },
                onBackClick = { localPageState.value = ProfileLocalPage.Hub },
            )

            // "Why" opens the intro panel over the page; dismissing it closes it.
            ProfileSection.Verification -> {
                // The panel's open flag is remembered inside this branch, so it resets to closed
                // whenever the page leaves the Verification section and comes back.
                val introOpen = remember { mutableStateOf(false) }
                VerificationSection(
                    profile = state.user,
                    data = page,
                    isBusy = state.isActionInProgress,
                    onStartExam = onStartExam,
                    onSageAreaClick = onSageAreaClick,
                    onExamSubmissionsClick = onExamSubmissionsClick,
                    onWhyExamClick = { introOpen.value = true },
                    onBackClick = onBack,
                )
                if (introOpen.value) VerificationIntroPanel(onDismiss = { introOpen.value = false })
            }
        }
        // The spacer sits inside the scroll, so the last item can scroll clear of the bottom.
        Spacer(Modifier.height(SpacingTokens.sectionGap))
    }
}

/**
 * Top padding for the pull-to-refresh indicator. At 0 dp, the indicator sits at the very top of
 * the section.
 */
private val contentTopPadding: Dp = 0.dp

/**
 * Wraps section content either in a plain box or in a pull-to-refresh box. Both branches take the
 * same modifier, so a section's layout doesn't change with the choice.
 */
@Composable
private fun ProfileSectionScrollContainer(
    pullToRefresh: ProfileSectionPullToRefresh?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Sections without pull-to-refresh get a plain box around their content.
    if (pullToRefresh == null) {
        Box(modifier = modifier) {
            content()
        }
    } else {
        // The refreshing flag and the refresh callback come from the section's
        // ProfileSectionPullToRefresh, so the History and Favorites sections each have their own
        // refresh flag and their own view-model method.
        XfdmPullToRefreshBox(
            refreshing = pullToRefresh.isRefreshing,
            onRefresh = pullToRefresh.onRefresh,
            modifier = modifier.testTag("profile_section_pull_to_refresh"),
            indicatorTopPadding = contentTopPadding,
            indicatorModifier = Modifier.testTag("profile_section_refresh_indicator"),
        ) {
            content()
        }
    }
}

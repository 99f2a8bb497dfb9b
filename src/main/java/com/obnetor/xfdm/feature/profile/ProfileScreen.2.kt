package com.obnetor.xfdm.feature.profile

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
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import dravovex.OperationalAdMaterial
import app.badge.model.UserBadgeDisplay
import app.profile.MembershipCatalog
import app.profile.ProfileFavoriteSummary
import app.profile.ProfileMembership
import app.profile.ProfileMembershipPlan
import app.profile.ProfilePageData
import java.time.Instant
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileOrder
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2

// Left of the ProfileHub generation: the section pages (membership, history, favourites, account detail,
// orders, verification) are not in the build yet.

// Scrollable body of the currently selected profile section.
@Composable
private fun ProfileSectionContent(
    horizontalPadding: Dp,
    target: ProfileContentTarget,
    user: UserProfile,
    badge: UserBadgeDisplay,
    page: ProfilePageData?,
    isSignedIn: Boolean,
    onAccountEmailChange: (String) -> Unit,
    onAccountAvatarChange: (String, String) -> Unit,
    onAccountSave: () -> Unit,
    onUsernameChange: (String) -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onEmailDraftChange: (String) -> Unit,
    pageState: MutableState<ProfileLocalPage>,
    catalog: MembershipCatalog?,
    expiryState: MutableState<Instant>,
    selectedPlan: ProfileMembershipPlan?,
    membershipCodeState: MutableState<String>,
    onAccountNavigate: (AppSection) -> Unit,
    orders: ProfileOrdersState,
    onOrderSelected: (String) -> Unit,
    onOrderAction: (String, String) -> Unit,
    orderSearchState: MutableState<String>,
    onOrderFilterChange: (String) -> Unit,
    onOrderDateChange: (String) -> Unit,
    onVerificationCodeSubmit: (String, String) -> Unit,
    onVerificationRefresh: () -> Unit,
    examDialogState: MutableState<Boolean>,
    sageDialogState: MutableState<Boolean>,
    isPageLoading: Boolean,
    onHistoryItemClick: (String) -> Unit,
    onHistoryClearAll: () -> Unit,
    onHistoryRemove: (String) -> Unit,
    favorites: ProfileFavoritesUiState,
    onFavoriteClick: (String) -> Unit,
    onFavoriteStatusChange: (String, String) -> Unit,
    onFavoriteRemove: (String) -> Unit,
    onFavoritesRetry: () -> Unit,
    bottomSpacing: Dp,
) {
    // The whole section scrolls as one column. Sections must not put a same-direction lazy list
    // inside, because Compose rejects unbounded-height nested scrolling.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (target.section) {
            // Typing a code only updates the shared state. Using it leaves for the membership
            // section, where the code is read from that state.
            ProfileSection.Membership -> MembershipSection(
                user = user,
                page = page,
                catalog = catalog,
                expiry = expiryState.value,
                selectedPlanId = selectedPlan?.id,
                onCodeValueChange = { membershipCodeState.value = it },
                onUseCode = { onAccountNavigate(AppSection.Membership) },
            )

            // Loading shows only before the first page arrives. A reload with a page already
            // present keeps showing the previous list.
            ProfileSection.History -> HistorySection(
                items = page?.continueWatching.orEmpty(),
                isLoading = page == null && isPageLoading,
                isSignedIn = isSignedIn,
                onOpen = onHistoryItemClick,
                onClearAll = onHistoryClearAll,
                onRemove = onHistoryRemove,
                onNavigate = { onAccountNavigate(AppSection.History) },
            )

            // Favorites can be loading on their own or while the shared page is still loading.
            // Either one shows the loading state; the flag is never cleared by this merge.
            ProfileSection.Favorites -> FavoritesSection(
                state = favorites.copy(isLoading = favorites.isLoading || (page == null && isPageLoading)),
                isSignedIn = isSignedIn,
                onOpen = onFavoriteClick,
                onChangeStatus = onFavoriteStatusChange,
                onRemove = onFavoriteRemove,
                onRetry = onFavoritesRetry,
                onNavigate = { onAccountNavigate(AppSection.Favorites) },
            )

            // Badges and notifications switch the local profile page rather than the app section,
            // so they stay within the profile flow.
            ProfileSection.Account -> AccountDetailSection(
                user = user,
                badge = badge,
                page = page,
                isSignedIn = isSignedIn,
                onAllowEmailChange = onAccountEmailChange,
                onAllowAvatarChange = onAccountAvatarChange,
                onSave = onAccountSave,
                onUsernameChange = onUsernameChange,
                onDisplayNameChange = onDisplayNameChange,
                onBindEmail = onEmailDraftChange,
                onOpenBadges = { pageState.value = ProfileLocalPage.MyBadges },
                onOpenNotifications = { pageState.value = ProfileLocalPage.Hub },
            )

            ProfileSection.Orders -> ProfileOrdersSection(
                state = orders,
                cancellingOrderId = orders.cancellingOrderId,
                isSignedIn = isSignedIn,
                onOrderSelected = onOrderSelected,
                onOrderAction = onOrderAction,
                onQueryChange = { orderSearchState.value = it },
                onFilterChange = onOrderFilterChange,
                onCreatedAtFilterChange = onOrderDateChange,
                onNavigate = { onAccountNavigate(AppSection.Orders) },
            )

            // These callbacks only raise the dialog flags. Whoever owns the states must reset them
            // to false to close the dialogs.
            ProfileSection.Verification -> verificationSection(
                user = user,
                page = page,
                isSignedIn = isSignedIn,
                onVerifyCertifiedFans = onVerificationCodeSubmit,
                onRefresh = onVerificationRefresh,
                onShowExamPaper = { examDialogState.value = true },
                onShowSageQuestion = { sageDialogState.value = true },
                onNavigate = { onAccountNavigate(AppSection.Verification) },
            )
        }
        // The spacer sits inside the scroll, so the last item can scroll clear of whatever
        // occupies the bottom spacing.
        Spacer(Modifier.height(bottomSpacing))
    }
}

private fun updateStateFromProfile(
    orders: ProfileOrders,
    previousOrderUpdatedAt: MutableState<String?>
) {
    // Overwrites any earlier value with the detail order's current updatedAt.
    setStringState(previousOrderUpdatedAt, orders.detailOrder.updatedAt)
}

/**
 * Chooses the profile view for one AnimatedContent target: the account hub, the badges page, or a
 * scrollable section.
 */
@Composable
private fun AnimatedContentScope.ProfileAnimatedContent(
    user: UserProfile,
    badge: UserBadgeDisplay,
    pageData: ProfilePageData,
    showMembership: Boolean,
    showFavorites: Boolean,
    title: String,
    showHeader: Boolean,
    topPadding: Dp,
    localPageState: MutableState<ProfileLocalPage>,
    onSectionNavigate: (ProfileSection) -> Unit,
    onVerifyNavigate: (ProfileSection) -> Unit,
    onSignOut: () -> Unit,
    onEditProfile: () -> Unit,
    localPanelVisible: MutableState<Boolean>,
    onAvatarChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onVipClick: () -> Unit,
    onDownloadsOpen: () -> Unit,
    onHelp: () -> Unit,
    adBanner: OperationalAdMaterial,
    onAdClick: (String) -> Unit,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    favorites: ProfileFavoritesUiState,
    onFavoritesMore: () -> Unit,
    showEmptyState: Boolean,
    onContinueWatchingClick: (String) -> Unit,
    onFavoriteToggle: (String, String) -> Unit,
    onRetry: () -> Unit,
    onFavoriteSelect: (String) -> Unit,
    onFilterSelect: (String) -> Unit,
    onOrderAction: (String) -> Unit,
    membershipCatalog: MembershipCatalog,
    membershipExpanded: MutableState<Boolean>,
    membershipPlan: ProfileMembershipPlan,
    planSelection: MutableState<String>,
    ordersState: ProfileOrdersState,
    onOrderSelect: (String) -> Unit,
    onOrderCancel: (String, String) -> Unit,
    ordersCancelConfirm: MutableState<Boolean>,
    onOrderDetail: (String) -> Unit,
    onCouponApply: (String) -> Unit,
    onCouponChange: (String, String) -> Unit,
    onCouponClear: () -> Unit,
    couponOpen: MutableState<Boolean>,
    couponText: MutableState<String>,
    onBadgeSelect: (String) -> Unit,
    onBadgeClear: () -> Unit,
    onBadgeChange: (String, String) -> Unit,
    onVisitLink: (String) -> Unit,
    onBack: () -> Unit,
    target: ProfileContentTarget
) {
    // The view is chosen from target, not from localPageState.value, so outgoing content keeps
    // rendering its own target during a transition.
    val section = target.section
    // Order matters here. Only Account with the Hub or MyBadges local page gets a dedicated view.
    // Every other combination, including Account with AccountDetail, falls through to the section
    // branch.
    when {
        section == ProfileSection.Account &&
            target.localPage == ProfileLocalPage.Hub -> {
            ProfileHubList(
                user = user,
                badge = badge,
                pageData = pageData,
                showMembership = showMembership,
                showFavorites = showFavorites,
                title = title,
                showHeader = showHeader,
                topPadding = topPadding,
                onShowAccount = { localPageState.value = ProfileLocalPage.AccountDetail },
                onSectionNavigate = onSectionNavigate,
                onVerifyNavigate = onVerifyNavigate,
                onSignOut = onSignOut,
                onEditProfile = onEditProfile,
                onOpenPanel = { localPanelVisible.value = true },
                onAvatarChange = onAvatarChange,
                onNicknameChange = onNicknameChange,
                onVipClick = onVipClick,
                onDownloadsOpen = onDownloadsOpen,
                onHelp = onHelp,
                adBanner = adBanner,
                onAdClick = onAdClick
            )
        }
        section == ProfileSection.Account &&
            target.localPage == ProfileLocalPage.MyBadges -> {
            // Leaving badges returns to AccountDetail, not to Hub.
            MyBadgesRoute(
                onBack = { localPageState.value = ProfileLocalPage.AccountDetail }
            )
        }
        else -> {
            // History and Order start flush with no top padding. Every other section gets
            // sectionPadding.
            val sectionTopPadding = when (target.section) {
                ProfileSection.History -> 0.dp
                ProfileSection.Order -> 0.dp
                else -> SpacingTokens.sectionPadding()
            }
            // Only History and Favorites support pull-to-refresh. Favorites takes its refreshing
            // flag from its own state and refreshes through onFavoritesMore. A null value means
            // the container offers no pull-to-refresh.
            val pullToRefresh = when (target.section) {
                ProfileSection.History -> ProfileSectionPullToRefresh(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh
                )
                ProfileSection.Favorites -> ProfileSectionPullToRefresh(
                    isRefreshing = favorites.isRefreshing,
                    onRefresh = onFavoritesMore
                )
                else -> null
            }
            ProfileSectionScrollContainer(
                pullToRefresh = pullToRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                ProfileSectionContent(
                    target = target,
                    user = user,
                    badge = badge,
                    showMembership = showMembership,
                    membershipPlan = membershipPlan,
                    pageData = pageData,
                    favorites = favorites,
                    showEmptyState = showEmptyState,
                    ordersState = ordersState,
                    membershipExpanded = membershipExpanded,
                    planSelection = planSelection,
                    ordersCancelConfirm = ordersCancelConfirm,
                    couponOpen = couponOpen,
                    couponText = couponText,
                    membershipCatalog = membershipCatalog,
                    onContinueWatchingClick = onContinueWatchingClick,
                    onFavoriteToggle = onFavoriteToggle,
                    onRetry = onRetry,
                    onOrderAction = onOrderAction,
                    onFilterSelect = onFilterSelect,
                    onFavoriteSelect = onFavoriteSelect,
                    onOrderSelect = onOrderSelect,
                    onOrderCancel = onOrderCancel,
                    onOrderDetail = onOrderDetail,
                    onSectionNavigate = onSectionNavigate,
                    onBadgeSelect = onBadgeSelect,
                    onBadgeClear = onBadgeClear,
                    onCouponApply = onCouponApply,
                    onCouponChange = onCouponChange,
                    onCouponClear = onCouponClear,
                    onAvatarChange = onAvatarChange,
                    onBadgeChange = onBadgeChange,
                    onVisitLink = onVisitLink,
                    onBack = onBack,
                    onNicknameChange = onNicknameChange,
                    topPadding = topPadding,
                    sectionTopPadding = sectionTopPadding,
                    localPageState = localPageState
                )
            }
        }
    }
}

/**
 * Zero keeps refreshable content flush with the top of the pull-to-refresh box.
 */
private val contentTopPadding: Dp = 0.dp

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
        // Test tags let UI tests find the refresh container and its indicator; the caller's
        // modifier is kept and the tag is added after it.
        XfdmPullToRefreshBox(
            isRefreshing = pullToRefresh.isRefreshing,
            onRefresh = pullToRefresh.onRefresh,
            modifier = modifier.testTag("profile_section_pull_to_refresh"),
            contentTopPadding = contentTopPadding,
            indicatorModifier = Modifier.testTag("profile_section_refresh_indicator"),
        ) {
            content()
        }
    }
}

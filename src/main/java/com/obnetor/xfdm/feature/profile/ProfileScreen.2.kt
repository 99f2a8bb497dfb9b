package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import app.session.UserProfile
import java.time.Instant
import theme.SpacingTokens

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

/**
 * Hub list for the profile tab. It falls back to empty favorites and user-derived membership while
 * the page is null.
 */
@Composable
fun ProfileHub(
    user: UserProfile,
    badge: UserBadgeDisplay,
    page: ProfilePageData?,
    isSignedIn: Boolean,
    isPageLoading: Boolean,
    hubTitle: String,
    showDivider: Boolean,
    bottomInset: Dp,
    onFavoritesOpen: () -> Unit,
    onHubItemSelect: (String) -> Unit,
    onHubCardAction: (String) -> Unit,
    onHubFavoritesOpen: () -> Unit,
    onHubHistoryOpen: () -> Unit,
    onHubRetry: () -> Unit,
    onHubNavigate: (AppSection) -> Unit,
    onHubPlayClick: (String) -> Unit,
    onHubAdClick: () -> Unit,
    onHubAdDismiss: () -> Unit,
    onHubAdView: () -> Unit,
    adMaterial: OperationalAdMaterial?,
    onAdClick: (String) -> Unit,
) {
    // A placeholder is shown only for a signed-in user whose page has not arrived. A signed-out
    // user with a null page is not a placeholder.
    val isPlaceholder = page == null && isSignedIn
    // A null page yields an empty summary, so hub cards render without page data.
    val favoriteSummary = page?.favoriteSummary ?: ProfileFavoriteSummary.empty()
    // Without loaded page data, derive the membership from the user's own VIP fields.
    val membership = page?.membership ?: ProfileMembership.resolve(
        user.vipExpiresAt,
        Instant.now(),
        user.vipIsPermanent,
    )
    // Remembered so the hub keeps its scroll position across recompositions.
    val listState = rememberLazyListState()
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
        // Two ad click paths are passed: onHubAdClick for the hub ad and onAdClick, which takes a
        // string, for inline ads.
        profileHubContent(
            hubTitle = hubTitle,
            adMaterial = adMaterial,
            isSignedIn = isSignedIn,
            showDivider = showDivider,
            onAdClick = onHubAdClick,
            onAdDismiss = onHubAdDismiss,
            onAdView = onHubAdView,
            user = user,
            badge = badge,
            onFavoritesOpen = onFavoritesOpen,
            favoriteSummary = favoriteSummary,
            isPlaceholder = isPlaceholder,
            onHubCardAction = onHubCardAction,
            page = page,
            onHubItemSelect = onHubItemSelect,
            membership = membership,
            onInlineAdClick = onAdClick,
            onHubFavoritesOpen = onHubFavoritesOpen,
            onHubHistoryOpen = onHubHistoryOpen,
            onHubPlayClick = onHubPlayClick,
            onHubNavigate = onHubNavigate,
            isPageLoading = isPageLoading,
            onRetry = onHubRetry,
        )
    }
}

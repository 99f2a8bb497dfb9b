/*
 * Renders the whole profile area: a logged-out page or animated signed-in pages, with a membership
 * purchase bar and an offline pill laid over them, and then the checkout, notice, contribute,
 * sign-out, order-cancel, active-order and error dialogs. Data comes in only as parameters, and
 * user actions leave only through the callback lambdas. Small UI flags live here as remembered
 * state, such as which dialog is open, the Account sub-page, the chosen plan and the pay method.
 * These MutableState objects are handed to ProfilePageContent so child pages can flip them.
 * LaunchedEffects keep this local state consistent with incoming props and report navigation
 * visibility upward whenever it changes.
 */
package com.obnetor.xfdm.feature.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import announcement.Announcement
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmExperimentalFeatureDialog
import com.obnetor.xfdm.core.ui.component.XfdmOfflineNoticePill
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import com.obnetor.xfdm.domain.repository.AvatarCropRect
import icons.XfdmIcons
import kotlinx.coroutines.delay
import membership.MembershipEntry
import membership.MembershipOrder
import membership.MembershipOverview
import membership.MembershipPlan
import membership.MembershipStatus
import membership.PromotionState
import membership.resolvePromotions
import app.session.UserProfile
import stats.ProfileStats
import theme.XfdmDimens
import java.time.Instant

@Composable
fun ProfileScreen(
    user: UserProfile?,
    stats: ProfileStats? = null,
    offlineMessage: String? = null,
    isLoading: Boolean,
    onSignOutClick: () -> Unit,
    onLoginClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onHelpClick: () -> Unit = {},
    onEditProfileClick: () -> Unit = {},
    membershipOverview: MembershipOverview? = null,
    ordersUiState: ProfileOrdersUiState = ProfileOrdersUiState(),
    favoritesUiState: ProfileFavoritesUiState = ProfileFavoritesUiState(),
    selectedSection: ProfileSection = ProfileSection.Account,
    isUpdatingProfile: Boolean = false,
    profileUpdateError: String? = null,
    isUploadingAvatar: Boolean = false,
    actionMessage: String? = null,
    actionError: String? = null,
    actionErrorPresentation: ProfileFeedbackPresentation = ProfileFeedbackPresentation.Toast,
    isLoadingFavorites: Boolean = false,
    onSectionSelected: (ProfileSection) -> Unit = {},
    onMessagesClick: () -> Unit = {},
    onMembershipEntryClick: (MembershipEntry) -> Unit = {},
    onAvatarCropped: (String, AvatarCropRect) -> Unit = { _, _ -> },
    onRefreshClick: () -> Unit = {},
    onNicknameSave: (String) -> Unit = {},
    onBioSave: (String) -> Unit = {},
    onBadgeClick: (String) -> Unit = {},
    onExamPartSave: (ProfileExamPart, String) -> Unit = { _, _ -> },
    onExamPartsReset: () -> Unit = {},
    onContributeQuestionClick: () -> Unit = {},
    onFavoriteStatusChange: (Long, FavoriteStatus) -> Unit = { _, _ -> },
    onFavoriteTabSelected: (FavoriteStatus) -> Unit = {},
    onFavoritesLoadMore: (FavoriteStatus) -> Unit = {},
    onFavoritesRetry: () -> Unit = {},
    onHistoryClear: () -> Unit = {},
    onHistoryRefresh: () -> Unit = {},
    onHistoryItemClick: (Long) -> Unit = {},
    onHistoryLoadMore: () -> Unit = {},
    onClearActionFeedback: () -> Unit = {},
    onCheckInClick: () -> Unit = {},
    hasUnreadMessages: Boolean = false,
    onHistoryItemRemove: (Long) -> Unit = {},
    onProfileUpdate: (ProfileUpdateInput) -> Unit = {},
    onNavigationVisibilityChange: (Boolean) -> Unit = {},
    announcement: Announcement? = null,
    onAnnouncementLinkClick: (String) -> Unit = {},
    membershipPlansLoading: Boolean = false,
    checkoutPending: Boolean = false,
    checkoutError: String? = null,
    pendingOrderPrompt: PendingOrderPrompt? = null,
    onCheckout: (MembershipPlan, PayMethod) -> Unit = { _, _ -> },
    onActiveOrderPay: (String, String) -> Unit = { _, _ -> },
    onCheckoutDismiss: () -> Unit = {},
    onOrderFilterChange: (ProfileOrderFilter) -> Unit = {},
    onCancelOrder: (String) -> Unit = {},
    onOrderClick: (MembershipOrder) -> Unit = {},
    onOrderPay: (MembershipOrder) -> Unit = {},
    onActiveOrderDismiss: () -> Unit = {},
    onPendingOrderPay: () -> Unit = {},
    onPendingOrderCancelAndReorder: () -> Unit = {},
    onPendingOrderPromptDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Used only to show Toast feedback below.
    val context = LocalContext.current
    // The dialog and sheet flags use rememberSaveable so they survive recreation;
    // ProfilePageContent and the dialogs below both read and clear these same objects.
    val showSignOutConfirm = rememberSaveable { mutableStateOf(false) }
    val pendingCancelOrderId = rememberSaveable { mutableStateOf<String?>(null) }
    val showContributeDialog = rememberSaveable { mutableStateOf(false) }
    val showNoticeDialog = rememberSaveable { mutableStateOf(false) }
    val showCheckoutSheet = rememberSaveable { mutableStateOf(false) }
    // Holds the enum name rather than the PayMethod itself and is null until the user picks one;
    // every read goes through parsePayMethod.
    val selectedPayMethodName = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember is enough here because it only records the previous checkoutPending value for
    // the effect below.
    val checkoutWasPending = remember { mutableStateOf(false) }
    val localPage = rememberSaveable { mutableStateOf(ProfileLocalPage.Hub) }

    // Close the checkout sheet once a pending checkout finishes without an error.
    LaunchedEffect(checkoutPending, checkoutError) {
        // Closing needs a true-to-false transition: pending true, then false with checkoutError
        // null, hides the sheet. If checkoutError is set, the sheet stays open so the error
        // remains visible.
        if (checkoutWasPending.value && !checkoutPending && checkoutError == null) {
            showCheckoutSheet.value = false
        }
        // Updated after the check so the next run compares against this run's value.
        checkoutWasPending.value = checkoutPending
    }

    // A non-blank actionMessage wins; actionError is toasted only under Toast presentation.
    // Example: both set with Toast presentation means only actionMessage is shown.
    val actionToastMessage = when {
        !actionMessage.isNullOrBlank() -> actionMessage
        actionErrorPresentation == ProfileFeedbackPresentation.Toast && !actionError.isNullOrBlank() -> actionError
        else -> null
    }
    // Under Dialog presentation a blank error maps to null, so no dialog is shown for it.
    val actionErrorDialogMessage = actionError
        ?.takeIf { actionErrorPresentation == ProfileFeedbackPresentation.Dialog }
        ?.takeIf { it.isNotBlank() }

    // Leaving Account resets the sub-page, so returning to Account always starts on the hub.
    LaunchedEffect(selectedSection) {
        if (selectedSection != ProfileSection.Account) {
            localPage.value = ProfileLocalPage.Hub
        }
    }

    // Keyed on the text, so the same message only toasts again if it changes in between;
    // onClearActionFeedback lets the caller clear it after showing.
    LaunchedEffect(actionToastMessage) {
        if (!actionToastMessage.isNullOrBlank()) {
            Toast.makeText(context, actionToastMessage, Toast.LENGTH_SHORT).show()
            onClearActionFeedback()
        }
    }

    // True only when signed in, on the Account section and on its hub page.
    val isAccountHub = user != null &&
        selectedSection == ProfileSection.Account &&
        localPage.value == ProfileLocalPage.Hub
    // Logged out gives true; signed in gives true only on the account hub, so every other
    // signed-in page hides navigation.
    val navigationVisible = !(user != null && !isAccountHub)
    val bottomInset = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()

    // Prefers the overview's membership and otherwise derives it from the user's expiry and level
    // at the current instant; stays null when logged out.
    val membership = if (user != null) {
        membershipOverview?.membership
            ?: MembershipStatus.from(user.membershipExpiresAt, Instant.now(), user.membershipLevel)
    } else {
        null
    }
    val promotions = membershipOverview?.promotions ?: emptyList()
    // Clock used to resolve promotions; it only advances through the ticking effect below.
    val membershipNow = remember { mutableStateOf(Instant.now()) }
    // Recomputed when promotions, membership state or the clock change; Lifetime members get an
    // empty state, so promotionInProgress is false and no ticking starts for them.
    val promotionState = remember(promotions, membership?.state, membershipNow.value) {
        if (membership?.state == ProfileMembershipState.Lifetime) {
            PromotionState.empty()
        } else {
            resolvePromotions(promotions, membershipNow.value)
        }
    }
    val promotionInProgress = promotionState.activePromotions.isNotEmpty()
    // Tick once per second while a promotion is running so countdowns stay current.
    LaunchedEffect(promotionInProgress) {
        // With no active promotion nothing ticks; when promotions end, the key changes and the
        // running loop is cancelled.
        if (!promotionInProgress) return@LaunchedEffect
        while (true) {
            delay(1000L)
            // Each tick changes a key of promotionState above, so promotions and visible plans are
            // re-resolved every second.
            membershipNow.value = Instant.now()
        }
    }

    val visibleMembershipPlans = promotionState.visiblePlans
    // Keyed on the user id string, so a different user starts with no selection.
    val selectedMembershipPlanId = rememberSaveable(user?.id?.toString()) { mutableStateOf<String?>(null) }
    // Runs whenever the plan list changes: if the stored id, including null, matches no visible
    // plan, it picks the first recommended plan, else the first plan, else null for an empty list.
    LaunchedEffect(visibleMembershipPlans) {
        if (visibleMembershipPlans.none { it.id == selectedMembershipPlanId.value }) {
            selectedMembershipPlanId.value = visibleMembershipPlans.firstOrNull { it.recommended }?.id
                ?: visibleMembershipPlans.firstOrNull()?.id
        }
    }
    // Falls back to the first plan within this same composition, before the effect above has
    // corrected the stored id.
    val selectedMembershipPlan = visibleMembershipPlans.firstOrNull { it.id == selectedMembershipPlanId.value }
        ?: visibleMembershipPlans.firstOrNull()

    // Both the order list and the cancel lookup below read this merged state.
    val mergedOrdersUiState = mergeOrders(ordersUiState, membershipOverview)
    // Mutually exclusive with navigationVisible, because the Membership section is never the
    // account hub.
    val showPurchaseBar = user != null &&
        selectedSection == ProfileSection.Membership &&
        membership?.state != ProfileMembershipState.Lifetime &&
        selectedMembershipPlan != null
    // Either a visible navigation bar or the purchase bar reserves 112dp plus the inset; only
    // pages with neither use the standard spacing.
    val contentBottomPadding = when {
        navigationVisible -> 112.dp + bottomInset
        showPurchaseBar -> 112.dp + bottomInset
        else -> XfdmDimens.bottomContentSpacing + bottomInset
    }
    // Outside Account the sub-page is forced to Hub, so a leftover sub-page value does not create
    // a distinct key or animation.
    val pageKey = ProfilePageKey(
        selectedSection,
        if (selectedSection == ProfileSection.Account) localPage.value else ProfileLocalPage.Hub,
    )

    // Fires on the first composition and then on every change.
    LaunchedEffect(navigationVisible) {
        onNavigationVisibilityChange(navigationVisible)
    }

    // Enabled only off the hub while signed in. Back first returns an Account sub-page to the hub;
    // from any other section it selects Account, e.g. Membership then back lands on Account.
    BackHandler(enabled = user != null && !isAccountHub) {
        if (selectedSection == ProfileSection.Account && localPage.value != ProfileLocalPage.Hub) {
            localPage.value = ProfileLocalPage.Hub
        } else {
            onSectionSelected(ProfileSection.Account)
        }
    }

    // The membership and badges pages skip the top safe-drawing padding that every other page
    // receives.
    val showsMembershipPage = user != null && selectedSection == ProfileSection.Membership
    val showsBadgesPage = user != null &&
        selectedSection == ProfileSection.Account &&
        localPage.value == ProfileLocalPage.MyBadges

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        val contentModifier = Modifier
            .fillMaxSize()
            .then(
                if (!showsMembershipPage && !showsBadgesPage) {
                    Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                } else {
                    Modifier
                },
            )
        if (user == null) {
            // Logged out: navigationVisible is true here, so the closing spacer is 112dp plus the
            // bottom inset.
            Column(
                modifier = contentModifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = XfdmDimens.pagePadding),
            ) {
                ProfileTopBar(
                    "我的",
                    false,
                    true,
                    false,
                    true,
                    hasUnreadMessages,
                    {},
                    onSettingsClick,
                    onMessagesClick,
                    onCheckInClick,
                )
                LoggedOutContent(onLoginClick, onSettingsClick, onHelpClick, announcement, onAnnouncementLinkClick)
                Spacer(Modifier.height(contentBottomPadding))
            }
        } else {
            // Crossfades whenever pageKey changes; the last argument, targetPage, tells
            // ProfilePageContent which page to draw, while the shared MutableState objects let it
            // open dialogs and switch sub-pages.
            AnimatedContent(
                targetState = pageKey,
                modifier = contentModifier,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "profile-page-content",
            ) { targetPage ->
                ProfilePageContent(
                    user,
                    stats,
                    membershipOverview,
                    isUpdatingProfile,
                    isLoading,
                    profileUpdateError,
                    hasUnreadMessages,
                    contentBottomPadding,
                    localPage,
                    onSectionSelected,
                    onFavoritesLoadMore,
                    onHelpClick,
                    onEditProfileClick,
                    showSignOutConfirm,
                    onHistoryItemRemove,
                    onProfileUpdate,
                    onSettingsClick,
                    onMessagesClick,
                    onCheckInClick,
                    announcement,
                    onAnnouncementLinkClick,
                    isUploadingAvatar,
                    onHistoryRefresh,
                    favoritesUiState,
                    onHistoryClear,
                    isLoadingFavorites,
                    onMembershipEntryClick,
                    onAvatarCropped,
                    onRefreshClick,
                    onNicknameSave,
                    onBioSave,
                    onBadgeClick,
                    promotionState,
                    membershipNow,
                    selectedMembershipPlan,
                    selectedMembershipPlanId,
                    mergedOrdersUiState,
                    onOrderFilterChange,
                    onActiveOrderPay,
                    pendingCancelOrderId,
                    onOrderClick,
                    onOrderPay,
                    onExamPartSave,
                    onExamPartsReset,
                    showContributeDialog,
                    showNoticeDialog,
                    onHistoryItemClick,
                    onHistoryLoadMore,
                    onFavoriteStatusChange,
                    onFavoriteTabSelected,
                    onFavoritesRetry,
                    targetPage,
                )
            }
        }

        // purchaseEnabled is false while plans load or a checkout is pending; tapping only opens
        // the checkout sheet.
        if (showPurchaseBar && selectedMembershipPlan != null) {
            val membershipActive = membership?.state == ProfileMembershipState.Active
            val purchaseEnabled = !membershipPlansLoading && !checkoutPending
            MembershipPurchaseBar(
                selectedMembershipPlan,
                membershipActive,
                purchaseEnabled,
                checkoutPending,
                { showCheckoutSheet.value = true },
                Modifier.align(Alignment.BottomCenter),
            )
        }

        // Receives a message only on the account hub, so other pages never show the pill; it sits
        // below the top bar height.
        XfdmOfflineNoticePill(
            if (isAccountHub) offlineMessage else null,
            Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(top = XfdmDimens.topBarHeight + XfdmDimens.pagePadding),
        )
    }

    // Requires a selected plan; confirming re-parses the stored pay method name at tap time rather
    // than reusing payMethod from composition.
    if (showCheckoutSheet.value && selectedMembershipPlan != null) {
        val membershipActive = membership?.state == ProfileMembershipState.Active
        val payMethod = parsePayMethod(selectedPayMethodName.value)
        MembershipCheckoutSheet(
            selectedMembershipPlan,
            membershipActive,
            payMethod,
            checkoutPending,
            checkoutError,
            { method -> selectedPayMethodName.value = method.name },
            { onCheckout(selectedMembershipPlan, parsePayMethod(selectedPayMethodName.value)) },
            {
                // Hides the sheet locally as well as notifying the caller, so dismissal does not
                // wait for a prop change.
                showCheckoutSheet.value = false
                onCheckoutDismiss()
            },
        )
    }

    if (showNoticeDialog.value) {
        // Only the child pages set this flag; the dialog's close callback is the only place that
        // clears it here.
        ProfileNoticeDialog { showNoticeDialog.value = false }
    }

    if (showContributeDialog.value) {
        XfdmExperimentalFeatureDialog(
            "贡献一题",
            {
                // The flag is cleared before the callback, so the dialog closes whatever the
                // callback does.
                showContributeDialog.value = false
                onContributeQuestionClick()
            },
            { showContributeDialog.value = false },
        )
    }

    // Only the confirm action calls onSignOutClick; both dismiss routes just clear the flag.
    if (showSignOutConfirm.value) {
        XfdmDialog(
            true,
            "退出登录",
            "退出",
            {
                showSignOutConfirm.value = false
                onSignOutClick()
            },
            { showSignOutConfirm.value = false },
            message = "确定要退出当前账号吗？",
            dismissText = "取消",
            onDismiss = { showSignOutConfirm.value = false },
            tone = XfdmDialogTone.Danger,
        )
    }

    // The pending id is looked up in the order list first, then against the active order; an id
    // found in neither shows no dialog, although the id stays set.
    val cancelOrderId = pendingCancelOrderId.value
    val orderToCancel = if (cancelOrderId != null) {
        mergedOrdersUiState.orders.firstOrNull { it.id == cancelOrderId }
            ?: mergedOrdersUiState.activeOrder?.takeIf { it.id == cancelOrderId }
    } else {
        null
    }
    if (orderToCancel != null) {
        XfdmDialog(
            true,
            "取消订单",
            "取消订单",
            {
                // The id is cleared before the callback so the dialog closes immediately.
                pendingCancelOrderId.value = null
                onCancelOrder(orderToCancel.id)
            },
            { pendingCancelOrderId.value = null },
            message = "取消后可立即重新选择套餐。若已在支付宝或微信付款，我们会先确认支付结果。",
            dismissText = "再想想",
            onDismiss = { pendingCancelOrderId.value = null },
            tone = XfdmDialogTone.Danger,
        )
    }

    // Shown for as long as the merged state reports an active order; its cancel action only sets
    // pendingCancelOrderId, which brings up the confirmation dialog above.
    val activeOrder = mergedOrdersUiState.activeOrder
    if (activeOrder != null) {
        ActiveOrderDialog(
            activeOrder,
            mergedOrdersUiState.processingOrderId == activeOrder.id,
            onActiveOrderPay,
            { pendingCancelOrderId.value = mergedOrdersUiState.activeOrder?.id },
            onActiveOrderDismiss,
        )
    }

    // Both buttons call onClearActionFeedback, so the dialog stays until the caller clears
    // actionError.
    if (!actionErrorDialogMessage.isNullOrBlank()) {
        XfdmDialog(
            true,
            "操作未完成",
            "知道了",
            onClearActionFeedback,
            onClearActionFeedback,
            message = actionErrorDialogMessage,
            icon = XfdmIcons.Warning,
        )
    }
}

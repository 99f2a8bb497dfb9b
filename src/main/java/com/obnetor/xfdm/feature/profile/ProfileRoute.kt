package com.obnetor.xfdm.feature.profile

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.activity.compose.BackHandler
import java.time.Instant
import java.util.UUID
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import icons.AppIcons
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.profile.toMembershipCatalog
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import theme.SpacingTokens

/**
 * The profile tab: the signed-out body, the account hub of a signed-in user, or the offline
 * fallback when the session cannot be read. Page data, badges and ads come from the view models.
 */
@Composable
internal fun profileRoute(
    onSettingsClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onLoginClick: () -> Unit,
    isLoggedIn: Boolean,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onHistoryClick: (ProfileExamPart, String?) -> Unit,
    onSageAreaClick: () -> Unit,
    onSupportClick: () -> Unit,
    unreadCount: Int,
    pendingCount: Int,
    onNavigationVisibilityChange: (Boolean) -> Unit,
    onAuthBlockChange: (Boolean) -> Unit,
    onAdClick: (String) -> Unit,
    adsEnabled: Boolean,
    onPageInstanceChange: (String, Boolean) -> Unit,
    onPaymentBlockChange: (Boolean) -> Unit,
    searchQuery: String?,
    refreshKey: Long,
    onReportIssue: (ProductFeedbackPrefill) -> Unit,
    onMessagesClick: () -> Unit = {},
    viewModel: ProfileViewModel = hiltViewModel(),
    advertisingViewModel: ProfileAdvertisingViewModel = hiltViewModel(),
    paymentViewModel: PaymentViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val payment by paymentViewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(payment.resultVisible) { onPaymentBlockChange(payment.resultVisible) }
    val advertising by advertisingViewModel.uiStateFlow.collectAsStateWithLifecycle()
    val adMaterial = if (adsEnabled) advertising.banner else null

    // A new refresh key from the shell (a payment link's request) reloads the session and the page
    // data, and opens the result page of the link's trade number (without one, of the stored order).
    LaunchedEffect(refreshKey) {
        if (refreshKey != 0L) {
            viewModel.refreshProfile()
            paymentViewModel.openResult(searchQuery)
        }
    }
    // The shell counts each closing of an exam part (it arrives in the unreadCount slot): the page data reloads, so
    // the verification steps show the exam's result.
    LaunchedEffect(unreadCount) {
        if (unreadCount != 0) viewModel.refreshProfile()
    }
    // One page instance for as long as the page is shown: the ad view model and the shell learn
    // when it becomes visible and when it goes away.
    val pageInstanceId = remember { UUID.randomUUID().toString() }
    DisposableEffect(pageInstanceId) {
        advertisingViewModel.setPageInstanceId(pageInstanceId)
        advertisingViewModel.onPageChanged(pageInstanceId)
        advertisingViewModel.onPageVisible(pageInstanceId)
        onPageInstanceChange(pageInstanceId, true)
        onDispose {
            advertisingViewModel.onPageHidden(pageInstanceId)
            onPageInstanceChange(pageInstanceId, false)
        }
    }
    LaunchedEffect(adsEnabled) {
        if (adsEnabled) advertisingViewModel.maybeLoadBanner()
    }
    // Action feedback: a message (or an error under Toast presentation) is toasted once and cleared;
    // an error under Dialog presentation waits in a dialog.
    val loggedIn = state as? ProfileState.LoggedInState
    val context = LocalContext.current
    val actionToastMessage = when {
        !loggedIn?.actionMessage.isNullOrBlank() -> loggedIn?.actionMessage
        loggedIn?.actionErrorPresentation == ProfileFeedbackPresentation.Toast && !loggedIn.actionError.isNullOrBlank() -> loggedIn.actionError
        else -> null
    }
    LaunchedEffect(actionToastMessage) {
        if (!actionToastMessage.isNullOrBlank()) {
            Toast.makeText(context, actionToastMessage, Toast.LENGTH_SHORT).show()
            viewModel.dismissFeedback()
        }
    }
    loggedIn?.actionError?.takeIf { loggedIn.actionErrorPresentation == ProfileFeedbackPresentation.Dialog && it.isNotBlank() }?.let {
        XfdmDialog(true, "操作未完成", "知道了", viewModel::dismissFeedback, viewModel::dismissFeedback, text = it, iconRes = AppIcons.Warning)
    }
    // The account page and the badges page are local pages of the Account section.
    val localPage = rememberSaveable { mutableStateOf(ProfileLocalPage.Hub) }
    val target = ProfileContentTarget((state as? ProfileState.LoggedInState)?.selectedSection ?: ProfileSection.Account, localPage.value)
    // Only the account hub keeps the navigation bar; every other section is a full page.
    val hub = state !is ProfileState.LoggedInState || target.isHubTarget
    LaunchedEffect(hub) { onNavigationVisibilityChange(hub) }
    // Back from a section returns to the hub: the badges page steps back to the account page first.
    val backFromSection = {
        localPage.value = if (target.localPage == ProfileLocalPage.MyBadges) ProfileLocalPage.AccountDetail else ProfileLocalPage.Hub
        viewModel.selectSection(ProfileSection.Account)
    }
    BackHandler(enabled = !hub, onBack = backFromSection)
    // The section pages; membership and orders are drawn below with the payment flow.
    val sectionState = (state as? ProfileState.LoggedInState)?.takeIf {
        !target.isHubTarget && target.section != ProfileSection.Membership && target.section != ProfileSection.Orders
    }

    if (sectionState != null) ProfileSectionPage(
        target, sectionState, viewModel, localPage, onAnimeClick, onContinueWatchingClick, onHistoryClick, onSageAreaClick, onSupportClick, backFromSection,
    ) else when (val current = state) {
        ProfileState.Loading -> LoadingState("正在加载", Modifier.fillMaxSize())
        ProfileState.GuestState -> Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SpacingTokens.horizontal())
                .padding(bottom = 112.dp),
        ) {
            ProfileLoggedOutBody(onLoginClick, onSettingsClick, onDownloadsClick, adMaterial, onAdClick)
        }
        is ProfileState.ErrorState -> ProfileOfflineFallback(
            message = current.message,
            showRetry = true,
            onRetryClick = viewModel::retrySession,
            onSettingsClick = onSettingsClick,
            onDownloadsClick = onDownloadsClick,
            onNotificationClick = onMessagesClick,
            showSettings = unreadCount > 0,
        )
        is ProfileState.LoggedInState -> if (current.selectedSection == ProfileSection.Membership || current.selectedSection == ProfileSection.Orders) {
            // A section page scrolls as one column; paying goes through the payment flow below.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = SpacingTokens.horizontal())) {
                if (current.selectedSection == ProfileSection.Membership) MembershipSection(
                    profile = current.user,
                    pageData = current.pageData,
                    catalog = current.pageData?.membershipPlans.orEmpty().toMembershipCatalog(Instant.now()),
                    now = Instant.now(),
                    checkoutPending = payment.checkoutPending,
                    checkoutError = payment.checkoutError,
                    onCheckout = { plan, method -> paymentViewModel.startCheckout(plan.id, method) },
                    onBackClick = { viewModel.selectSection(ProfileSection.Account) },
                ) else OrdersSection(
                    orders = current.orders,
                    busyTradeNo = current.orders.cancellingOrderId,
                    busy = current.isActionInProgress,
                    onSelectFilter = viewModel::changeOrderFilter,
                    onContinuePay = paymentViewModel::resumePayment,
                    onCancelOrder = viewModel::cancelOrder,
                    onOpenDetail = viewModel::openOrderDetail,
                    onSyncMembership = { viewModel.syncMembershipManually() },
                    onBackClick = { viewModel.selectSection(ProfileSection.Account) },
                )
            }
            current.orders.detailOrder?.takeIf { current.selectedSection == ProfileSection.Orders }?.let { order ->
                OrderDetailSheet(
                    order = order,
                    busy = current.orders.isDetailLoading || current.orders.cancellingOrderId == order.id,
                    onContinuePay = paymentViewModel::resumePayment,
                    onCancelOrder = { viewModel.cancelOrder(order.id) },
                    onDismiss = viewModel::closeOrderDetail,
                )
            }
        } else ProfileHub(
            user = current.user,
            badge = current.badges?.primaryBadge,
            page = current.pageData,
            isPageLoading = current.isPageDataLoading,
            errorMessage = current.pageDataError ?: current.offlineNotice,
            hasUnread = unreadCount > 0,
            bottomInset = 112.dp,
            adMaterial = adMaterial,
            onSettingsClick = onSettingsClick,
            onRefresh = viewModel::refreshProfile,
            onMessagesClick = onMessagesClick,
            onEditProfile = { localPage.value = ProfileLocalPage.AccountDetail },
            onSectionOpen = viewModel::selectSection,
            onFavoritesOpen = viewModel::openFavorites,
            onFeedbackClick = onFeedbackClick,
            onDownloadsClick = onDownloadsClick,
            onFavoriteClick = { id -> id.toLongOrNull()?.let(onAnimeClick) },
            onContinueWatchingClick = { item -> onContinueWatchingClick(item.toContinueWatchingEntry()) },
            signOutPending = current.isSigningOut,
            onSignOut = viewModel::signOut,
            onAdClick = onAdClick,
        )
    }
    if (state is ProfileState.LoggedInState) {
        PaymentHost(
            onOpenOrders = { viewModel.selectSection(ProfileSection.Orders) },
            onOpenMembership = { viewModel.selectSection(ProfileSection.Membership) },
            onSubmitFeedback = onReportIssue,
            viewModel = paymentViewModel,
        )
    }
}

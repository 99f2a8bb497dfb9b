/*
 * Supplies the composables for the account area's screens, each wiring callbacks and Compose state
 * holders owned by the caller into a feature route. The profile content either shows the login
 * page in place of the tab body, or turns the passed states into one callback or value per action
 * through helper functions and hands them all to profileRoute. The notification content sends
 * issue and submission selections to separate helpers that share one visibility flag, and reports
 * opens to analytics. The WeChat binding and service status contents only pass their callbacks on.
 */
package com.obnetor.appupdate

// The shell's content for the account area: calls profileRoute, NotificationRoute, WechatBindingRoute, ServiceStatusRoute.

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.feature.profile.LoginRoute
import com.obnetor.xfdm.feature.profile.ProfileState
import com.obnetor.xfdm.feature.profile.ProfileViewModel
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.notification.NotificationRoute
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import com.obnetor.xfdm.feature.profile.WechatBindingRoute
import com.obnetor.xfdm.feature.profile.profileRoute
import com.obnetor.xfdm.feature.status.ServiceStatusRoute
import java.util.UUID

/**
 * Every MutableState and MutableIntState parameter is owned by the caller; this function only
 * reads them or hands them to the helpers below. The only state it keeps itself is whether login
 * is showing.
 */
@Composable
fun ProfileScreenContent(
    oldContentKey: MutableState<Boolean>,
    cacheKey: MutableIntState,
    renderHero: MutableState<String?>,
    verticalSafeDrawingPadding: MutableState<ProductFeedbackPrefill?>,
    initialCursor: MutableState<Boolean>,
    productFeedbackVisible: MutableState<Boolean>,
    onOpenNotifications: () -> Unit,
    enabled: Boolean,
    isActive: (ProfileExamPart, String?) -> Unit,
    keyFor: (String) -> Unit,
    passwordInput: MutableIntState,
    passwordVisible: MutableState<String?>,
    loading: MutableState<Boolean>,
    bounceCheckTask: (AdPresentationBlockReason, Boolean) -> Unit,
    onNext: AdClickRouter,
    targetKey: Boolean,
    onError: (String?) -> Unit,
    previousTabIndex: MutableIntState,
    ageGateOpen: MutableIntState,
    ageGatePersisting: MutableState<String?>,
    passwordInputVisible: MutableLongState,
    onSettingsClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onNavigationVisibilityChange: (Boolean) -> Unit
) {
    // 登录 / 注册 opens the login page in place of the tab's body; back closes it, and so does the
    // session turning on after a sign-in.
    val showLogin = rememberSaveable { mutableStateOf(false) }
    // The page counts as signed in only while the ProfileViewModel state is LoggedInState.
    // collectAsStateWithLifecycle follows that state only while the lifecycle is at least STARTED.
    val signedIn = hiltViewModel<ProfileViewModel>().state.collectAsStateWithLifecycle().value is ProfileState.LoggedInState
    // Keyed on signedIn, so this runs again on each change; a sign-out leaves showLogin as it is.
    LaunchedEffect(signedIn) { if (signedIn) showLogin.value = false }
    // The early return keeps the profile body out of composition while login shows.
    // rememberSaveable keeps showLogin across configuration changes.
    if (showLogin.value) {
        // Keyed on Unit, so the bar is hidden once each time the login branch enters composition,
        // not on every recomposition.
        LaunchedEffect(Unit) { onNavigationVisibilityChange(false) }
        // Registered only while the login branch is composed, so back is taken over only then.
        BackHandler { showLogin.value = false }
        // LoginRoute's onLoginShown callback closes the page as well.
        LoginRoute(onLoginShown = { showLogin.value = false })
        return
    }
    // These lambdas are rebuilt on each recomposition and capture the state holders themselves,
    // not their current values.
    val animeProfileContent = { openAnimePanel(oldContentKey) }
    val animeProfileScreen = { advancePageAndReset(cacheKey, renderHero, verticalSafeDrawingPadding, initialCursor, productFeedbackVisible) }
    val clearDownloadTasks = { openSageArea(keyFor) }
    val clearOfflineHydrationState = { advanceAndResetSearch(passwordInput, passwordVisible, loading) }
    // These reads happen during composition, so Compose recomposes this function when any of the
    // read states change.
    val enabledOrError = readIntState(previousTabIndex)
    // Read the same way as previousTabIndex above: previousTabIndex's value reaches profileRoute
    // as unreadCount, and this one as pendingCount.
    val currentIndex = readIntState(ageGateOpen)
    // Auth block changes and payment block changes both reach the same bounceCheckTask, each
    // through its own helper, with the blocked flag passed on.
    val fetchRemoteData = { blocked: Boolean -> notifyAuthBlockChanged(bounceCheckTask, blocked) }
    // Bound method reference: clicks go to this particular onNext instance.
    val renderHomeContent = ProfileAdClickHandler(onNext)
    // The page instance id and its visibility are forwarded to onError through
    // forwardPageInstance.
    val loadImageCache = { pageInstanceId: String, visible: Boolean -> forwardPageInstance(onError, pageInstanceId, visible) }
    val onPaymentBlockChange = { blocked: Boolean -> notifyPaymentBlock(bounceCheckTask, blocked) }
    // ageGatePersisting is read here and passed on as searchQuery, and passwordInputVisible's
    // counter as refreshKey, so a change to either recomposes this function and passes the new
    // value.
    val isConfiguredTimeRangeEnabled = readSearchQuery(ageGatePersisting)
    val resolveLevelSync = readLongCounter(passwordInputVisible)
    // The prefill is written into the prefill state and the same counter and flags used by the
    // feedback click are updated.
    val onReportIssue = { prefill: ProductFeedbackPrefill -> openFeedbackWithPrefill(verticalSafeDrawingPadding, cacheKey, renderHero, initialCursor, productFeedbackVisible, prefill) }
    // Downloads go through openAnimePanel, feedback through advancePageAndReset and support
    // through advanceAndResetSearch. The login click only sets showLogin, and isLoggedIn comes
    // from enabled, not from signedIn.
    profileRoute(
        onSettingsClick = onSettingsClick,
        onDownloadsClick = animeProfileContent,
        onFeedbackClick = animeProfileScreen,
        onLoginClick = { showLogin.value = true },
        isLoggedIn = enabled,
        onAnimeClick = onAnimeClick,
        onContinueWatchingClick = onContinueWatchingClick,
        onHistoryClick = isActive,
        onSageAreaClick = clearDownloadTasks,
        onSupportClick = clearOfflineHydrationState,
        unreadCount = enabledOrError,
        pendingCount = currentIndex,
        onNavigationVisibilityChange = onNavigationVisibilityChange,
        onAuthBlockChange = fetchRemoteData,
        onAdClick = renderHomeContent,
        adsEnabled = targetKey,
        onPageInstanceChange = loadImageCache,
        onPaymentBlockChange = onPaymentBlockChange,
        searchQuery = isConfiguredTimeRangeEnabled,
        refreshKey = resolveLevelSync,
        onReportIssue = onReportIssue,
        onMessagesClick = onOpenNotifications,
    )

}

/**
 * Issue selections and submission selections each get their own counter and text state but share
 * visibleFlag; each opened notification is reported through the analytics tracker.
 */
@Composable
fun NotificationContent(
    visibleFlag: MutableState<Boolean>,
    issueCounter: MutableIntState,
    issueText: MutableState<String?>,
    bugFlag: MutableState<Boolean>,
    flagValue: MutableState<Boolean>,
    submissionCounter: MutableIntState,
    submissionText: MutableState<String?>,
    loadingFlag: MutableState<Boolean>,
    onRefresh: () -> Unit,
    analytics: AnalyticsTracker,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    selectedUuid: UUID?,
) {
    // onOpen is wired to onBack and onNotificationId to onAnimeClick, so an id the route gives out
    // is opened as an anime. selectedUuid sets the notification selected when the route starts.
    NotificationRoute(
        initialSelectedNotificationId = selectedUuid,
        onOpen = onBack,
        onNotificationId = onAnimeClick,
        onSearchChange = { issueId ->
            onIssueSelected(
                visibleFlag = visibleFlag,
                issueCounter = issueCounter,
                issueText = issueText,
                bugFlag = bugFlag,
                flagValue = flagValue,
                issueId = issueId,
            )
        },
        onFilterChange = { subjectId ->
            onSubmissionSelected(
                visibleFlag = visibleFlag,
                submissionCounter = submissionCounter,
                selectedText = submissionText,
                loadingFlag = loadingFlag,
                submissionId = subjectId,
            )
        },
        onRetry = onRefresh,
        onNotificationOpened = { open -> trackNotificationOpen(analytics, open) },
    )
}

/**
 * Passes both callbacks straight to WechatBindingRoute.
 */
@Composable
internal fun wechatBindingContent(onBack: () -> Unit, onReturnToProfile: () -> Unit) {
    WechatBindingRoute(onBack = onBack, onReturnToProfile = onReturnToProfile)
}

/**
 * The status route gets only back and one external-URL opener, which it uses as its
 * onIgnoreMessage.
 */
@Composable
internal fun serviceStatusContent(onBack: () -> Unit) {
    // The context is read during composition so the URL opener is bound to the context of the
    // current composition.
    val context = LocalContext.current
    ServiceStatusRoute(
        onBack = onBack,
        onIgnoreMessage = context::openExternalUrl
    )
}

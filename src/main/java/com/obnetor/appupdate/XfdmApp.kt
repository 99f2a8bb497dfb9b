/*
 * Builds the app's root Compose shell and the small state helpers it wires together. XfdmApp
 * supplies defaults for every input and forwards them by position into XfdmAppContent inside
 * AdaptiveContentHost. XfdmAppContent keeps each screen's flags, ids and counters in remember or
 * rememberSaveable holders, builds callbacks that write those holders through the helper functions
 * further down, and runs request effects keyed on incoming keys. It then derives visibility flags
 * and an analytics snapshot from the holders and uses AnimatedContent to switch between the main
 * shell and settings. SettingsPageContent picks one settings page from an XfdmSettingsContent
 * value, and each subpage's back action clears only its own flag.
 */
package com.obnetor.appupdate

import adaptive.AdaptiveContentHost
import adaptive.AdaptiveInfo
import adaptive.rememberAdaptiveInfo
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import anime.detail.AnimePlaybackTarget
import app.home.HomeAnnouncement
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker
import com.obnetor.xfdm.core.analytics.NotificationOpenSource
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.navigation.XfdmNavigationType
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.core.ui.navigation.navigationType as xfdmNavigationTypeFor
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.home.HomeSection
import com.obnetor.xfdm.feature.notification.NotificationUiState
import com.obnetor.xfdm.feature.play.PlayProductFeedbackRequest
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import com.obnetor.xfdm.feature.play.watchtogether.WatchInvitePreviewState
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import com.obnetor.xfdm.feature.profile.ProfileOperationSettingsScreen
import com.obnetor.xfdm.feature.profile.ProfileSettingsScreen
import com.obnetor.xfdm.feature.profile.productFeedbackSaver
import dravovex.OperationalAdMaterial
import java.util.UUID
import theme.XfdmEasing

/**
 * Each call makes a new holder that starts at false; a caller has to wrap it in remember or
 * rememberSaveable to keep the same holder across recompositions.
 */
private fun createBooleanState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Only the material's clickUrl reaches the router; no other field of the material is read here.
 */
internal fun forwardMaterialToAd(router: AdClickRouter, material: OperationalAdMaterial) {
    router.openAdClick(material.clickUrl)
}

/**
 * Kotlin integer division truncates toward zero, so 20 gives 2 and -20 gives -2; any remainder is
 * dropped.
 */
private fun splitIntoNinths(value: Int): Int = value / 9

/**
 * Reading value inside a composable subscribes that composable to later writes, so it recomposes
 * when the prefill changes.
 */
fun readFeedbackPrefill(state: MutableState<ProductFeedbackPrefill?>): ProductFeedbackPrefill? = state.value

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * The query parameter is non-null, so this can set a query but never clear it; setSearchQuery
 * below accepts null for that.
 */
private fun updateSearchQuery(state: MutableState<String?>, query: String) {
    state.value = query
}

fun setSelectedUuid(state: MutableState<UUID?>, uuid: UUID?) {
    state.value = uuid
}

/**
 * The id is forwarded only when tracked is true; otherwise the callback gets null. For example,
 * tracked false with id "p1" passes null, and tracked true passes "p1".
 */
internal fun forwardPageInstanceIdOrNull(
    onPageInstanceId: (String?) -> Unit,
    pageInstanceId: String?,
    tracked: Boolean,
) {
    onPageInstanceId(if (tracked) pageInstanceId else null)
}

/**
 * Hands the caller's content two callbacks that move between an overlay, a queued dialog and a
 * confirm dialog. Both callbacks are remembered, so content gets the same lambda instances until
 * one of the holders passed in is replaced.
 */
@Composable
internal fun AnimatedVisibilityScope.OverlayActionsContent(
    content: @Composable (onDismiss: () -> Unit, onConfirm: () -> Unit) -> Unit,
    overlayState: MutableState<Boolean>,
    queuedDialogState: MutableState<Boolean>,
    queuedDialogShownState: MutableState<Boolean>,
    confirmDialogState: MutableState<Boolean>,
) {
    // Keyed on the three holders that dismissOverlay writes, so a new lambda is built only when
    // one of those holder instances changes.
    val onDismiss = remember(overlayState, queuedDialogState, queuedDialogShownState) {
        { dismissOverlay(overlayState, queuedDialogState, queuedDialogShownState) }
    }
    // Keyed on the holders openConfirmDialog writes; unlike onDismiss, this path ignores whether a
    // dialog was queued and always ends on the confirm dialog.
    val onConfirm = remember(queuedDialogState, overlayState, confirmDialogState) {
        { openConfirmDialog(queuedDialogState, overlayState, confirmDialogState) }
    }
    // Passed in the order the content slot declares: dismiss first, then confirm.
    content(onDismiss, onConfirm)
}

fun setFeedbackPrefill(state: MutableState<ProductFeedbackPrefill?>, prefill: ProductFeedbackPrefill?) {
    state.value = prefill
}

fun setPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Forwards to setLongCounter, which writes longValue on the primitive holder.
 */
private fun updateLongCounter(state: MutableLongState, value: Long) {
    setLongCounter(state, value)
}

private fun createNullableState(): MutableState<Any?> = mutableStateOf(null)

/**
 * Prepares a playback bug report and opens the feedback UI. The prefill is written first, then the
 * request counter moves up by one, the pending id is cleared, and both flags are set.
 */
internal fun openPlaybackFeedback(
    prefillState: MutableState<ProductFeedbackPrefill?>,
    requestCountState: MutableIntState,
    pendingFeedbackIdState: MutableState<String?>,
    flagState: MutableState<Boolean>,
    feedbackVisibleState: MutableState<Boolean>,
    request: PlayProductFeedbackRequest,
) {
    // The title is left empty. The details draft and episode refs come from the request, and the
    // area and type are fixed to Playback and Bug.
    setFeedbackPrefill(
        prefillState,
        ProductFeedbackPrefill("", request.detailsDraft, ProductIssueArea.Playback, ProductIssueType.Bug, request.episodeRefs),
    )
    // The counter changes on every call, even when the prefill equals the previous one, so each
    // request gets its own value: 3 becomes 4.
    setIntState(requestCountState, readIntState(requestCountState) + 1)
    // Any pending feedback id from an earlier request is dropped, so the new request starts
    // without one.
    setStringState(pendingFeedbackIdState, null)
    // Both flags are written after the prefill, so anything that reacts to the panel becoming
    // visible already finds the new request's data in the prefill holder.
    setBooleanFlag(flagState, true)
    setBooleanState(feedbackVisibleState, true)
}

// Closes the overlay and, if a dialog was queued behind it, shows that dialog instead.
private fun dismissOverlay(
    overlayState: MutableState<Boolean>,
    queuedDialogState: MutableState<Boolean>,
    queuedDialogShownState: MutableState<Boolean>,
) {
    // The overlay is closed on every call, whether or not a dialog was queued.
    setBooleanState(overlayState, false)
    // With nothing queued, both dialog flags stay as they were and only the overlay closes.
    if (readBooleanState(queuedDialogState)) {
        // The queue flag is cleared before the dialog is shown, so a second dismiss does not show
        // the same dialog again.
        setBooleanState(queuedDialogState, false)
        setBooleanState(queuedDialogShownState, true)
    }
}

private fun createFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun createOptionalState(): MutableState<Any?> = mutableStateOf(null)

private fun updateFloatState(state: MutableFloatState, value: Float) {
    setFloatState(state, value)
}

fun readSearchQuery(state: MutableState<String?>): String? = state.value

/**
 * Clears the queue flag too, so a queued dialog is dropped rather than shown once the overlay is
 * gone; the confirm dialog is the only one left open.
 */
private fun openConfirmDialog(
    queuedDialogState: MutableState<Boolean>,
    overlayState: MutableState<Boolean>,
    confirmDialogState: MutableState<Boolean>,
) {
    setBooleanState(queuedDialogState, false)
    setBooleanState(overlayState, false)
    setBooleanState(confirmDialogState, true)
}

private fun isSearchOverlayOpen(state: MutableState<Boolean>): Boolean = state.value

private fun readLongValue(state: MutableState<Long?>): Long? = state.value

private fun readSearchFieldActive(state: MutableState<Boolean>): Boolean = isSearchFieldActive(state)

/**
 * Unlike updateSearchQuery, this takes a nullable query, so passing null clears the stored text.
 */
private fun setSearchQuery(state: MutableState<String?>, query: String?) {
    state.value = query
}

/**
 * Builds an event with AnalyticsEvents.searchCompleted from the position and completion flag and
 * hands it to tracker.setListener. Nothing is filtered here, so every call produces one event.
 */
internal fun trackPlaybackEvent(
    tracker: AnalyticsTracker,
    positionMs: Long,
    completed: Boolean,
) {
    tracker.setListener(AnalyticsEvents.searchCompleted(positionMs, completed))
}

/**
 * Truncating division: 15 gives 2, 6 gives 0.
 */
private fun splitIntoSevenths(value: Int): Int = value / 7

fun setBooleanFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

fun setOptionalLong(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/**
 * Forwards to setBooleanState with the given visibility.
 */
private fun updateDialogFlag(state: MutableState<Boolean>, visible: Boolean) {
    setBooleanState(state, visible)
}

private fun createLongCounter(): MutableLongState = mutableLongStateOf(0L)

// In exam mode opens the comprehensive exam, otherwise switches to the profile tab.
internal fun openExamEntry(
    isExamMode: Boolean,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    onTabSelected: (XfdmTab) -> Unit,
    profileTabRequestState: MutableIntState,
) {
    // The exam branch always opens the Comprehensive part with a null title and leaves the tab and
    // the counter alone.
    if (isExamMode) {
        onOpenExam(ProfileExamPart.Comprehensive, null)
    } else {
        // The counter moves up before the tab switch, even if Profile is already the current tab,
        // so each request gives a new value, for example 0 then 1.
        setIntState(profileTabRequestState, readIntState(profileTabRequestState) + 1)
        onTabSelected(XfdmTab.Profile)
    }
}

/**
 * Same arithmetic as splitIntoNinths: 18 gives 2, 8 gives 0.
 */
private fun splitIntoNinthsIndex(value: Int): Int = value / 9

private fun createLoadingFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun createSelectedItemState(): MutableState<Any?> = mutableStateOf(null)

private fun setHomeVisible(state: MutableState<Boolean>, visible: Boolean) {
    setBooleanState(state, visible)
}

fun readLongCounter(state: MutableLongState): Long = state.longValue

/**
 * Same rule as forwardPageInstanceIdOrNull, but the incoming id is non-null, so the callback gets
 * null only when tracked is false.
 */
internal fun forwardPageInstanceIdForSearch(
    onPageInstanceId: (String?) -> Unit,
    pageInstanceId: String,
    tracked: Boolean,
) {
    onPageInstanceId(if (tracked) pageInstanceId else null)
}

/**
 * This only turns the flag on; closing the panel goes through other writers.
 */
private fun showSearchPanel(state: MutableState<Boolean>) {
    setBooleanState(state, true)
}

private fun isReportDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun readSelectedLongValue(state: MutableState<Long?>): Long? = state.value

/**
 * Forwards to setSelectedTab, which writes the holder directly.
 */
private fun updateSelectedTab(state: MutableState<XfdmTab>, tab: XfdmTab) {
    setSelectedTab(state, tab)
}

/**
 * Writes longValue on the primitive holder, so the number is stored without boxing.
 */
private fun setLongCounter(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Passes onAction to content unchanged, with no remember or wrapping, so content sees the same
 * lambda instance the caller supplied.
 */
@Composable
internal fun AnimatedVisibilityScope.AnimatedActionContent(
    content: @Composable (onAction: () -> Unit) -> Unit,
    onAction: () -> Unit,
) {
    content(onAction)
}

private fun isHomeVisible(state: MutableState<Boolean>): Boolean = state.value

fun setSelectedLongValue(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setOverlayVisible(state: MutableState<Boolean>, visible: Boolean) {
    setBooleanState(state, visible)
}

private fun readFloatValue(state: MutableFloatState): Float = state.floatValue

/**
 * Passes the same target instance to onPlaybackClick; nothing is rebuilt or changed before the
 * call.
 */
internal fun openHomePlaybackTarget(
    onPlaybackClick: (HomePlaybackTarget) -> Unit,
    target: HomePlaybackTarget,
) {
    // Copies the home target field by field. The argument order of animeId, title, positionMs and
    // episodeIndex must match the HomePlaybackTarget constructor.
    onPlaybackClick(target)
}

/**
 * Truncating division by seven: 14 gives 2, 13 gives 1.
 */
private fun splitIntoSeventhsIndex(value: Int): Int = value / 7

fun setLoadingFlag(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun createVisibilityFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun setBannerVisible(state: MutableState<Boolean>, visible: Boolean) {
    setBooleanState(state, visible)
}

/**
 * Writes floatValue on the primitive holder, which the callbacks below use for the settings
 * back-gesture offset.
 */
private fun setFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Same null rule as the other page-instance forwarders: the id reaches the callback only when
 * tracked is true.
 */
internal fun forwardPageInstanceIdForHome(
    onPageInstanceId: (String?) -> Unit,
    pageInstanceId: String,
    tracked: Boolean,
) {
    onPageInstanceId(if (tracked) pageInstanceId else null)
}

/**
 * Truncating division: 27 gives 3, 26 gives 2.
 */
private fun splitIntoNinthsOffset(value: Int): Int = value / 9

private fun createIntCounter(): MutableIntState = mutableIntStateOf(0)

private fun createActiveItemState(): MutableState<Any?> = mutableStateOf(null)

private fun setDrawerVisible(state: MutableState<Boolean>, visible: Boolean) {
    setBooleanState(state, visible)
}

private fun isSearchFieldActive(state: MutableState<Boolean>): Boolean = state.value

// Shows [content] only; the slot's own callbacks and flag are not used here.
@Suppress("UNUSED_PARAMETER")
@Composable
private fun SlotContent(
    content: @Composable () -> Unit,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    expanded: Boolean,
) {
    content()
}

// Root composable of the app. It supplies default handlers and values for its
// parameters and hands the resulting state to the adaptive content host.
@Composable
internal fun XfdmApp(
    analyticsTracker: AnalyticsTracker = NoOpAnalyticsTracker,
    enabled: Boolean = true,
    themeMode: XfdmThemeMode = XfdmThemeMode.System,
    onThemeModeChange: (XfdmThemeMode) -> Unit = {},
    navigationBarStyle: XfdmNavigationBarStyle = XfdmNavigationBarStyle.Default,
    onNavigationBarStyleChange: (XfdmNavigationBarStyle) -> Unit = {},
    optInFeatureEnabled: Boolean = false,
    onOptInFeatureEnabledChange: (Boolean) -> Unit = {},
    experimentalFeatureEnabled: Boolean = false,
    onExperimentalFeatureEnabledChange: (Boolean) -> Unit = {},
    defaultFeatureEnabled: Boolean = true,
    onDefaultFeatureEnabledChange: (Boolean) -> Unit = {},
    onSettingsAction: () -> Unit = {},
    initialTab: XfdmTab = XfdmTab.Home,
    navigationTarget: String? = null,
    navigationTargetConsumed: Boolean = false,
    navigationTargetId: Long? = null,
    navigationRequestTime: Long = 0L,
    navigationRequestId: UUID? = null,
    navigationRequestPending: Boolean = false,
    lastRefreshTime: Long = 0L,
    lastRefreshMessage: String? = null,
    lastSyncTime: Long = 0L,
    lastSyncMessage: String? = null,
    lastUpdateCheckTime: Long = 0L,
    updateStatusText: String = "\u68c0\u67e5\u662f\u5426\u6709\u65b0\u7248\u672c",
    onCheckForUpdate: () -> Unit = {},
    appUpdateState: AppUpdateUiState = AppUpdateUiState(),
    versionName: String = "",
    versionCode: Int = 0,
    buildType: String = "release",
    updateChannel: XfdmAppUpdateChannel = XfdmAppUpdateChannel.Stable,
    appMetadata: AppAboutDeviceInfo = AppAboutDeviceInfo(),
    onUpdateAction: () -> Unit = {},
    onUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit = {},
    onOpenLink: (String) -> Unit = {},
    onLoadAnnouncements: () -> Unit = {},
    onAnnouncementsLoaded: (List<HomeAnnouncement>) -> Unit = {},
    homeAnnouncement: HomeAnnouncement? = null,
    onHomeAnnouncementShown: (HomeAnnouncement) -> Unit = {},
    onHomeAnnouncementDismiss: () -> Unit = {},
    onAdPresentationBlocked: (AdPresentationBlockReason, Boolean) -> Unit = { _, _ -> },
    onAdLog: (String?) -> Unit = {},
    pictureInPictureUiState: PlaybackPictureInPictureUiState = PlaybackPictureInPictureUiState(),
    onPictureInPictureSessionChange: (PlaybackPictureInPictureSession?) -> Unit = {},
    pictureInPictureActive: Boolean = false,
    playerContent: (@Composable (() -> Unit, (Long) -> Unit, (HomeSection) -> Unit) -> Unit)? = null,
    bannerAdContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)? = null,
    nativeAdContent: (@Composable (() -> Unit, (Long) -> Unit, UUID?) -> Unit)? = null,
    rewardedAdContent: (@Composable (() -> Unit, (Long) -> Unit, (HomePlaybackTarget) -> Unit, (Boolean) -> Unit) -> Unit)? = null,
    interstitialAdContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)? = null,
    splashAdContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)? = null,
    videoAdContent: (@Composable (String, () -> Unit, (Long) -> Unit, () -> Unit) -> Unit)? = null,
    webContent: (@Composable (() -> Unit, (Long) -> Unit, () -> Unit) -> Unit)? = null,
    splashContent: (() -> Unit)? = null,
    loginContent: (@Composable (Long, () -> Unit, (Long) -> Unit) -> Unit)? = null,
    paymentContent: (@Composable (Long, () -> Unit, (Long) -> Unit) -> Unit)? = null,
    downloadContent: (@Composable (Long, Long, String?, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String?) -> Unit) -> Unit)? = null,
    shareContent: (@Composable (() -> Unit, (Long) -> Unit, (Long, Long) -> Unit) -> Unit)? = null,
    settingsHeaderContent: @Composable (() -> Unit, () -> Unit) -> Unit = ComposableSingletonsXfdmAppKt.downloadsManagementScreen,
    serviceStatusContent: @Composable (() -> Unit) -> Unit = ComposableSingletonsXfdmAppKt.serviceStatusScreen,
    aboutContent: @Composable (() -> Unit, () -> Unit) -> Unit = ComposableSingletonsXfdmAppKt.wechatBindingScreen,
    adaptiveInfo: AdaptiveInfo = rememberAdaptiveInfo(),
) {
    // Arguments go to XfdmAppContent by position, so its own parameter names apply there. For
    // example, navigationRequestTime arrives as messageRequestKey, lastRefreshTime as
    // downloadRequestKey, lastSyncTime as linkRequestKey, loginContent as detailContent, onAdLog
    // as onRootScreenChanged and enabled as analyticsEnabled. Adding, removing or reordering a
    // parameter on either side shifts every later argument.
    AdaptiveContentHost.adaptiveContent(adaptiveInfo) {
        XfdmAppContent(
            initialTab,
            onAdPresentationBlocked,
            navigationRequestTime,
            navigationTargetId,
            lastRefreshTime,
            navigationRequestId,
            lastSyncTime,
            lastRefreshMessage,
            loginContent,
            paymentContent,
            homeAnnouncement,
            downloadContent,
            bannerAdContent,
            playerContent,
            splashContent,
            rewardedAdContent,
            interstitialAdContent,
            splashAdContent,
            nativeAdContent,
            videoAdContent,
            webContent,
            adaptiveInfo,
            onAdLog,
            analyticsTracker,
            enabled,
            onLoadAnnouncements,
            pictureInPictureUiState,
            onPictureInPictureSessionChange,
            navigationTargetConsumed,
            pictureInPictureActive,
            onHomeAnnouncementShown,
            onAnnouncementsLoaded,
            appUpdateState,
            versionName,
            versionCode,
            buildType,
            onUpdateAction,
            updateChannel,
            onUpdateChannelChange,
            appMetadata,
            onOpenLink,
            aboutContent,
            navigationBarStyle,
            onNavigationBarStyleChange,
            optInFeatureEnabled,
            onOptInFeatureEnabledChange,
            experimentalFeatureEnabled,
            onExperimentalFeatureEnabledChange,
            themeMode,
            onThemeModeChange,
            updateStatusText,
            onCheckForUpdate,
            defaultFeatureEnabled,
            onDefaultFeatureEnabledChange,
            onSettingsAction,
            navigationTarget,
            onHomeAnnouncementDismiss,
            lastUpdateCheckTime,
            lastSyncMessage,
            settingsHeaderContent,
            serviceStatusContent,
            shareContent,
        )
    }
}

/*
 * Root content of the app shell: the saveable state holders, the routing callbacks,
 * the request effects and the animated switch between the main shell and settings.
 */
@Composable
internal fun XfdmAppContent(
    initialTab: XfdmTab,
    onExamPartChanged: (AdPresentationBlockReason, Boolean) -> Unit,
    messageRequestKey: Long,
    requestedMessageId: Long?,
    downloadRequestKey: Long,
    requestedDownloadId: UUID?,
    linkRequestKey: Long,
    requestedLink: String?,
    detailContent: (@Composable (Long, () -> Unit, (Long) -> Unit) -> Unit)?,
    seriesDetailContent: (@Composable (Long, () -> Unit, (Long) -> Unit) -> Unit)?,
    announcement: HomeAnnouncement?,
    playbackContent: (@Composable (Long, Long, String?, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String?) -> Unit) -> Unit)?,
    messagesContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)?,
    homeContent: (@Composable (() -> Unit, (Long) -> Unit, (HomeSection) -> Unit) -> Unit)?,
    bottomBarOverride: (() -> Unit)?,
    profileContent: (@Composable (() -> Unit, (Long) -> Unit, (HomePlaybackTarget) -> Unit, (Boolean) -> Unit) -> Unit)?,
    aboutContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)?,
    licensesContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)?,
    downloadContent: (@Composable (() -> Unit, (Long) -> Unit, UUID?) -> Unit)?,
    webContent: (@Composable (String, () -> Unit, (Long) -> Unit, () -> Unit) -> Unit)?,
    feedbackContent: (@Composable (() -> Unit, (Long) -> Unit, () -> Unit) -> Unit)?,
    layoutInfo: AdaptiveInfo,
    onRootScreenChanged: (String?) -> Unit,
    tracker: AnalyticsTracker,
    analyticsEnabled: Boolean,
    onEnterPictureInPicture: () -> Unit,
    pictureInPictureState: PlaybackPictureInPictureUiState,
    onPictureInPictureStateChanged: (PlaybackPictureInPictureSession?) -> Unit,
    isLoggedIn: Boolean,
    useWideLayout: Boolean,
    onOpenAnnouncement: (HomeAnnouncement) -> Unit,
    onOpenExternalLink: (List<HomeAnnouncement>) -> Unit,
    appUpdateState: AppUpdateUiState,
    versionName: String,
    versionCode: Int,
    buildFlavor: String,
    onCheckForUpdates: () -> Unit,
    appUpdateChannel: XfdmAppUpdateChannel,
    onAppUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit,
    aboutDeviceInfo: AppAboutDeviceInfo,
    onOpenReleasePage: (String) -> Unit,
    updateBanner: @Composable (() -> Unit, () -> Unit) -> Unit,
    navigationBarStyle: XfdmNavigationBarStyle,
    onNavigationBarStyleChange: (XfdmNavigationBarStyle) -> Unit,
    dynamicColorEnabled: Boolean,
    onDynamicColorChange: (Boolean) -> Unit,
    crashReportingEnabled: Boolean,
    onCrashReportingChange: (Boolean) -> Unit,
    themeMode: XfdmThemeMode,
    onThemeModeChange: (XfdmThemeMode) -> Unit,
    cacheSize: String,
    onClearCache: () -> Unit,
    notificationsEnabled: Boolean,
    onNotificationsChange: (Boolean) -> Unit,
    onExportLogs: () -> Unit,
    accountName: String?,
    onSignIn: () -> Unit,
    lastSyncTime: Long,
    lastSyncLabel: String?,
    feedbackDialog: @Composable (() -> Unit, () -> Unit) -> Unit,
    serviceStatusPage: @Composable (() -> Unit) -> Unit,
    messageDetailOverlay: (@Composable (() -> Unit, (Long) -> Unit, (Long, Long) -> Unit) -> Unit)?,
) {
    // rememberSaveable without keys reads initialTab only on the first composition and after
    // recreation restores the saved tab, so a later change to initialTab does not move the current
    // tab.
    val currentTab = rememberSaveable { createTabState(initialTab) }
    // Drives the AnimatedContent target and whether the predictive back handler is installed, so
    // settings are shown and closed only through this flag.
    val showSettings = rememberSaveable { createFalseState() }
    val showAboutPanel = rememberSaveable { newShowAboutPanelState() }
    val showAppUpdatePanel = rememberSaveable { createFalseState() }
    val showOpenSourceLicenses = rememberSaveable { createFalseState() }
    val showMessagesPanel = rememberSaveable { createFalseState() }
    val showNotifications = rememberSaveable { createFalseState() }
    val showProfileExamSheet = rememberSaveable { createFalseState() }
    val showComposeFeedbackPanel = rememberSaveable { createFalseState() }
    // Integer holder starting at 0; PlayScreen receives it as feedbackAttempt and the profile and
    // notification screens receive the same instance, so all three share its value.
    val profilePageIndex = rememberSaveable { createBadgeCountState() }
    val profileUserName = rememberSaveable { createNullableStringState() }
    // HomePlaybackTarget needs its own saver to be written into saved state; the other holders
    // here use the default saveable types.
    val pendingPlaybackTarget = rememberSaveable(stateSaver = productFeedbackSaver) {
        // The holder's type is ProductFeedbackPrefill?, and productFeedbackSaver turns that value
        // into saved state and back. It starts as null, and PlayScreen receives it as
        // feedbackDialogVisible.
        mutableStateOf<ProductFeedbackPrefill?>(null)
    }
    // A Boolean holder from createFalseState; PlayScreen receives it as feedbackError and the
    // profile and notification screens get the same instance.
    val profileEmail = rememberSaveable { createFalseState() }
    val showProfileHistory = rememberSaveable { createFalseState() }
    val profileHistoryTabIndex = rememberSaveable { createBadgeCountState() }
    val profileHistoryFilter = rememberSaveable { createNullableStringState() }
    val playbackSourceKey = rememberSaveable { createFalseState() }
    val settingsHighlightKey = rememberSaveable { createFalseState() }
    val showServiceStatus = rememberSaveable { createFalseState() }
    val serviceStatusFromSettings = rememberSaveable { createFalseState() }
    // Held with remember, not rememberSaveable, so a pending download picker request is not
    // restored after the activity is recreated.
    val pendingSnackbarMessage = remember { mutableStateOf<DownloadPickerTarget?>(null) }
    // Back stack of opened detail ids. listSaver writes the list out through saveSnapshotList and
    // rebuilds it with toMutableSnapshotList, so the stack survives recreation as a snapshot list
    // that composables can observe.
    val detailHistory = rememberSaveable(
        saver = listSaver<SnapshotStateList<Long>, Long>(
            save = { history -> saveSnapshotList(this, history) },
            restore = { saved -> toMutableSnapshotList(saved) },
        ),
    ) { createStateList<Long>() }
    // The top of the stack is the detail on screen: with [12, 40] the detail is 40, after a pop it
    // is 12, and with an empty stack it is null, which every visibility check below treats as no
    // detail.
    val detailId = detailHistory.lastOrNull()
    val seriesDetailId = rememberSaveable { createNullableLongState() }
    val playbackLink = rememberSaveable { createNullableStringState() }
    val isPlaybackFullscreen = rememberSaveable { createFalseState() }
    // Set to Finished by openHomeSection for RecentlyOld and read by the default Discover content,
    // which receives this same holder.
    val selectedHomeSection = rememberSaveable { mutableStateOf<DiscoverStatus?>(null) }
    val openedFromPlayback = rememberSaveable { createFalseState() }
    val openedFromSeries = rememberSaveable { createFalseState() }
    val profileExamId = rememberSaveable { createNullableLongState() }
    val profileExamEntry = rememberSaveable { createNullableLongState() }
    val profileExamTarget = rememberSaveable { createNullableStringState() }
    val profileExamQuery = rememberSaveable { createNullableLongState() }
    val profileExamOrigin = rememberSaveable { createFalseState() }
    val profileExamReturnState = rememberSaveable { createFalseState() }
    val activeExamPart = rememberSaveable { createExamPartState() }
    val activeExamPartTitle = rememberSaveable { createNullableStringState() }
    // Reading the value here makes the effect below restart whenever the active exam part changes.
    val examPart = activeExamPart.value
    // On a change, the old effect's onDispose first reports the Exam block as false, then the new
    // effect reports whether a part is set. Going from null to a part sends false and then true;
    // leaving composition sends false.
    DisposableEffect(examPart) {
        reportExamAdBlock(onExamPartChanged, activeExamPart)
    }
    // Counter handed to resetAndIncrementCounter when an exam part closes and to
    // ProfileScreenContent, which gets the same instance.
    val examPartCloseCount = rememberSaveable { createBadgeCountState() }
    val messagesScrollIndex = rememberSaveable { createBadgeCountState() }
    // Starts true; when the Profile tab is current, navigationBarVisible also requires this flag.
    val profileTopLevelVisible = rememberSaveable { mutableStateOf(true) }
    // Plain remember, so a pending download id is dropped when the activity is recreated; the
    // notification request effect and the root content receive this holder.
    val pendingDownloadId = remember { mutableStateOf<UUID?>(null) }
    // The link target and its timestamp are saved across recreation; both go to the payment
    // request effect and to ProfileScreenContent.
    val pendingLinkTarget = rememberSaveable { createNullableStringState() }
    val pendingLinkTimestamp = rememberSaveable { mutableLongStateOf(0L) }
    // Raw offset of the settings predictive back gesture; animated below.
    val settingsBackOffset = remember { mutableFloatStateOf(0.0f) }
    // Eases the displayed progress toward the raw offset over 150 ms, so when closeSettings sets
    // the offset back to 0 the page moves back instead of jumping.
    val settingsBackProgress = animateFloatAsState(
        targetValue = settingsBackOffset.floatValue,
        animationSpec = tween(durationMillis = 150, easing = XfdmEasing.standard()),
        label = "settings-predictive-back-progress",
    )
    val context = LocalContext.current
    // Keyed on context, so a new router is built only when the local context changes, not on every
    // recomposition.
    val adClickRouter = remember(context) { AdClickRouter(context) }
    // Used only for the tab-change haptic in onTabTapped.
    val haptic = LocalHapticFeedback.current

    // The callbacks below are plain lambdas rebuilt on each recomposition. Each one captures the
    // holders above and passes them to a helper, so screens always write the same shared state.
    val onCloseMessages = { hideSearchPanel(showMessagesPanel) }
    val onOpenNotifications = { setShown(showNotifications) }
    val onCloseNotifications = { resetPanelState(showNotifications) }
    // Pop and clear both receive the two origin flags, so the detail stack and the record of where
    // it was opened from change together.
    val onPopDetail = { removeLastEntry(detailHistory, openedFromPlayback, openedFromSeries) }
    val onClearDetails = { clearHistory(detailHistory, openedFromPlayback, openedFromSeries) }
    val onPushDetail = { id: Long -> addIdToList(detailHistory, id) }
    val onCloseSeriesDetail = { clearSelection(seriesDetailId, openedFromSeries) }
    val onOpenSeriesDetail = { id: Long ->
        selectId(showMessagesPanel, showNotifications, seriesDetailId, id)
    }
    // Pushes through onPushDetail and passes openedFromSeries, so a detail opened from the series
    // page is tied to that origin.
    val onOpenDetailFromSeries = { id: Long -> onItemSelected(onPushDetail, openedFromSeries, id) }
    // Closing playback clears the link, the fullscreen flag and the playback origin flag in one
    // call.
    val onClosePlayback = { clearTagSelection(playbackLink, isPlaybackFullscreen, openedFromPlayback) }
    val onOpenPlayback = { link: String ->
        selectTag(
            showMessagesPanel,
            showNotifications,
            playbackSourceKey,
            isPlaybackFullscreen,
            openedFromPlayback,
            playbackLink,
            link,
        )
    }
    val onResetPlayback = {
        showAllTags(showMessagesPanel, showNotifications, playbackLink, isPlaybackFullscreen, openedFromPlayback)
    }
    // Mirrors onOpenDetailFromSeries for the playback page, with openedFromPlayback as the origin
    // flag.
    val onOpenDetailFromPlayback = { id: Long -> openFromTagResults(onPushDetail, openedFromPlayback, id) }
    // Playback is closed first, then the detail stack is cleared, with the messages panel holder
    // passed along.
    val onClosePlaybackAndDetails = { runThenReset(onClosePlayback, onClearDetails, showMessagesPanel) }
    // Every profile exam holder and the exam sheet flag are reset in one call, so no stale id or
    // query is left when the exam view is entered again.
    val onResetProfileExam = {
        resetAllStates(
            profileExamReturnState,
            profileExamId,
            profileExamEntry,
            profileExamTarget,
            profileExamQuery,
            profileExamOrigin,
            showProfileExamSheet,
        )
    }
    // The reset runs before the sheet flag is cleared, so the reset still sees the sheet open.
    val onCloseProfileExam = { runThenHideSheet(onResetProfileExam, showProfileExamSheet) }
    val onOpenExamPart = { part: ProfileExamPart, title: String? ->
        resetExamPartState(showMessagesPanel, showNotifications, activeExamPartTitle, activeExamPart, part, title)
    }
    // The profile exam is closed first, then the requested part opens, so both exam views are
    // never set at once.
    val onOpenExamPartFromProfileExam = { part: ProfileExamPart, title: String? ->
        invokeThenSelectPart(onCloseProfileExam, onOpenExamPart, part, title)
    }
    val onCloseExamPart = { resetAndIncrementCounter(activeExamPart, examPartCloseCount) }
    val onOpenProfileExam = { id: Long, entry: AnimePlaybackTarget ->
        updateStateFromTarget(
            showMessagesPanel,
            showNotifications,
            profileExamId,
            profileExamEntry,
            profileExamTarget,
            profileExamQuery,
            profileExamOrigin,
            id,
            entry,
        )
    }
    val onOpenPlaybackTarget = { target: HomePlaybackTarget ->
        openProfilePlayback(
            showMessagesPanel,
            showNotifications,
            profileExamId,
            profileExamEntry,
            profileExamTarget,
            profileExamQuery,
            profileExamOrigin,
            target,
        )
    }
    // Besides closing settings and all three subpages, this zeroes settingsBackOffset, so the next
    // time settings open the animated progress starts from 0.
    val onCloseSettings = {
        closeSettings(showSettings, showAboutPanel, showAppUpdatePanel, showOpenSourceLicenses, settingsBackOffset)
    }
    // Opening from the app clears serviceStatusFromSettings; opening from settings sets it, so
    // closing the status page later returns to settings and About only in the second case.
    val onOpenServiceStatus = { openServiceStatus(showMessagesPanel, showNotifications, serviceStatusFromSettings, showServiceStatus) }
    val onCloseServiceStatus = { closeServiceStatus(showServiceStatus, serviceStatusFromSettings, showSettings, showAboutPanel) }
    val onOpenServiceStatusFromSettings = { openServiceStatusFromSettings(onCloseSettings, serviceStatusFromSettings, showServiceStatus) }

    // Restarts only when the key or the id changes. The same pair arriving twice runs once, so a
    // caller repeating a request must change the key: key 5 with id 12 twice runs once, key 6 with
    // id 12 runs again.
    LaunchedEffect(messageRequestKey, requestedMessageId) {
        handleAnimeDeepLink(
            requestedMessageId,
            onCloseSettings,
            onClosePlayback,
            onCloseSeriesDetail,
            onCloseProfileExam,
            onClearDetails,
            onPushDetail,
            showMessagesPanel,
            showNotifications,
            showServiceStatus,
            serviceStatusFromSettings,
            settingsBackOffset,
        )
    }
    // Keyed only on the download key; requestedDownloadId is read as it was when the effect
    // launched, so a new id arriving with the same key does not start a new run.
    LaunchedEffect(downloadRequestKey) {
        handleNotificationDeepLink(
            downloadRequestKey,
            onCloseSettings,
            onClosePlayback,
            onCloseSeriesDetail,
            onCloseProfileExam,
            onClearDetails,
            requestedDownloadId,
            showMessagesPanel,
            showServiceStatus,
            serviceStatusFromSettings,
            settingsBackOffset,
            pendingDownloadId,
            showNotifications,
        )
    }
    // Same keying as the download effect: only a new linkRequestKey starts a run, and
    // requestedLink is the value from that composition.
    LaunchedEffect(linkRequestKey) {
        handlePaymentDeepLink(
            linkRequestKey,
            onCloseSettings,
            onClosePlayback,
            onCloseSeriesDetail,
            onCloseProfileExam,
            onClearDetails,
            requestedLink,
            showMessagesPanel,
            showNotifications,
            showServiceStatus,
            serviceStatusFromSettings,
            activeExamPart,
            settingsBackOffset,
            pendingLinkTarget,
            pendingLinkTimestamp,
            currentTab,
        )
    }

    // onTabTapped does nothing when the tapped tab is already current, so tapping the selected tab
    // again does not close panels or give haptic feedback.
    val onSelectTab = { tab: XfdmTab ->
        onTabTapped(
            haptic,
            onCloseSettings,
            onClearDetails,
            onCloseProfileExam,
            currentTab,
            showMessagesPanel,
            showNotifications,
            showServiceStatus,
            serviceStatusFromSettings,
            seriesDetailId,
            playbackLink,
            isPlaybackFullscreen,
            activeExamPart,
            settingsBackOffset,
            tab,
        )
    }
    // Routes home shortcuts: a shortcut can switch tabs through onSelectTab, reset playback, or
    // set the Discover status before switching.
    val onSelectHomeSection = { section: HomeSection ->
        openHomeSection(onSelectTab, onResetPlayback, selectedHomeSection, section)
    }

    // Each screen falls back to its default content when the caller supplies none.
    val detail: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit = detailContent ?: { id, onBack, onOpen ->
        AnimeDetailScreen(
            animeId = id,
            onBack = onBack,
            onAnimeClick = onOpen,
            onPlay = onOpenProfileExam,
            onOpenPage = onOpenPlayback,
            analytics = tracker,
            context = context,
            onRetry = onOpenServiceStatus,
            downloadTarget = pendingSnackbarMessage,
        )
    }
    // The default series page gets fewer inputs than the detail page: no analytics, context or
    // download target is passed.
    val seriesDetail: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit =
        seriesDetailContent ?: { id, onBack, onOpen ->
            SeriesDetailScreen(
                animeId = id,
                onBack = onBack,
                onAnimeClick = onOpen,
                onPlay = onOpenProfileExam,
                onRetry = onOpenServiceStatus,
            )
        }
    // True only on the Home tab with every other layer closed and no announcement. Any open layer
    // turns it off: with detailId 40 it is false even though the Home tab is selected.
    val homeContentVisible = currentTab.value == XfdmTab.Home && !showSettings.value && !showMessagesPanel.value &&
        !showNotifications.value && !showServiceStatus.value && detailId == null && seriesDetailId.value == null &&
        playbackLink.value == null && !isPlaybackFullscreen.value && profileExamId.value == null &&
        activeExamPart.value == null && announcement == null
    // Follows showMessagesPanel instead of the current tab, so the messages panel can cover any
    // tab while every other layer is closed.
    val messagesContentVisible = showMessagesPanel.value && !showSettings.value && !showNotifications.value &&
        !showServiceStatus.value && detailId == null && seriesDetailId.value == null &&
        playbackLink.value == null && !isPlaybackFullscreen.value && profileExamId.value == null &&
        activeExamPart.value == null && announcement == null
    // Same rule as homeContentVisible, applied to the Profile tab.
    val profileContentVisible = currentTab.value == XfdmTab.Profile && !showSettings.value &&
        !showMessagesPanel.value && !showNotifications.value && !showServiceStatus.value && detailId == null &&
        seriesDetailId.value == null && playbackLink.value == null && !isPlaybackFullscreen.value &&
        profileExamId.value == null && activeExamPart.value == null && announcement == null
    // True while a profile exam id is set and no exam part is open; PlayScreen receives it as
    // operationalAdEnabled.
    val examPlaybackVisible = profileExamId.value != null && activeExamPart.value == null
    // PlayScreen arguments are bound by position from the lambda, so the second Long goes to
    // episodeId, the String? to title, the Long? to resumeMs and the Boolean to isFinished,
    // whatever the lambda parameters are called.
    val playback: @Composable (Long, Long, String?, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String?) -> Unit) -> Unit =
        playbackContent ?: { id, position, title, episodeId, autoPlay, onBack, onOpen, onOpenPart ->
            PlayScreen(
                animeId = id,
                episodeId = position,
                title = title,
                resumeMs = episodeId,
                isFinished = autoPlay,
                onBack = onBack,
                onOpenDetail = onOpen,
                onOpenExam = onOpenPart,
                analytics = tracker,
                adClickRouter = adClickRouter,
                operationalAdEnabled = examPlaybackVisible,
                onPageInstance = onRootScreenChanged,
                onRetry = onOpenServiceStatus,
                feedbackDialogVisible = pendingPlaybackTarget,
                feedbackAttempt = profilePageIndex,
                feedbackRequest = profileUserName,
                feedbackError = profileEmail,
                feedbackSubmitting = showComposeFeedbackPanel,
                onEnterPictureInPicture = onEnterPictureInPicture,
                pictureInPictureState = pictureInPictureState,
                onPictureInPictureSessionChange = onPictureInPictureStateChanged,
                downloadTarget = pendingSnackbarMessage,
            )
        }
    // The default messages content gets messagesContentVisible, so it knows when it is actually on
    // screen.
    val messages: @Composable (() -> Unit, (Long) -> Unit) -> Unit = messagesContent ?: { onBack, onOpen ->
        ResolvedSearchContent(
            isLoggedIn,
            adClickRouter,
            tracker,
            onOpenExamPart,
            messagesScrollIndex,
            onSelectTab,
            messagesContentVisible,
            onRootScreenChanged,
            onBack,
            onOpen,
        )
    }
    // The default home content gets homeContentVisible along with the callbacks for series,
    // notifications, playback targets and service status.
    val home: @Composable (() -> Unit, (Long) -> Unit, (HomeSection) -> Unit) -> Unit =
        homeContent ?: { onBack, onOpen, onSection ->
            ResolvedHomeContent(
                adClickRouter,
                context,
                onOpenSeriesDetail,
                onOpenNotifications,
                useWideLayout,
                onOpenAnnouncement,
                onOpenExternalLink,
                onOpenPlaybackTarget,
                onOpenServiceStatus,
                homeContentVisible,
                onRootScreenChanged,
                onBack,
                onOpen,
                onSection,
            )
        }
    // Both branches use ScheduleScreenContent; the only difference is the first argument,
    // bottomBarOverride when one is supplied and onOpenServiceStatus otherwise.
    val navigationBar: @Composable ((Long) -> Unit, () -> Unit, Boolean) -> Unit = if (bottomBarOverride != null) {
        { onTab, onBack, visible -> ScheduleScreenContent(bottomBarOverride, onTab, onBack, visible) }
    } else {
        { onTab, onBack, visible -> ScheduleScreenContent(onOpenServiceStatus, onTab, onBack, visible) }
    }
    // The default profile receives the same feedback holders that PlayScreen gets, so a feedback
    // draft started on either screen is visible from the other.
    val profile: @Composable (() -> Unit, (Long) -> Unit, (HomePlaybackTarget) -> Unit, (Boolean) -> Unit) -> Unit =
        profileContent ?: { onBack, onOpen, onOpenSecond, onOpenThird ->
            ProfileScreenContent(
                showProfileExamSheet,
                profilePageIndex,
                profileUserName,
                pendingPlaybackTarget,
                profileEmail,
                showComposeFeedbackPanel,
                onOpenNotifications,
                useWideLayout,
                onOpenExamPart,
                onOpenPlayback,
                profileHistoryTabIndex,
                profileHistoryFilter,
                showProfileHistory,
                onExamPartChanged,
                adClickRouter,
                profileContentVisible,
                onRootScreenChanged,
                examPartCloseCount,
                messagesScrollIndex,
                pendingLinkTarget,
                pendingLinkTimestamp,
                onBack,
                onOpen,
                onOpenSecond,
                onOpenThird,
            )
        }
    val about: @Composable (() -> Unit, (Long) -> Unit) -> Unit = aboutContent ?: { onBack, onOpen ->
        RankingContent(onOpenNotifications, useWideLayout, onOpenServiceStatus, onBack, onOpen)
    }
    // The default Discover content receives selectedHomeSection, which is how the RecentlyOld
    // shortcut arrives already filtered to Finished.
    val licenses: @Composable (() -> Unit, (Long) -> Unit) -> Unit = licensesContent ?: { onBack, onOpen ->
        DiscoverContent(onOpenNotifications, useWideLayout, onOpenServiceStatus, selectedHomeSection, onBack, onOpen)
    }
    // The default notifications content shares the feedback and history holders with the profile
    // screen, so changes made in either place show in both.
    val download: @Composable (() -> Unit, (Long) -> Unit, UUID?) -> Unit = downloadContent ?: { onBack, onOpen, id ->
        NotificationContent(
            showNotifications,
            profilePageIndex,
            profileUserName,
            profileEmail,
            showComposeFeedbackPanel,
            profileHistoryTabIndex,
            profileHistoryFilter,
            showProfileHistory,
            onOpenServiceStatus,
            tracker,
            onBack,
            onOpen,
            id,
        )
    }
    val web: @Composable (String, () -> Unit, (Long) -> Unit, () -> Unit) -> Unit =
        webContent ?: { url, onBack, onOpen, onClose ->
            tagCategoryContent(onOpenServiceStatus, url, onBack, onOpen, onClose)
        }
    val feedback: @Composable (() -> Unit, (Long) -> Unit, () -> Unit) -> Unit =
        feedbackContent ?: { onBack, onOpen, onClose ->
            exploreCategoryContent(onOpenServiceStatus, onBack, onOpen, onClose)
        }

    // The navigation type comes only from the layout type, so a change in window size can switch
    // it during composition.
    val navigationType = xfdmNavigationTypeFor(layoutInfo.layoutType)
    // Upper bound of the content width for each layout class.
    val contentMaxWidth = when (layoutInfo.layoutType) {
        // No cap on compact screens. Dp.Unspecified has a float value of NaN, so the root content
        // receives NaN here where the other layouts pass 760 or 1040.
        XfdmLayoutType.Compact -> Dp.Unspecified
        XfdmLayoutType.Medium -> 760.dp
        XfdmLayoutType.Expanded -> 1040.dp
    }
    // The detail moves into a side pane only when a navigation rail is in use, the layout supports
    // two panes, and no series, playback, fullscreen or notification layer is open; on any other
    // layout the same detail id is shown full screen.
    val sideDetailVisible = detailId != null && seriesDetailId.value == null && playbackLink.value == null &&
        !isPlaybackFullscreen.value && !showNotifications.value &&
        navigationType == XfdmNavigationType.NavigationRail && layoutInfo.supportsTwoPane
    // The bar hides whenever any overlay, detail, playback, exam or announcement is present. On
    // the Profile tab profileTopLevelVisible must also be true; settings are not part of this
    // check.
    val navigationBarVisible = !showMessagesPanel.value && !showNotifications.value && !showServiceStatus.value &&
        !showComposeFeedbackPanel.value && !showProfileHistory.value && detailId == null &&
        seriesDetailId.value == null && playbackLink.value == null && !isPlaybackFullscreen.value &&
        profileExamId.value == null && activeExamPart.value == null && announcement == null &&
        (currentTab.value != XfdmTab.Profile || profileTopLevelVisible.value)

    // Keyed on the callback instance, so passing a new lambda disposes the old effect and starts a
    // new one.
    DisposableEffect(onRootScreenChanged) {
        onDisposeEffect(onRootScreenChanged, this)
    }
    // The snapshot is built again on every recomposition from the current flags. Ids are reduced
    // to present or absent, and the two origin flags are merged with OR, so opening from playback
    // or from series counts the same.
    XfdmAnalyticsScreenLifecycle(
        XfdmAnalyticsSnapshot(
            currentTab.value,
            showSettings.value,
            showAboutPanel.value,
            showAppUpdatePanel.value,
            showOpenSourceLicenses.value,
            showComposeFeedbackPanel.value,
            showMessagesPanel.value,
            showNotifications.value,
            detailId != null,
            seriesDetailId.value != null,
            playbackLink.value != null,
            isPlaybackFullscreen.value,
            openedFromPlayback.value || openedFromSeries.value,
            profileExamId.value != null,
            activeExamPart.value != null,
        ).toAnalyticsScreen(),
        tracker,
        analyticsEnabled,
    )
    // The handler exists only while settings are shown, so system back goes elsewhere when they
    // are closed. The gesture's event flow is handed to collectBackGesture together with the
    // offset and the subpage flags.
    if (showSettings.value) {
        PredictiveBackHandler(true) { backEvents ->
            collectBackGesture(
                backEvents,
                onCloseSettings,
                settingsBackOffset,
                showAppUpdatePanel,
                showAboutPanel,
                showOpenSourceLicenses,
            )
        }
    }
    // The content lambda gets the target value of its own animation state, so during the exit
    // animation the outgoing content still renders with its old value rather than the new
    // showSettings.
    AnimatedContent(
        targetState = showSettings.value,
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        transitionSpec = { tabContentTransform(this) },
        label = "xfdm-shell-content",
    ) { settingsVisible ->
        XfdmAppRootContent(
            settingsVisible,
            settingsBackProgress,
            contentMaxWidth.value,
            showAppUpdatePanel,
            showAboutPanel,
            showOpenSourceLicenses,
            appUpdateState,
            versionName,
            versionCode,
            buildFlavor,
            onCheckForUpdates,
            appUpdateChannel,
            onAppUpdateChannelChange,
            aboutDeviceInfo,
            onOpenReleasePage,
            onOpenServiceStatusFromSettings,
            updateBanner,
            onCloseSettings,
            navigationBarStyle,
            onNavigationBarStyleChange,
            dynamicColorEnabled,
            onDynamicColorChange,
            crashReportingEnabled,
            onCrashReportingChange,
            themeMode,
            onThemeModeChange,
            cacheSize,
            onClearCache,
            settingsHighlightKey,
            playbackSourceKey,
            notificationsEnabled,
            onNotificationsChange,
            onExportLogs,
            navigationType,
            sideDetailVisible,
            layoutInfo,
            detailId,
            detailHistory,
            home,
            messages,
            profile,
            about,
            licenses,
            navigationBar,
            detail,
            showMessagesPanel,
            onSelectHomeSection,
            onCloseMessages,
            onOpenNotifications,
            useWideLayout,
            showSettings,
            onPushDetail,
            onOpenPlaybackTarget,
            profileTopLevelVisible,
            onPopDetail,
            onSelectTab,
            accountName,
            announcement,
            onSignIn,
            context,
            playback,
            onResetProfileExam,
            onCloseProfileExam,
            onOpenExamPartFromProfileExam,
            lastSyncTime,
            lastSyncLabel,
            isLoggedIn,
            messagesScrollIndex,
            showNotifications,
            showServiceStatus,
            serviceStatusFromSettings,
            onClosePlayback,
            onCloseSeriesDetail,
            profileExamId,
            profileExamEntry,
            profileExamTarget,
            profileExamQuery,
            profileExamOrigin,
            onCloseExamPart,
            navigationBarVisible,
            download,
            onCloseNotifications,
            seriesDetail,
            onOpenDetailFromSeries,
            web,
            onOpenDetailFromPlayback,
            onClosePlaybackAndDetails,
            feedback,
            currentTab,
            pendingDownloadId,
            seriesDetailId,
            openedFromPlayback,
            openedFromSeries,
            playbackLink,
            isPlaybackFullscreen,
            profileExamReturnState,
            settingsBackOffset,
            activeExamPart,
            activeExamPartTitle,
            feedbackDialog,
            showProfileExamSheet,
            serviceStatusPage,
            onCloseServiceStatus,
            messageDetailOverlay,
            showComposeFeedbackPanel,
            profileEmail,
            profileUserName,
            pendingPlaybackTarget,
            profileHistoryTabIndex,
            profileHistoryFilter,
            showProfileHistory,
            profilePageIndex,
            pendingSnackbarMessage,
        )
    }
}

/**
 * The action runs before the flag is cleared, so anything it reads still sees the sheet as open.
 */
fun runThenHideSheet(action: () -> Unit, sheetVisible: MutableState<Boolean>) {
    action()
    sheetVisible.value = false
}

/**
 * A deep-link open is recorded as DeepLink and any other open as List, one event for each call.
 */
fun trackNotificationOpen(tracker: AnalyticsTracker, fromDeepLink: Boolean) {
    tracker.setListener(
        AnalyticsEvents.notificationOpen(
            if (fromDeepLink) NotificationOpenSource.DeepLink else NotificationOpenSource.List,
        ),
    )
}

/**
 * Only ever writes true; closing is done by other writers.
 */
fun setShown(state: MutableState<Boolean>) {
    state.value = true
}

fun newShowAboutPanelState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Reading value here subscribes the calling composable to later preview state changes.
 */
fun watchInvitePreview(state: State<WatchInvitePreviewState>): WatchInvitePreviewState {
    return state.value
}

/**
 * Each call returns a new empty list; XfdmAppContent keeps one through rememberSaveable with a
 * list saver.
 */
fun <T> createStateList(): SnapshotStateList<T> {
    return mutableStateListOf()
}

/**
 * Has the shape of an announcement callback and ignores its argument, for callers that need a
 * handler that does nothing.
 */
fun ignoreEvent(event: HomeAnnouncement) {
}

fun createExamPartState(): MutableState<ProfileExamPart?> {
    return mutableStateOf(null)
}

/**
 * Opens the profile playback view from a home target. Both panels are closed first, then the
 * target's animeId, episodeId, sourceCode and positionMs go into the four holders in that order,
 * and the player flag is set last so the view appears with its data already in place.
 */
fun openProfilePlayback(
    profileMenuVisible: MutableState<Boolean>,
    profileOverlayVisible: MutableState<Boolean>,
    animeIdState: MutableState<Long?>,
    episodeIdState: MutableState<Long?>,
    titleState: MutableState<String?>,
    positionMsState: MutableState<Long?>,
    profilePlayerVisible: MutableState<Boolean>,
    target: HomePlaybackTarget,
) {
    setBooleanState(profileMenuVisible, false)
    setProfileOverlayVisible(profileOverlayVisible, false)
    setLongState(animeIdState, target.animeId)
    setLongState(episodeIdState, target.episodeId)
    setStringState(titleState, target.sourceCode)
    setLongState(positionMsState, target.positionMs)
    setBooleanState(profilePlayerVisible, true)
}

// Shifts the settings page right and fades it slightly while it is swiped away.
fun GraphicsLayerScope.applySettingsPageLayer(progressState: State<Float>) {
    // For progress p the page moves 48 dp times p to the right and its alpha drops by 0.12 times
    // p: at 0.5 that is 24 dp and alpha 0.94, and at 1 it is 48 dp and alpha 0.88.
    translationX = 48.dp.toPx() * readFloatState(progressState)
    alpha = 1.0f - readFloatState(progressState) * 0.12f
}

fun createProfileOverlayState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun createFocusedAnimeIdState(): MutableState<Long?> {
    return mutableStateOf(null)
}

/**
 * A handler that takes nothing and does nothing.
 */
fun noOp() {
}

/**
 * Read by reportExamAdBlock to decide whether the exam block is active.
 */
fun examPart(state: MutableState<ProfileExamPart?>): ProfileExamPart? {
    return state.value
}

/**
 * All three subpage flags and the swipe offset are reset along with settings, so reopening
 * settings shows the root page with no leftover offset. XfdmAppContent passes showAppUpdatePanel
 * as the third holder.
 */
fun closeSettings(
    settingsVisible: MutableState<Boolean>,
    aboutVisible: MutableState<Boolean>,
    wechatBindingVisible: MutableState<Boolean>,
    operationVisible: MutableState<Boolean>,
    swipeProgress: MutableFloatState,
) {
    setBooleanState(settingsVisible, false)
    setBooleanState(aboutVisible, false)
    setWechatBindingVisible(wechatBindingVisible, false)
    setBooleanState(operationVisible, false)
    setFloatState(swipeProgress, 0.0f)
}

// Any page other than the root one is entered with a forward transition.
internal fun AnimatedContentTransitionScope<XfdmSettingsContent>.settingsContentTransform(): ContentTransform {
    return slideTransition(targetState != XfdmSettingsContent.Root)
}

fun isProfileOverlayVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun focusedAnimeId(state: MutableState<Long?>): Long? {
    return state.value
}

/**
 * Has the same shape as the ad-block callback and ignores both arguments.
 */
fun ignoreAdBlockChange(reason: AdPresentationBlockReason, blocked: Boolean) {
}

fun setExamPart(state: MutableState<ProfileExamPart?>, part: ProfileExamPart?) {
    state.value = part
}

fun openServiceStatus(
    profileMenuVisible: MutableState<Boolean>,
    profileOverlayVisible: MutableState<Boolean>,
    openedFromSettings: MutableState<Boolean>,
    serviceStatusVisible: MutableState<Boolean>,
) {
    // Both panels close before the status page opens, so they are not left open under it.
    setBooleanState(profileMenuVisible, false)
    setProfileOverlayVisible(profileOverlayVisible, false)
    // Opening the status page from here clears the reopen flag, so closing the page does not
    // jump into About.
    setBooleanState(openedFromSettings, false)
    setBooleanState(serviceStatusVisible, true)
}

/**
 * Shows one settings page chosen by settingsContent. Each subpage gets a remembered back action
 * that clears only its own flag, which leaves settings open on the root page. The root page's
 * openers all use openOperationPage with the holders in a different order, because that helper
 * makes its last argument the only page flag left on.
 */
@Composable
internal fun AnimatedContentScope.SettingsPageContent(
    appUpdateState: AppUpdateUiState,
    currentVersionName: String,
    currentVersionCode: Int,
    currentBuildDate: String,
    aboutVisible: MutableState<Boolean>,
    onCheckForUpdate: () -> Unit,
    appUpdateChannel: XfdmAppUpdateChannel,
    onAppUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit,
    aboutDeviceInfo: AppAboutDeviceInfo,
    onCopyAuditReport: (String) -> Unit,
    onOpenAboutFeedback: () -> Unit,
    wechatBindingContent: @Composable (onBack: () -> Unit, onStartWechatBinding: () -> Unit) -> Unit,
    wechatBindingVisible: MutableState<Boolean>,
    onStartWechatBinding: () -> Unit,
    navigationBarStyle: XfdmNavigationBarStyle,
    onNavigationBarStyleChange: (XfdmNavigationBarStyle) -> Unit,
    operationVisible: MutableState<Boolean>,
    bottomBarVisible: Boolean,
    onBottomBarVisibleChange: (Boolean) -> Unit,
    topBarVisible: Boolean,
    onTopBarVisibleChange: (Boolean) -> Unit,
    themeMode: XfdmThemeMode,
    onThemeModeChange: (XfdmThemeMode) -> Unit,
    accountName: String,
    onOpenAccount: () -> Unit,
    wechatBindingStarted: MutableState<Boolean>,
    wechatQrVisible: MutableState<Boolean>,
    debugMenuEnabled: Boolean,
    onDebugMenuEnabledChange: (Boolean) -> Unit,
    onOpenDebugMenu: () -> Unit,
    settingsContent: XfdmSettingsContent,
) {
    when (settingsContent) {
        XfdmSettingsContent.About -> {
            // Remembered on the holder, so the back action is rebuilt only when a different holder
            // instance is passed.
            val onBack = remember(aboutVisible) { { closeAbout(aboutVisible) } }
            AppAboutPage(
                appUpdateState,
                currentVersionName,
                currentVersionCode,
                currentBuildDate,
                onBack,
                onCheckForUpdate,
                appUpdateChannel,
                onAppUpdateChannelChange,
                aboutDeviceInfo,
                onCopyAuditReport,
                onOpenAboutFeedback,
            )
        }
        XfdmSettingsContent.WechatBinding -> {
            // Same pattern for the binding page; the caller's content gets the back action and the
            // start callback unchanged.
            val onBack = remember(wechatBindingVisible) { { closeWechatBinding(wechatBindingVisible) } }
            wechatBindingContent(onBack, onStartWechatBinding)
        }
        XfdmSettingsContent.Operation -> {
            val onBack = remember(operationVisible) { { closeOperation(operationVisible) } }
            ProfileOperationSettingsScreen(
                navigationBarStyle,
                onNavigationBarStyleChange,
                onBack,
                bottomBarVisible,
                onBottomBarVisibleChange,
                topBarVisible,
                onTopBarVisibleChange,
            )
        }
        XfdmSettingsContent.Root -> {
            // Only the Optional and Required modes count as an update being available; Checking is
            // reported separately below, and every other mode shows neither.
            val updateAvailable = listOf(AppUpdateUiMode.Optional, AppUpdateUiMode.Required)
                .contains(appUpdateState.mode)
            val updateSummary = updateCheckSummary(appUpdateState)
            val checkingForUpdate = appUpdateState.mode == AppUpdateUiMode.Checking
            // With operationVisible last, this turns off About and the binding page and turns on
            // the Operation page.
            val onOpenOperation = remember(aboutVisible, wechatBindingVisible, operationVisible) {
                { openOperationPage(aboutVisible, wechatBindingVisible, operationVisible) }
            }
            // startWechatBinding marks binding as started before calling the callback and shows
            // the QR flag after it.
            val onStartBinding = remember(wechatBindingStarted, onStartWechatBinding, wechatQrVisible) {
                { startWechatBinding(onStartWechatBinding, wechatBindingStarted, wechatQrVisible) }
            }
            // The holders are reordered so wechatBindingVisible comes last, which makes the
            // binding page the one turned on.
            val onOpenWechatBinding = remember(aboutVisible, operationVisible, wechatBindingVisible) {
                { openOperationPage(aboutVisible, operationVisible, wechatBindingVisible) }
            }
            // aboutVisible comes last here, so this opener shows About and clears the other two
            // pages.
            val onOpenAbout = remember(operationVisible, wechatBindingVisible, aboutVisible) {
                { openOperationPage(operationVisible, wechatBindingVisible, aboutVisible) }
            }
            // ProfileSettingsScreen receives both the raw onStartWechatBinding callback and the
            // wrapped onStartBinding, which also sets the started and QR flags.
            ProfileSettingsScreen(
                themeMode,
                onThemeModeChange,
                onStartWechatBinding,
                onOpenOperation,
                accountName,
                currentVersionName,
                updateAvailable,
                checkingForUpdate,
                updateSummary,
                onOpenAccount,
                onStartBinding,
                onOpenWechatBinding,
                onOpenAbout,
                debugMenuEnabled,
                onDebugMenuEnabledChange,
                onOpenDebugMenu,
            )
        }
    }
}

fun setSelectedTab(state: MutableState<XfdmTab>, tab: XfdmTab) {
    state.value = tab
}

fun setFocusedAnimeId(state: MutableState<Long?>, id: Long?) {
    state.value = id
}

fun createInputTextState(): MutableState<String?> {
    return mutableStateOf(null)
}

/**
 * Pairs with openServiceStatusFromSettings. When the status page was opened from settings, closing
 * it reopens settings on the About page, and the flag is cleared so a later close does not reopen
 * them. Otherwise only the status page closes.
 */
fun closeServiceStatus(
    serviceStatusVisible: MutableState<Boolean>,
    openedFromSettings: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    aboutVisible: MutableState<Boolean>,
) {
    setBooleanState(serviceStatusVisible, false)
    if (readBooleanState(openedFromSettings)) {
        setBooleanState(openedFromSettings, false)
        setBooleanState(settingsVisible, true)
        setBooleanState(aboutVisible, true)
    }
}

/**
 * Only the About flag is cleared, so settings stay open on the root page.
 */
fun closeAbout(aboutVisible: MutableState<Boolean>) {
    setBooleanState(aboutVisible, false)
}

fun setProfileOverlayVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun createFocusedEpisodeKeyState(): MutableState<String?> {
    return mutableStateOf(null)
}

/**
 * Has the shape of the picture-in-picture session callback and ignores its argument.
 */
internal fun ignorePlayerEvent(event: PlaybackPictureInPictureSession) {
}

fun inputText(state: MutableState<String?>): String? {
    return state.value
}

fun openServiceStatusFromSettings(
    beforeOpen: () -> Unit,
    openedFromSettings: MutableState<Boolean>,
    serviceStatusVisible: MutableState<Boolean>,
) {
    // `beforeOpen` runs first. The flag is then set so that `closeServiceStatus` brings Settings
    // and About back once the status page closes.
    beforeOpen()
    setBooleanState(openedFromSettings, true)
    setBooleanState(serviceStatusVisible, true)
}

/**
 * Only the binding page flag is cleared; settings remain on the root page.
 */
fun closeWechatBinding(wechatBindingVisible: MutableState<Boolean>) {
    setWechatBindingVisible(wechatBindingVisible, false)
}

fun createExitConfirmState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun isWatchTogetherOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun notificationUiState(state: State<NotificationUiState>): NotificationUiState {
    return state.value
}

fun setInputText(state: MutableState<String?>, text: String?) {
    state.value = text
}

fun isTabBarHidden(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Only the Operation flag is cleared, leaving settings on the root page.
 */
fun closeOperation(operationVisible: MutableState<Boolean>) {
    setBooleanState(operationVisible, false)
}

fun isExitConfirmVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun focusedEpisodeKey(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Reports the Exam block reason once when the effect starts, true if a part is set, and returns an
 * onDispose that always reports false. Every start is therefore followed by a false when the key
 * changes or the effect leaves composition.
 */
fun DisposableEffectScope.reportExamAdBlock(
    onAdBlockChange: (AdPresentationBlockReason, Boolean) -> Unit,
    examPartState: MutableState<ProfileExamPart?>,
): DisposableEffectResult {
    onAdBlockChange(AdPresentationBlockReason.Exam, examPart(examPartState) != null)
    return onDispose {
        onAdBlockChange(AdPresentationBlockReason.Exam, false)
    }
}

/**
 * Switches tabs and resets every open layer. XfdmAppContent passes onCloseSettings as
 * onTabChanged, onClearDetails as onResetPlayback and onCloseProfileExam as onResetExam, so a tab
 * change closes settings, clears the detail stack and closes the profile exam before the remaining
 * holders are reset.
 */
fun onTabTapped(
    hapticFeedback: HapticFeedback,
    onTabChanged: () -> Unit,
    onResetPlayback: () -> Unit,
    onResetExam: () -> Unit,
    selectedTabState: MutableState<XfdmTab>,
    profileMenuVisible: MutableState<Boolean>,
    profileOverlayVisible: MutableState<Boolean>,
    serviceStatusVisible: MutableState<Boolean>,
    openedFromSettings: MutableState<Boolean>,
    focusedAnimeIdState: MutableState<Long?>,
    focusedEpisodeKeyState: MutableState<String?>,
    playerExpanded: MutableState<Boolean>,
    examPartState: MutableState<ProfileExamPart?>,
    settingsSwipeProgress: MutableFloatState,
    tapped: XfdmTab,
) {
    // A tap on the tab that is already selected falls through with no change, so no holder is
    // reset and no haptic is played.
    if (tapped != readTabState(selectedTabState)) {
        // The haptic fires only on an actual tab change, before any state is written.
        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        setSelectedTab(selectedTabState, tapped)
        onTabChanged()
        setBooleanState(profileMenuVisible, false)
        setProfileOverlayVisible(profileOverlayVisible, false)
        setBooleanState(serviceStatusVisible, false)
        setBooleanState(openedFromSettings, false)
        onResetPlayback()
        setFocusedAnimeId(focusedAnimeIdState, null)
        setFocusedEpisodeKey(focusedEpisodeKeyState, null)
        setBooleanState(playerExpanded, false)
        onResetExam()
        setExamPart(examPartState, null)
        // Zeroed here as well as inside onTabChanged when that is closeSettings, so the offset is
        // 0 whichever callback was supplied.
        setFloatState(settingsSwipeProgress, 0.0f)
    }
}

/**
 * Whatever holders are passed, the first two end false and the last ends true, so after a call
 * exactly one of the three page flags is on. Callers pick the page by putting its holder last.
 */
fun openOperationPage(
    aboutVisible: MutableState<Boolean>,
    wechatBindingVisible: MutableState<Boolean>,
    operationVisible: MutableState<Boolean>,
) {
    setBooleanState(aboutVisible, false)
    setWechatBindingVisible(wechatBindingVisible, false)
    setBooleanState(operationVisible, true)
}

fun setExitConfirmVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun setFocusedEpisodeKey(state: MutableState<String?>, key: String?) {
    state.value = key
}

fun ignoreToggle(enabled: Boolean) {
}

fun createBadgeCountState(): MutableIntState {
    return mutableIntStateOf(0)
}

/**
 * TodaySchedule switches to the Schedule tab, RecentlyNew calls the supplied callback, and
 * RecentlyOld sets the Discover status to Finished before switching to Discover. Any other section
 * does nothing.
 */
fun openHomeSection(
    onSelectTab: (XfdmTab) -> Unit,
    onOpenRecentlyNew: () -> Unit,
    discoverStatusState: MutableState<DiscoverStatus?>,
    section: HomeSection,
) {
    when (section) {
        HomeSection.TodaySchedule -> {
            onSelectTab(XfdmTab.Schedule)
        }
        HomeSection.RecentlyNew -> {
            onOpenRecentlyNew()
        }
        HomeSection.RecentlyOld -> {
            // The status is written before the tab switch, so the Discover content reads Finished
            // as soon as it appears.
            discoverStatusState.value = DiscoverStatus.Finished
            onSelectTab(XfdmTab.Discover)
        }
        else -> {}
    }
}

/**
 * The started flag is set before the external callback runs and the QR flag only after it returns;
 * if the callback throws, the QR flag is not set.
 */
fun startWechatBinding(
    onStartWechatBinding: () -> Unit,
    wechatBindingStarted: MutableState<Boolean>,
    wechatQrVisible: MutableState<Boolean>,
) {
    setBooleanState(wechatBindingStarted, true)
    onStartWechatBinding()
    setBooleanState(wechatQrVisible, true)
}

fun createProfileSheetState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun createPlayerExpandedState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun ignoreSwitch(enabled: Boolean) {
}

fun setWechatBindingVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * Whatever was open before, only the third flag is left true.
 */
private fun switchToThirdSheet(
    firstSheetVisible: MutableState<Boolean>,
    secondSheetVisible: MutableState<Boolean>,
    thirdSheetVisible: MutableState<Boolean>,
) {
    firstSheetVisible.value = false
    secondSheetVisible.value = false
    thirdSheetVisible.value = true
}

/**
 * Mirror of switchToThirdSheet: only the first flag is left true.
 */
private fun switchToFirstSheet(
    secondSheetVisible: MutableState<Boolean>,
    thirdSheetVisible: MutableState<Boolean>,
    firstSheetVisible: MutableState<Boolean>,
) {
    secondSheetVisible.value = false
    thirdSheetVisible.value = false
    firstSheetVisible.value = true
}

private fun openPlayerSheet(playerSheetVisible: MutableState<Boolean>) {
    playerSheetVisible.value = true
}

private fun showOverlay(overlayVisible: MutableState<Boolean>) {
    overlayVisible.value = true
}

private fun updateToggle(toggle: MutableState<Boolean>, value: Boolean) {
    toggle.value = value
}

/**
 * Clears a UUID selection; the two-argument clearSelection used by XfdmAppContent is a separate
 * overload.
 */
private fun clearSelection(selectedUuid: MutableState<UUID?>) {
    selectedUuid.value = null
}

// Runs the pre-navigation callback, bumps the counter, then switches to the profile tab.
fun openProfileTab(
    onBeforeOpen: () -> Unit,
    onSelectTab: (XfdmTab) -> Unit,
    profileOpenCount: MutableIntState,
) {
    onBeforeOpen()
    // The counter rises after the pre-open callback and before the tab switch: 2 becomes 3, even
    // if Profile is already selected.
    profileOpenCount.intValue = profileOpenCount.intValue + 1
    onSelectTab(XfdmTab.Profile)
}

// Closes the player UI and restores the playback state to the given anime and episode.
fun resetPlayback(
    onStopPlayback: () -> Unit,
    onClearVideoFailure: () -> Unit,
    onClearActiveEpisode: () -> Unit,
    playerSheetVisible: MutableState<Boolean>,
    pipOverlayVisible: MutableState<Boolean>,
    seasonsSheetVisible: MutableState<Boolean>,
    episodesSheetVisible: MutableState<Boolean>,
    playbackProgress: MutableFloatState,
    activeAnimeId: MutableState<Long?>,
    activeEpisodeId: MutableState<Long?>,
    episodeTitle: MutableState<String?>,
    resumeMs: MutableState<Long?>,
    isFinished: MutableState<Boolean>,
    animeId: Long,
    episodeId: Long,
) {
    // Playback stops before any sheet is hidden, and both clear callbacks run after the sheets are
    // closed.
    onStopPlayback()
    playerSheetVisible.value = false
    pipOverlayVisible.value = false
    seasonsSheetVisible.value = false
    episodesSheetVisible.value = false
    onClearVideoFailure()
    onClearActiveEpisode()
    // Progress goes back to 0 for the new episode.
    playbackProgress.floatValue = 0f
    // Only the anime and episode ids take the new values; title and resume position go back to
    // null and the finished flag to false.
    activeAnimeId.value = animeId
    activeEpisodeId.value = episodeId
    episodeTitle.value = null
    resumeMs.value = null
    isFinished.value = false
}

/**
 * Shows a short toast. Android requires Toast.makeText to run on a thread with a Looper, which in
 * practice means the main thread.
 */
fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Truncating division by seven, the same arithmetic as splitIntoSevenths: 20 gives 2.
 */
private fun divideBySeven(value: Int): Int = value / 7

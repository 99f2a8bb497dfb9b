package com.obnetor.appupdate

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.home.HomeSection
import com.obnetor.xfdm.feature.notification.NotificationUiState
import com.obnetor.xfdm.feature.play.PlayEventArgs
import com.obnetor.xfdm.feature.play.watchtogether.WatchInvitePreviewState
import com.obnetor.xfdm.feature.profile.ProfileOperationSettingsScreen
import com.obnetor.xfdm.feature.profile.ProfilePlaybackTarget
import com.obnetor.xfdm.feature.profile.ProfileSettingsScreen

fun watchInvitePreview(state: State<WatchInvitePreviewState>): WatchInvitePreviewState {
    return state.value
}

fun <T> createStateList(): SnapshotStateList<T> {
    return mutableStateListOf()
}

fun ignoreEvent(event: z2.d) {
}

fun createExamPartState(): MutableState<ProfileExamPart?> {
    return mutableStateOf(null)
}

fun openProfilePlayback(
    profileMenuVisible: MutableState<Boolean>,
    profileOverlayVisible: MutableState<Boolean>,
    animeIdState: MutableState<Long?>,
    episodeIdState: MutableState<Long?>,
    titleState: MutableState<String?>,
    positionMsState: MutableState<Long?>,
    profilePlayerVisible: MutableState<Boolean>,
    target: ProfilePlaybackTarget,
) {
    // The profile menu and overlay are hidden before playback starts. The player is made visible
    // last, after every target field has been written.
    setProfileMenuVisible(profileMenuVisible, false)
    setProfileOverlayVisible(profileOverlayVisible, false)
    setPlaybackAnimeId(animeIdState, target.animeId)
    setPlaybackEpisodeId(episodeIdState, target.episodeId)
    setPlaybackTitle(titleState, target.title)
    setPlaybackPositionMs(positionMsState, target.positionMs)
    setProfilePlayerVisible(profilePlayerVisible, true)
}

// Shifts the settings page right and fades it slightly while it is swiped away.
fun GraphicsLayerScope.applySettingsPageLayer(progressState: State<Float>) {
    // At full swipe progress (1.0) the page moves 48dp right and its alpha drops to 0.88; at 0 it
    // sits in place, fully opaque.
    translationX = 48.dp.toPx() * animatedSettingsSwipeProgress(progressState)
    alpha = 1.0f - animatedSettingsSwipeProgress(progressState) * 0.12f
}

fun createProfileOverlayState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun createFocusedAnimeIdState(): MutableState<Long?> {
    return mutableStateOf(null)
}

fun noOp() {
}

fun examPart(state: MutableState<ProfileExamPart?>): ProfileExamPart? {
    return state.value
}

fun closeSettings(
    settingsVisible: MutableState<Boolean>,
    aboutVisible: MutableState<Boolean>,
    wechatBindingVisible: MutableState<Boolean>,
    operationVisible: MutableState<Boolean>,
    swipeProgress: MutableFloatState,
) {
    // Every subpage flag is cleared, so the next time Settings opens it starts at the root page.
    setSettingsVisible(settingsVisible, false)
    setAboutVisible(aboutVisible, false)
    setWechatBindingVisible(wechatBindingVisible, false)
    setOperationVisible(operationVisible, false)
    // The swipe progress is reset so the settings page layer returns to no offset and full
    // opacity.
    setSettingsSwipeProgress(swipeProgress, 0.0f)
}

// Any page other than the root one is entered with a forward transition.
fun AnimatedContentTransitionScope<XfdmSettingsContent>.settingsContentTransform(): ContentTransform {
    return pageSlideTransform(targetState != XfdmSettingsContent.Root)
}

fun isProfileOverlayVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun focusedAnimeId(state: MutableState<Long?>): Long? {
    return state.value
}

/**
 * This discards ad-block reports. Its signature matches the `onAdBlockChange` parameter of
 * `reportExamAdBlock`.
 */
fun ignoreAdBlockChange(reason: AdPresentationBlockReason, blocked: Boolean) {
}

fun setExamPart(state: MutableState<ProfileExamPart?>, part: ProfileExamPart?) {
    state.value = part
}

fun openLoginDialog(
    profileMenuVisible: MutableState<Boolean>,
    profileOverlayVisible: MutableState<Boolean>,
    reopenAboutAfterLogin: MutableState<Boolean>,
    loginDialogVisible: MutableState<Boolean>,
) {
    setProfileMenuVisible(profileMenuVisible, false)
    setProfileOverlayVisible(profileOverlayVisible, false)
    // Opening the login dialog from here clears the reopen flag, so dismissing the dialog does not
    // jump into About.
    setReopenAboutAfterLogin(reopenAboutAfterLogin, false)
    setLoginDialogVisible(loginDialogVisible, true)
}

@Composable
fun AnimatedContentScope.SettingsPageContent(
    appUpdateState: AppUpdateState,
    currentVersionName: String,
    currentVersionCode: Int,
    currentBuildDate: String,
    aboutVisible: MutableState<Boolean>,
    onCheckForUpdate: () -> Unit,
    appUpdateChannel: XfdmAppUpdateChannel,
    onAppUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit,
    aboutDeviceInfo: AboutDeviceInfo,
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
    // One page is rendered for each `XfdmSettingsContent` value. The back handlers are remembered
    // against the `MutableState` objects, so recomposition reuses the same lambda.
    when (settingsContent) {
        XfdmSettingsContent.About -> {
            val onBack = remember(aboutVisible) { { closeAbout(aboutVisible) } }
            AppUpdateAboutScreen(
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
            // An update counts as available only in `Optional` or `Required` mode. `Checking` is
            // reported separately through `checkingForUpdate`.
            val updateAvailable = listOf(AppUpdateUiMode.Optional, AppUpdateUiMode.Required)
                .contains(appUpdateState.mode)
            val updateSummary = describeAvailableUpdate(appUpdateState.availableUpdate)
            val checkingForUpdate = appUpdateState.mode == AppUpdateUiMode.Checking
            // Each of these handlers opens one subpage and closes the other two, so at most one
            // subpage flag is set at a time.
            val onOpenOperation = remember(aboutVisible, wechatBindingVisible, operationVisible) {
                { openOperationPage(aboutVisible, wechatBindingVisible, operationVisible) }
            }
            val onStartBinding = remember(wechatBindingStarted, onStartWechatBinding, wechatQrVisible) {
                { startWechatBinding(onStartWechatBinding, wechatBindingStarted, wechatQrVisible) }
            }
            val onOpenWechatBinding = remember(aboutVisible, operationVisible, wechatBindingVisible) {
                { openWechatBindingPage(aboutVisible, operationVisible, wechatBindingVisible) }
            }
            val onOpenAbout = remember(operationVisible, wechatBindingVisible, aboutVisible) {
                { openAboutPage(operationVisible, wechatBindingVisible, aboutVisible) }
            }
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

fun ignoreText(text: String) {
}

fun createInputTextState(): MutableState<String?> {
    return mutableStateOf(null)
}

fun dismissLoginDialog(
    loginDialogVisible: MutableState<Boolean>,
    reopenAboutAfterLogin: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    aboutVisible: MutableState<Boolean>,
) {
    setLoginDialogVisible(loginDialogVisible, false)
    // The flag is cleared before Settings and About reopen, so a later dismissal does not reopen
    // them again.
    if (shouldReopenAboutAfterLogin(reopenAboutAfterLogin)) {
        setReopenAboutAfterLogin(reopenAboutAfterLogin, false)
        // Settings is made visible along with About, because the About page is shown as content
        // inside Settings.
        setSettingsVisible(settingsVisible, true)
        setAboutVisible(aboutVisible, true)
    }
}

fun closeAbout(aboutVisible: MutableState<Boolean>) {
    setAboutVisible(aboutVisible, false)
}

fun setProfileOverlayVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun createFocusedEpisodeKeyState(): MutableState<String?> {
    return mutableStateOf(null)
}

fun ignorePlayerEvent(event: PlayEventArgs) {
}

fun inputText(state: MutableState<String?>): String? {
    return state.value
}

fun openLoginDialogAndReturn(
    beforeOpen: () -> Unit,
    reopenAboutAfterLogin: MutableState<Boolean>,
    loginDialogVisible: MutableState<Boolean>,
) {
    // `beforeOpen` runs first. The flag is then set so that `dismissLoginDialog` brings Settings
    // and About back once the dialog closes.
    beforeOpen()
    setReopenAboutAfterLogin(reopenAboutAfterLogin, true)
    setLoginDialogVisible(loginDialogVisible, true)
}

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

fun closeOperation(operationVisible: MutableState<Boolean>) {
    setOperationVisible(operationVisible, false)
}

fun isExitConfirmVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun focusedEpisodeKey(state: MutableState<String?>): String? {
    return state.value
}

fun DisposableEffectScope.reportExamAdBlock(
    onAdBlockChange: (AdPresentationBlockReason, Boolean) -> Unit,
    examPartState: MutableState<ProfileExamPart?>,
): DisposableEffectResult {
    // Ads are blocked only while an exam part is selected. Disposal always clears the block, so
    // leaving composition never leaves ads blocked, and each restart of the effect reports the
    // current state again.
    onAdBlockChange(AdPresentationBlockReason.Exam, examPart(examPartState) != null)
    return onDispose {
        onAdBlockChange(AdPresentationBlockReason.Exam, false)
    }
}

fun onTabTapped(
    hapticFeedback: HapticFeedback,
    onTabChanged: () -> Unit,
    onResetPlayback: () -> Unit,
    onResetExam: () -> Unit,
    selectedTabState: MutableState<XfdmTab>,
    profileMenuVisible: MutableState<Boolean>,
    profileOverlayVisible: MutableState<Boolean>,
    loginDialogVisible: MutableState<Boolean>,
    reopenAboutAfterLogin: MutableState<Boolean>,
    focusedAnimeIdState: MutableState<Long?>,
    focusedEpisodeKeyState: MutableState<String?>,
    playerExpanded: MutableState<Boolean>,
    examPartState: MutableState<ProfileExamPart?>,
    settingsSwipeProgress: MutableFloatState,
    tapped: XfdmTab,
) {
    // Tapping the already selected tab does nothing: there is no haptic feedback and no state is
    // reset.
    if (tapped != selectedTab(selectedTabState)) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        setSelectedTab(selectedTabState, tapped)
        // The new tab is stored before this callback runs.
        onTabChanged()
        setProfileMenuVisible(profileMenuVisible, false)
        setProfileOverlayVisible(profileOverlayVisible, false)
        setLoginDialogVisible(loginDialogVisible, false)
        setReopenAboutAfterLogin(reopenAboutAfterLogin, false)
        onResetPlayback()
        setFocusedAnimeId(focusedAnimeIdState, null)
        setFocusedEpisodeKey(focusedEpisodeKeyState, null)
        setPlayerExpanded(playerExpanded, false)
        onResetExam()
        setExamPart(examPartState, null)
        // The swipe progress returns to zero so the settings layer is not left shifted and faded.
        setSettingsSwipeProgress(settingsSwipeProgress, 0.0f)
    }
}

fun openOperationPage(
    aboutVisible: MutableState<Boolean>,
    wechatBindingVisible: MutableState<Boolean>,
    operationVisible: MutableState<Boolean>,
) {
    // The other subpage flags are cleared first, so only the Operation page remains set.
    setAboutVisible(aboutVisible, false)
    setWechatBindingVisible(wechatBindingVisible, false)
    setOperationVisible(operationVisible, true)
}

fun setExitConfirmVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun setFocusedEpisodeKey(state: MutableState<String?>, key: String?) {
    state.value = key
}

fun ignoreToggle(enabled: Boolean) {
}

/**
 * The badge count starts at zero.
 */
fun createBadgeCountState(): MutableIntState {
    return mutableIntStateOf(0)
}

fun openHomeSection(
    onSelectTab: (XfdmTab) -> Unit,
    onOpenRecentlyNew: () -> Unit,
    discoverStatusState: MutableState<DiscoverStatus>,
    section: HomeSection,
) {
    // Sections not listed here are ignored.
    when (section) {
        HomeSection.TodaySchedule -> {
            onSelectTab(XfdmTab.Schedule)
        }
        HomeSection.RecentlyNew -> {
            onOpenRecentlyNew()
        }
        HomeSection.RecentlyOld -> {
            // The Discover status is set to `Finished` before the tab switch, so Discover opens
            // with that status already applied.
            setDiscoverStatus(discoverStatusState, DiscoverStatus.Finished)
            onSelectTab(XfdmTab.Discover)
        }
        else -> {}
    }
}

fun startWechatBinding(
    onStartWechatBinding: () -> Unit,
    wechatBindingStarted: MutableState<Boolean>,
    wechatQrVisible: MutableState<Boolean>,
) {
    // The started flag is set before the binding callback runs. The QR code is shown only after
    // the callback returns.
    setWechatBindingStarted(wechatBindingStarted, true)
    onStartWechatBinding()
    setWechatQrVisible(wechatQrVisible, true)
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

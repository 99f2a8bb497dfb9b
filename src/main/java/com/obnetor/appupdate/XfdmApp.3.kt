package com.obnetor.appupdate

import adaptive.AdaptiveLayoutInfo
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.home.HomeAnnouncement
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.NotificationOpenSource
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.navigation.XfdmNavigationType
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.core.ui.navigation.xfdmNavigationTypeFor
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.home.HomeSection
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import com.obnetor.xfdm.feature.profile.ProfilePlaybackTarget
import com.obnetor.xfdm.feature.profile.profilePlaybackTargetSaver
import java.util.UUID
import theme.XfdmEasing
import source.ExamEntrySource

/*
 * Root content of the app shell: the saveable state holders, the routing callbacks,
 * the request effects and the animated switch between the main shell and settings.
 */
@Composable
fun XfdmAppContent(
    initialTab: XfdmTab,
    onExamPartChanged: (ProfileExamPart?, Boolean) -> Unit,
    messageRequestKey: Long,
    requestedMessageId: Long?,
    downloadRequestKey: Long,
    requestedDownloadId: UUID,
    linkRequestKey: Long,
    requestedLink: String?,
    detailContent: (@Composable (Long, () -> Unit, (Long) -> Unit) -> Unit)?,
    seriesDetailContent: (@Composable (Long, () -> Unit, (Long) -> Unit) -> Unit)?,
    announcement: HomeAnnouncement?,
    playbackContent: (@Composable (Long, Long, String, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String) -> Unit) -> Unit)?,
    messagesContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)?,
    homeContent: (@Composable (() -> Unit, (Long) -> Unit, (HomeSection) -> Unit) -> Unit)?,
    bottomBarOverride: (@Composable () -> Unit)?,
    profileContent: (@Composable (() -> Unit, (Long) -> Unit, (Long) -> Unit, (Long) -> Unit) -> Unit)?,
    aboutContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)?,
    licensesContent: (@Composable (() -> Unit, (Long) -> Unit) -> Unit)?,
    downloadContent: (@Composable (() -> Unit, (Long) -> Unit, UUID) -> Unit)?,
    webContent: (@Composable (String, () -> Unit, (Long) -> Unit, () -> Unit) -> Unit)?,
    feedbackContent: (@Composable (() -> Unit, (Long) -> Unit, () -> Unit) -> Unit)?,
    layoutInfo: AdaptiveLayoutInfo,
    onRootScreenChanged: (Boolean) -> Unit,
    tracker: AnalyticsTracker,
    analyticsEnabled: Boolean,
    onEnterPictureInPicture: () -> Unit,
    pictureInPictureState: PlaybackPictureInPictureUiState,
    onPictureInPictureStateChanged: (PlaybackPictureInPictureUiState) -> Unit,
    isLoggedIn: Boolean,
    useWideLayout: Boolean,
    onOpenAnnouncement: (String) -> Unit,
    onOpenExternalLink: (String) -> Unit,
    appUpdateState: AppUpdateUiState,
    versionName: String,
    versionCode: Int,
    buildFlavor: String,
    onCheckForUpdates: () -> Unit,
    appUpdateChannel: XfdmAppUpdateChannel,
    onAppUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit,
    aboutDeviceInfo: AboutDeviceInfo,
    onOpenReleasePage: (String) -> Unit,
    updateBanner: @Composable (Modifier, () -> Unit) -> Unit,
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
    accountName: String,
    onSignIn: () -> Unit,
    lastSyncTime: Long,
    lastSyncLabel: String,
    feedbackDialog: @Composable (() -> Unit, (String) -> Unit) -> Unit,
    pictureInPictureOverlay: @Composable (Modifier) -> Unit,
    messageDetailOverlay: @Composable (Long, () -> Unit, Modifier) -> Unit,
) {
    // Seeded from initialTab only on first composition. rememberSaveable has no keys here, so a
    // later change to initialTab does not move the current tab; the saved value wins after
    // recreation.
    val currentTab = rememberSaveable { newCurrentTabState(initialTab) }
    val showSettings = rememberSaveable { newShowSettingsState() }
    val showAboutPanel = rememberSaveable { newShowAboutPanelState() }
    val showAppUpdatePanel = rememberSaveable { newShowAppUpdatePanelState() }
    val showOpenSourceLicenses = rememberSaveable { newShowOpenSourceLicensesState() }
    val showMessagesPanel = rememberSaveable { newShowMessagesPanelState() }
    val showProfilePanel = rememberSaveable { newShowProfilePanelState() }
    val showProfileExamSheet = rememberSaveable { newShowProfileExamSheetState() }
    val showComposeFeedbackPanel = rememberSaveable { newShowComposeFeedbackPanelState() }
    val profilePageIndex = rememberSaveable { newProfilePageIndexState() }
    val profileUserName = rememberSaveable { newProfileUserNameState() }
    // ProfilePlaybackTarget needs its own saver to be written into saved state; the other holders
    // here use the default saveable types.
    val pendingPlaybackTarget = rememberSaveable(stateSaver = profilePlaybackTargetSaver()) {
        newPendingPlaybackTargetState()
    }
    val profileEmail = rememberSaveable { newProfileEmailState() }
    val showProfileHistory = rememberSaveable { newShowProfileHistoryState() }
    val profileHistoryTabIndex = rememberSaveable { newProfileHistoryTabIndexState() }
    val profileHistoryFilter = rememberSaveable { newProfileHistoryFilterState() }
    val playbackSourceKey = rememberSaveable { newPlaybackSourceKeyState() }
    val settingsHighlightKey = rememberSaveable { newSettingsHighlightKeyState() }
    val showSettingsSheet = rememberSaveable { newShowSettingsSheetState() }
    val settingsSheetPage = rememberSaveable { newSettingsSheetPageState() }
    // Held with remember, not rememberSaveable, so a pending snackbar text is not restored after
    // the activity is recreated.
    val pendingSnackbarMessage = remember { mutableStateOf<String?>(null) }
    // The detail screens form a stack of ids. The listSaver turns it into a plain list of Longs so
    // the whole back stack survives recreation, not just the top entry.
    val detailHistory = rememberSaveable(
        saver = listSaver<SnapshotStateList<Long>, Long>(
            save = { history -> saveDetailHistory(this, history) },
            restore = { saved -> restoreDetailHistory(saved) },
        ),
    ) { newDetailHistory() }
    // The top of the stack is the visible detail. An empty stack gives null, which every
    // visibility check below reads as "no detail open".
    val detailId = detailHistory.lastOrNull()
    val seriesDetailId = rememberSaveable { newSeriesDetailIdState() }
    val playbackLink = rememberSaveable { newPlaybackLinkState() }
    val isPlaybackFullscreen = rememberSaveable { newPlaybackFullscreenState() }
    val selectedHomeSection = rememberSaveable { newSelectedHomeSectionState() }
    val openedFromPlayback = rememberSaveable { newOpenedFromPlaybackState() }
    val openedFromSeries = rememberSaveable { newOpenedFromSeriesState() }
    val profileExamId = rememberSaveable { newProfileExamIdState() }
    val profileExamEntry = rememberSaveable { newProfileExamEntryState() }
    val profileExamTarget = rememberSaveable { newProfileExamTargetState() }
    val profileExamQuery = rememberSaveable { newProfileExamQueryState() }
    val profileExamOrigin = rememberSaveable { newProfileExamOriginState() }
    val profileExamReturnState = rememberSaveable { newProfileExamReturnState() }
    val activeExamPart = rememberSaveable { newActiveExamPartState() }
    val activeExamPartTitle = rememberSaveable { newActiveExamPartTitleState() }
    val examPart = activeExamPart.value
    // Keyed on the active exam part, so the effect is disposed and started again each time the
    // part changes, including to null. The scope is passed on so the callee can register its own
    // disposal.
    DisposableEffect(examPart) {
        observeExamPart(onExamPartChanged, activeExamPart, this)
    }
    val examPartCloseCount = rememberSaveable { newExamPartCloseCountState() }
    val messagesScrollIndex = rememberSaveable { newMessagesScrollIndexState() }
    val profileTopLevelVisible = rememberSaveable { newProfileTopLevelVisibleState() }
    // Also held with remember only, so a pending download id lasts only for this composition.
    val pendingDownloadId = remember { mutableStateOf<UUID?>(null) }
    val pendingLinkTarget = rememberSaveable { newPendingLinkTargetState() }
    val pendingLinkTimestamp = rememberSaveable { newPendingLinkTimestampState() }
    // Raw offset of the settings predictive back gesture; animated below.
    val settingsBackOffset = remember { mutableFloatStateOf(0.0f) }
    // Smooths the raw gesture offset over 150 ms. The panels read this animated value, while the
    // back handler writes the raw offset.
    val settingsBackProgress = animateFloatAsState(
        targetValue = settingsBackOffset.floatValue,
        animationSpec = tween(durationMillis = 150, easing = XfdmEasing.standard()),
        label = "settings-predictive-back-progress",
    )
    val context = LocalContext.current
    // The router holds the context, so it is rebuilt whenever LocalContext gives a different
    // instance.
    val adClickRouter = remember(context) { AdClickRouter(context) }
    val haptic = LocalHapticFeedback.current

    val onOpenMessages = { openMessagesPanel(showMessagesPanel) }
    val onOpenProfile = { openProfilePanel(showProfilePanel) }
    val onCloseProfile = { closeProfilePanel(showProfilePanel) }
    val onPopDetail = { popDetailRoute(detailHistory, openedFromPlayback, openedFromSeries) }
    val onClearDetails = { clearDetailRoutes(detailHistory, openedFromPlayback, openedFromSeries) }
    val onPushDetail = { id: Long -> pushDetailRoute(detailHistory, id) }
    val onCloseSeriesDetail = { closeSeriesDetail(seriesDetailId, openedFromSeries) }
    val onOpenSeriesDetail = { id: Long ->
        openSeriesDetail(showMessagesPanel, showProfilePanel, seriesDetailId, id)
    }
    val onOpenDetailFromSeries = { id: Long -> openDetailFromSeries(onPushDetail, openedFromSeries, id) }
    val onClosePlayback = { closePlayback(playbackLink, isPlaybackFullscreen, openedFromPlayback) }
    val onOpenPlayback = { link: String ->
        openPlayback(
            showMessagesPanel,
            showProfilePanel,
            playbackSourceKey,
            isPlaybackFullscreen,
            openedFromPlayback,
            playbackLink,
            link,
        )
    }
    val onResetPlayback = {
        resetPlaybackRoute(showMessagesPanel, showProfilePanel, playbackLink, isPlaybackFullscreen, openedFromPlayback)
    }
    val onOpenDetailFromPlayback = { id: Long -> openDetailFromPlayback(onPushDetail, openedFromPlayback, id) }
    val onClosePlaybackAndDetails = { closePlaybackAndDetails(onClosePlayback, onClearDetails, showMessagesPanel) }
    val onResetProfileExam = {
        resetProfileExamRoute(
            profileExamReturnState,
            profileExamId,
            profileExamEntry,
            profileExamTarget,
            profileExamQuery,
            profileExamOrigin,
            showProfileExamSheet,
        )
    }
    // The reset runs first, then the sheet is hidden again here, even though resetProfileExamRoute
    // already receives the sheet state.
    val onCloseProfileExam = { runThenHideSheet(onResetProfileExam, showProfileExamSheet) }
    val onOpenExamPart = { part: ProfileExamPart, title: String ->
        openExamPart(showMessagesPanel, showProfilePanel, activeExamPartTitle, activeExamPart, part, title)
    }
    // The exam sheet is closed and its state reset before the part opens, so the part never opens
    // with the exam route still set.
    val onOpenExamPartFromProfileExam = { part: ProfileExamPart, title: String ->
        closeProfileExamAndOpenExamPart(onCloseProfileExam, onOpenExamPart, part, title)
    }
    val onCloseExamPart = { closeExamPart(activeExamPart, examPartCloseCount) }
    val onOpenProfileExam = { id: Long, entry: ExamEntrySource ->
        openProfileExam(
            showMessagesPanel,
            showProfilePanel,
            profileExamId,
            profileExamEntry,
            profileExamTarget,
            profileExamQuery,
            profileExamOrigin,
            id,
            entry,
        )
    }
    val onOpenPlaybackTarget = { target: ProfilePlaybackTarget ->
        openProfilePlaybackTarget(
            showMessagesPanel,
            showProfilePanel,
            profileExamId,
            profileExamEntry,
            profileExamTarget,
            profileExamQuery,
            profileExamOrigin,
            target,
        )
    }
    // Closing settings takes every settings sub-panel flag and the gesture offset, so a single
    // call clears all settings state at once.
    val onCloseSettings = {
        closeSettings(showSettings, showAboutPanel, showAppUpdatePanel, showOpenSourceLicenses, settingsBackOffset)
    }
    val onOpenSettings = { openSettings(showMessagesPanel, showProfilePanel, settingsSheetPage, showSettingsSheet) }
    val onCloseSettingsSheet = { closeSettingsSheet(showSettingsSheet, settingsSheetPage, showSettings, showAboutPanel) }
    // Closes settings first, then the sheet page and sheet, so a full close also clears the sheet
    // state.
    val onCloseAllSettings = { closeAllSettings(onCloseSettings, settingsSheetPage, showSettingsSheet) }

    // Keyed on both the request key and the id. A new key re-runs the request even when the same
    // message id is asked for twice.
    LaunchedEffect(messageRequestKey, requestedMessageId) {
        handleMessageRequest(
            requestedMessageId,
            onCloseSettings,
            onClosePlayback,
            onCloseSeriesDetail,
            onCloseProfileExam,
            onClearDetails,
            onPushDetail,
            showMessagesPanel,
            showProfilePanel,
            showSettingsSheet,
            settingsSheetPage,
            settingsBackOffset,
        )
    }
    // Only the request key restarts this effect. A new requestedDownloadId arriving under the same
    // key is not acted on; callers must bump the key with each request.
    LaunchedEffect(downloadRequestKey) {
        handleDownloadRequest(
            downloadRequestKey,
            onCloseSettings,
            onClosePlayback,
            onCloseSeriesDetail,
            onCloseProfileExam,
            onClearDetails,
            requestedDownloadId,
            showMessagesPanel,
            showSettingsSheet,
            settingsSheetPage,
            settingsBackOffset,
            pendingDownloadId,
            showProfilePanel,
        )
    }
    // Same rule as downloads: only a new linkRequestKey triggers handling, and the link is read
    // when the effect starts.
    LaunchedEffect(linkRequestKey) {
        handleLinkRequest(
            linkRequestKey,
            onCloseSettings,
            onClosePlayback,
            onCloseSeriesDetail,
            onCloseProfileExam,
            onClearDetails,
            requestedLink,
            showMessagesPanel,
            showProfilePanel,
            showSettingsSheet,
            settingsSheetPage,
            activeExamPart,
            settingsBackOffset,
            pendingLinkTarget,
            pendingLinkTimestamp,
            currentTab,
        )
    }

    val onSelectTab = { tab: XfdmTab ->
        selectTab(
            haptic,
            onCloseSettings,
            onClearDetails,
            onCloseProfileExam,
            currentTab,
            showMessagesPanel,
            showProfilePanel,
            showSettingsSheet,
            settingsSheetPage,
            seriesDetailId,
            playbackLink,
            isPlaybackFullscreen,
            activeExamPart,
            settingsBackOffset,
            tab,
        )
    }
    // A home section change goes through the normal tab selection and also resets playback, so the
    // section is never shown under an open player.
    val onSelectHomeSection = { section: HomeSection ->
        selectHomeSection(onSelectTab, onResetPlayback, selectedHomeSection, section)
    }

    // Each screen falls back to its default content when the caller supplies none.
    val detail: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit = detailContent ?: { id, onBack, onOpen ->
        DefaultDetailContent(
            onOpenPlayback,
            tracker,
            onOpenProfileExam,
            context,
            onOpenSettings,
            pendingSnackbarMessage,
            id,
            onBack,
            onOpen,
        )
    }
    val seriesDetail: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit =
        seriesDetailContent ?: { id, onBack, onOpen ->
            DefaultSeriesDetailContent(onOpenProfileExam, onOpenSettings, id, onBack, onOpen)
        }
    // Home counts as visible only when it is the selected tab and nothing is layered above it. Any
    // panel, detail, playback, exam, settings or announcement hides it. The flag is passed to the
    // home screen together with onRootScreenChanged.
    val homeContentVisible = currentTab.value == XfdmTab.Home && !showSettings.value && !showMessagesPanel.value &&
        !showProfilePanel.value && !showSettingsSheet.value && detailId == null && seriesDetailId.value == null &&
        playbackLink.value == null && !isPlaybackFullscreen.value && profileExamId.value == null &&
        activeExamPart.value == null && announcement == null
    // The messages panel does not depend on the selected tab. It counts as visible only when it is
    // open and no other panel or overlay is on top.
    val messagesContentVisible = showMessagesPanel.value && !showSettings.value && !showProfilePanel.value &&
        !showSettingsSheet.value && detailId == null && seriesDetailId.value == null &&
        playbackLink.value == null && !isPlaybackFullscreen.value && profileExamId.value == null &&
        activeExamPart.value == null && announcement == null
    // The profile tab root is hidden while the profile panel is open as well, even though both are
    // profile screens.
    val profileContentVisible = currentTab.value == XfdmTab.Profile && !showSettings.value &&
        !showMessagesPanel.value && !showProfilePanel.value && !showSettingsSheet.value && detailId == null &&
        seriesDetailId.value == null && playbackLink.value == null && !isPlaybackFullscreen.value &&
        profileExamId.value == null && activeExamPart.value == null && announcement == null
    // True while an exam is open but none of its parts has been entered; opening a part makes it
    // false.
    val examPlaybackVisible = profileExamId.value != null && activeExamPart.value == null
    // Default playback receives the exam flag and the profile holders, because playback reads and
    // writes the shared profile state.
    val playback: @Composable (Long, Long, String, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String) -> Unit) -> Unit =
        playbackContent ?: { id, position, title, episodeId, autoPlay, onBack, onOpen, onOpenPart ->
            DefaultPlaybackContent(
                tracker,
                adClickRouter,
                examPlaybackVisible,
                onRootScreenChanged,
                onOpenSettings,
                pendingPlaybackTarget,
                profilePageIndex,
                profileUserName,
                profileEmail,
                showComposeFeedbackPanel,
                onEnterPictureInPicture,
                pictureInPictureState,
                onPictureInPictureStateChanged,
                pendingSnackbarMessage,
                id,
                position,
                title,
                episodeId,
                autoPlay,
                onBack,
                onOpen,
                onOpenPart,
            )
        }
    val messages: @Composable (() -> Unit, (Long) -> Unit) -> Unit = messagesContent ?: { onBack, onOpen ->
        DefaultMessagesContent(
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
    val home: @Composable (() -> Unit, (Long) -> Unit, (HomeSection) -> Unit) -> Unit =
        homeContent ?: { onBack, onOpen, onSection ->
            DefaultHomeContent(
                adClickRouter,
                context,
                onOpenSeriesDetail,
                onOpenProfile,
                useWideLayout,
                onOpenAnnouncement,
                onOpenExternalLink,
                onOpenPlaybackTarget,
                onOpenSettings,
                homeContentVisible,
                onRootScreenChanged,
                onBack,
                onOpen,
                onSection,
            )
        }
    // bottomBarOverride is smart-cast to non-null in the first branch. The default bar gets the
    // settings opener, and the custom bar does not.
    val navigationBar: @Composable ((XfdmTab) -> Unit, () -> Unit, Boolean) -> Unit = if (bottomBarOverride != null) {
        { onTab, onBack, visible -> CustomNavigationBar(bottomBarOverride, onTab, onBack, visible) }
    } else {
        { onTab, onBack, visible -> DefaultNavigationBar(onOpenSettings, onTab, onBack, visible) }
    }
    val profile: @Composable (() -> Unit, (Long) -> Unit, (Long) -> Unit, (Long) -> Unit) -> Unit =
        profileContent ?: { onBack, onOpen, onOpenSecond, onOpenThird ->
            DefaultProfileContent(
                showProfileExamSheet,
                profilePageIndex,
                profileUserName,
                pendingPlaybackTarget,
                profileEmail,
                showComposeFeedbackPanel,
                onOpenProfile,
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
        DefaultAboutContent(onOpenProfile, useWideLayout, onOpenSettings, onBack, onOpen)
    }
    val licenses: @Composable (() -> Unit, (Long) -> Unit) -> Unit = licensesContent ?: { onBack, onOpen ->
        DefaultLicensesContent(onOpenProfile, useWideLayout, onOpenSettings, selectedHomeSection, onBack, onOpen)
    }
    val download: @Composable (() -> Unit, (Long) -> Unit, UUID) -> Unit = downloadContent ?: { onBack, onOpen, id ->
        DefaultDownloadContent(
            showProfilePanel,
            profilePageIndex,
            profileUserName,
            profileEmail,
            showComposeFeedbackPanel,
            profileHistoryTabIndex,
            profileHistoryFilter,
            showProfileHistory,
            onOpenSettings,
            tracker,
            onBack,
            onOpen,
            id,
        )
    }
    val web: @Composable (String, () -> Unit, (Long) -> Unit, () -> Unit) -> Unit =
        webContent ?: { url, onBack, onOpen, onClose ->
            DefaultWebContent(onOpenSettings, url, onBack, onOpen, onClose)
        }
    val feedback: @Composable (() -> Unit, (Long) -> Unit, () -> Unit) -> Unit =
        feedbackContent ?: { onBack, onOpen, onClose ->
            DefaultFeedbackContent(onOpenSettings, onBack, onOpen, onClose)
        }

    // The navigation type is derived from the layout class. Side detail below needs it to be
    // NavigationRail.
    val navigationType = xfdmNavigationTypeFor(layoutInfo.layoutType)
    // Upper bound of the content width for each layout class.
    val contentMaxWidth = when (layoutInfo.layoutType) {
        // Compact has no width cap, so content fills the window.
        XfdmLayoutType.Compact -> Dp.Unspecified
        XfdmLayoutType.Medium -> 760.dp
        XfdmLayoutType.Expanded -> 1040.dp
    }
    // A detail shows in a side pane only on a rail layout that supports two panes. It also needs
    // no series detail, no playback and no profile panel in front. Otherwise the detail is shown
    // full screen.
    val sideDetailVisible = detailId != null && seriesDetailId.value == null && playbackLink.value == null &&
        !isPlaybackFullscreen.value && !showProfilePanel.value &&
        navigationType == XfdmNavigationType.NavigationRail && layoutInfo.supportsTwoPane
    // On the Profile tab the bar also requires profileTopLevelVisible. Screens nested inside
    // profile hide it even when no other overlay is open.
    val navigationBarVisible = !showMessagesPanel.value && !showProfilePanel.value && !showSettingsSheet.value &&
        !showComposeFeedbackPanel.value && !showProfileHistory.value && detailId == null &&
        seriesDetailId.value == null && playbackLink.value == null && !isPlaybackFullscreen.value &&
        profileExamId.value == null && activeExamPart.value == null && announcement == null &&
        (currentTab.value != XfdmTab.Profile || profileTopLevelVisible.value)

    // Re-registers whenever a different callback instance is passed in; the scope supplies the
    // matching disposal.
    DisposableEffect(onRootScreenChanged) {
        registerRootScreenCallback(onRootScreenChanged, this)
    }
    // The snapshot is rebuilt on every recomposition from the current flags. Coming from playback
    // and coming from a series are folded into one flag, so analytics cannot tell them apart.
    XfdmAnalyticsScreenLifecycle(
        resolveAnalyticsScreen(
            XfdmAnalyticsSnapshot(
                currentTab.value,
                showSettings.value,
                showAboutPanel.value,
                showAppUpdatePanel.value,
                showOpenSourceLicenses.value,
                showComposeFeedbackPanel.value,
                showMessagesPanel.value,
                showProfilePanel.value,
                detailId != null,
                seriesDetailId.value != null,
                playbackLink.value != null,
                isPlaybackFullscreen.value,
                openedFromPlayback.value || openedFromSeries.value,
                profileExamId.value != null,
                activeExamPart.value != null,
            ),
        ),
        tracker,
        analyticsEnabled,
    )
    // The predictive back handler exists only while settings are shown. At other times back events
    // go to whatever handler is next in line.
    if (showSettings.value) {
        PredictiveBackHandler(true) { backEvents ->
            handleSettingsBack(
                backEvents,
                onCloseSettings,
                settingsBackOffset,
                showAppUpdatePanel,
                showAboutPanel,
                showOpenSourceLicenses,
            )
        }
    }
    // Switches between the main shell and settings on one Boolean, so it animates only when
    // settings open or close; changes inside either side do not re-run this transition.
    AnimatedContent(
        targetState = showSettings.value,
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        transitionSpec = { shellContentTransition(this) },
        label = "xfdm-shell-content",
    ) { settingsVisible ->
        XfdmShellContent(
            settingsBackProgress,
            contentMaxWidth,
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
            onCloseAllSettings,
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
            onOpenMessages,
            onOpenProfile,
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
            showProfilePanel,
            showSettingsSheet,
            settingsSheetPage,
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
            onCloseProfile,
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
            pictureInPictureOverlay,
            onCloseSettingsSheet,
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
            this,
            settingsVisible,
        )
    }
}

/**
 * The action runs before the sheet is hidden. If the action throws, the sheet stays visible.
 */
fun runThenHideSheet(action: () -> Unit, sheetVisible: MutableState<Boolean>) {
    action()
    sheetVisible.value = false
}

/**
 * A deep-link open is logged as DeepLink, and any other open is logged as List.
 */
fun trackNotificationOpen(tracker: AnalyticsTracker, fromDeepLink: Boolean) {
    tracker.track(
        AnalyticsEvents.notificationOpened(
            if (fromDeepLink) NotificationOpenSource.DeepLink else NotificationOpenSource.List,
        ),
    )
}

fun setShown(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * Starts hidden; the saveable holder above keeps it across recreation.
 */
fun newShowAboutPanelState(): MutableState<Boolean> = mutableStateOf(false)

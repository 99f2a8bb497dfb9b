package com.obnetor.appupdate

import adaptive.AdaptiveInfo
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.navigation.XfdmBottomNavigation
import com.obnetor.xfdm.core.ui.navigation.XfdmLiquidBottomTabs
import com.obnetor.xfdm.core.ui.navigation.XfdmNavigationRail
import com.obnetor.xfdm.core.ui.navigation.XfdmNavigationType
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.core.ui.navigation.xfdmBottomNavigationPadding
import com.obnetor.xfdm.feature.download.MediaDownloadPicker
import com.obnetor.xfdm.feature.download.MediaDownloadPickerRequest
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaInviteLinkHost
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaInvitePreviewViewModel
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModel
import app.home.HomeAnnouncement
import java.util.UUID
import liquid.glassBackdropSource
import liquid.rememberGlassBackdrop
import theme.XfdmMotion

/**
 * Root content of the app shell: either the settings pages, or the tab content with its
 * navigation chrome and every full-screen overlay stacked above it.
 */
@Composable
internal fun AnimatedContentScope.XfdmAppRootContent(
    showSettings: Boolean,
    settingsLayerState: State<Float>,
    contentOffset: Float,
    showWechatBinding: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showOperation: MutableState<Boolean>,
    settingsState: XfdmSettingsState,
    versionName: String,
    versionCode: Int,
    buildType: String,
    onCheckForUpdate: () -> Unit,
    updateChannel: XfdmAppUpdateChannel,
    onUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit,
    updateState: AppUpdateState,
    onDownloadUpdate: (AppUpdateState) -> Unit,
    onDismissUpdate: () -> Unit,
    onSubmitFeedback: (String, String, String, Boolean) -> Unit,
    onCloseSettings: () -> Unit,
    navigationBarStyle: XfdmNavigationBarStyle,
    onNavigationBarStyleChange: (XfdmNavigationBarStyle) -> Unit,
    dynamicColorEnabled: Boolean,
    onDynamicColorChange: (Boolean) -> Unit,
    autoplayEnabled: Boolean,
    onAutoplayChange: (Boolean) -> Unit,
    themeMode: XfdmThemeMode,
    onThemeModeChange: (XfdmThemeMode) -> Unit,
    cacheSizeLabel: String,
    onClearCache: () -> Unit,
    libraryTabIndex: MutableState<Int>,
    showLibrary: MutableState<Boolean>,
    notificationsEnabled: Boolean,
    onNotificationsChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
    navigationType: XfdmNavigationType,
    useListDetailLayout: Boolean,
    adaptiveInfo: AdaptiveInfo,
    openedSeriesId: Long?,
    seriesBackStack: SnapshotStateList<Long>,
    onOpenPlayback: (Long, Long, String, Long?, Boolean) -> Unit,
    onSearchResultSelected: (Long, String, Int, Boolean) -> Unit,
    onOpenChapter: (Long, Long, String, Int, Boolean, Long?) -> Unit,
    onOpenFolder: (Long, String, Int, Boolean) -> Unit,
    onOpenCategory: (String, String, Int, Boolean) -> Unit,
    onOpenAnime: (Long, String, Long?, Int, Boolean) -> Unit,
    onOpenSeriesEpisode: (Long, Long, String, Int, Boolean) -> Unit,
    showSearch: MutableState<Boolean>,
    onOpenHistoryEntry: (Long) -> Unit,
    onCloseSearch: () -> Unit,
    onRefreshHome: () -> Unit,
    homeRefreshing: Boolean,
    showFavorites: MutableState<Boolean>,
    onOpenSeries: (Long) -> Unit,
    onOpenLink: (String) -> Unit,
    homeScrolled: MutableState<Boolean>,
    onCloseSeries: () -> Unit,
    onTabSelected: (XfdmTab) -> Unit,
    avatarUrl: String?,
    announcement: HomeAnnouncement?,
    onDismissAnnouncement: () -> Unit,
    context: Context,
    onPlayerEvent: (Long, Long, String, Long, Boolean, Int, Float, Boolean, String?, Long?) -> Unit,
    onClosePlayer: () -> Unit,
    onCollapsePlayer: () -> Unit,
    onPlayerProgress: (Long, Long) -> Unit,
    valraLiaInviteId: Long,
    valraLiaInviteCode: String,
    isLoggedIn: Boolean,
    pendingTabIndex: MutableIntState,
    showValraLia: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    pendingRoomCode: MutableState<String?>,
    onCloseRoomDetail: () -> Unit,
    onCloseAnimeDetail: () -> Unit,
    playerSeriesId: MutableState<Long?>,
    playerEpisodeId: MutableState<Long?>,
    playerTitle: MutableState<String?>,
    playerPositionMs: MutableState<Long?>,
    playerAutoplay: MutableState<Boolean>,
    onDismissMediaPreview: () -> Unit,
    showNavigation: Boolean,
    onValraLiaAction: (String, Long, Long, String, Boolean) -> Unit,
    onCloseValraLia: () -> Unit,
    onPlayAnime: (Long, Long, String, Long?, Boolean) -> Unit,
    onAnimeDetailLink: (String) -> Unit,
    onRoomDetailAction: (String, Long, Long, String, Long?, Boolean) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onRequestLogin: () -> Unit,
    onMessageAction: (Long, Long, String, Long?, Boolean) -> Unit,
    selectedTab: MutableState<XfdmTab>,
    valraLiaSessionKey: MutableState<UUID>,
    animeDetailId: MutableState<Long?>,
    seriesFromRoom: MutableState<Boolean>,
    seriesFromMessages: MutableState<Boolean>,
    roomDetailId: MutableState<String?>,
    showMessages: MutableState<Boolean>,
    playerFullscreen: MutableState<Boolean>,
    playerDragOffset: MutableFloatState,
    mediaPreviewUrl: MutableState<String?>,
    mediaPreviewIndex: MutableState<Int>,
    onLibraryItemSelected: (Long, Long, String, Boolean) -> Unit,
    showHistory: MutableState<Boolean>,
    onLoginResult: (String, String, Boolean) -> Unit,
    onCloseLogin: () -> Unit,
    onHistoryPlay: (Long, Long, String, Long?, Boolean) -> Unit,
    showDownloadCenter: MutableState<Boolean>,
    downloadCenterRaised: MutableState<Boolean>,
    downloadFilter: MutableState<String?>,
    downloadSelectionMode: MutableState<Boolean>,
    downloadTabIndex: MutableIntState,
    selectedDownloadTaskId: MutableState<Long?>,
    showDownloadTask: MutableState<Boolean>,
    downloadScrollIndex: MutableIntState,
    downloadPickerRequest: MutableState<MediaDownloadPickerRequest?>,
) {
    // While settings are open they replace the whole shell, so the tabs, navigation chrome and
    // every overlay below are left out of composition, not just hidden.
    if (showSettings) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // The flags are checked in this order, so if more than one is set, WechatBinding wins
            // over About, and About wins over Operation. Root is shown only when all three are
            // false.
            val settingsContent =
                when {
                    showWechatBinding.value -> XfdmSettingsContent.WechatBinding
                    showAbout.value -> XfdmSettingsContent.About
                    showOperation.value -> XfdmSettingsContent.Operation
                    else -> XfdmSettingsContent.Root
                }
            // Keying the transition on the resolved page animates moves between settings subpages,
            // while the outer page stays in place. The State itself is passed into the layer
            // block, so the value is read when the layer is drawn rather than during composition.
            AnimatedContent(
                targetState = settingsContent,
                modifier =
                    Modifier
                        .graphicsLayer { applySettingsLayer(settingsLayerState) }
                        .shellOffset(contentOffset),
                transitionSpec = { settingsContentTransform() },
                label = "settings-about-content",
            ) { content ->
                XfdmSettingsPage(
                    settingsState,
                    versionName,
                    versionCode,
                    buildType,
                    showAbout,
                    onCheckForUpdate,
                    updateChannel,
                    onUpdateChannelChange,
                    updateState,
                    onDownloadUpdate,
                    onDismissUpdate,
                    onSubmitFeedback,
                    showWechatBinding,
                    onCloseSettings,
                    navigationBarStyle,
                    onNavigationBarStyleChange,
                    showOperation,
                    dynamicColorEnabled,
                    onDynamicColorChange,
                    autoplayEnabled,
                    onAutoplayChange,
                    themeMode,
                    onThemeModeChange,
                    cacheSizeLabel,
                    onClearCache,
                    libraryTabIndex,
                    showLibrary,
                    notificationsEnabled,
                    onNotificationsChange,
                    onLogout,
                    content,
                )
            }
        }
    } else {
        Box(modifier = Modifier.fillMaxSize()) {
            when (navigationType) {
                XfdmNavigationType.BottomBar -> {
                    val navigationPadding = xfdmBottomNavigationPadding()
                    // The glass backdrop is turned on for every style except Solid. The same
                    // backdrop is shared by both bottom bar variants below.
                    val backdrop = rememberGlassBackdrop(navigationBarStyle != XfdmNavigationBarStyle.Solid)
                    // Content registers as the glass source only while the navigation bar is
                    // shown. Without a bar there is nothing to sample it, so null is passed.
                    val contentModifier =
                        Modifier
                            .fillMaxSize()
                            .glassBackdropSource(if (showNavigation) backdrop else null)
                    // zIndex only orders siblings inside one Box. The 1f and 2f values on the
                    // overlays below rank them against each other only. Everything added later to
                    // the outer Box is still drawn above this whole Box.
                    Box(modifier = Modifier.fillMaxSize()) {
                        XfdmTabContent(
                            selectedTab.value,
                            onOpenPlayback,
                            onOpenChapter,
                            onOpenFolder,
                            onOpenCategory,
                            onOpenAnime,
                            { showSearch.value = true },
                            onOpenHistoryEntry,
                            onRefreshHome,
                            homeRefreshing,
                            { showFavorites.value = true },
                            onOpenSeries,
                            onOpenLink,
                            { scrolled -> homeScrolled.value = scrolled },
                            contentModifier,
                        )
                        // Only the bar gets the shell offset. The tab content behind it stays in
                        // place.
                        if (showNavigation) {
                            val navigationModifier =
                                Modifier
                                    .testTag("xfdm-bottom-navigation")
                                    .align(Alignment.BottomCenter)
                                    .shellOffset(contentOffset)
                                    .padding(navigationPadding)
                            // LiquidGlass and the plain bottom navigation take the same arguments,
                            // so switching style only swaps the component.
                            if (navigationBarStyle == XfdmNavigationBarStyle.LiquidGlass) {
                                XfdmLiquidBottomTabs(
                                    selectedTab.value,
                                    onTabSelected,
                                    navigationModifier,
                                    avatarUrl,
                                    backdrop,
                                )
                            } else {
                                XfdmBottomNavigation(
                                    selectedTab.value,
                                    onTabSelected,
                                    navigationModifier,
                                    avatarUrl,
                                    backdrop,
                                )
                            }
                        }
                        // With no zIndex, the search overlay is drawn by declaration order at 0f.
                        // It sits above the tab content and navigation, and below every overlay
                        // declared after it.
                        XfdmSearchOverlay(
                            showSearch.value,
                            onSearchResultSelected,
                            onCloseSearch,
                            onOpenSeries,
                            Modifier.fillMaxSize(),
                        )
                        // Resetting the key to a fresh random UUID gives the watch room a new
                        // session identity the next time this key is read.
                        XfdmValraLiaOverlay(
                            showValraLia.value,
                            onValraLiaAction,
                            onCloseValraLia,
                            onOpenSeries,
                            valraLiaSessionKey.value,
                            { valraLiaSessionKey.value = UUID.randomUUID() },
                            Modifier.fillMaxSize(),
                        )
                        XfdmAnimeDetailOverlay(
                            animeDetailId.value != null,
                            animeDetailId.value,
                            onPlayAnime,
                            onCloseAnimeDetail,
                            onAnimeDetailLink,
                            Modifier.fillMaxSize().zIndex(1f),
                        )
                        // The series detail normally sits at 0f, under the anime, room and
                        // messages overlays at 1f. When it was opened from a room or from
                        // messages, or while the watch room is showing, it is raised to 2f. That
                        // way it draws above the overlay it was opened from instead of behind it.
                        XfdmSeriesDetailOverlay(
                            openedSeriesId != null,
                            openedSeriesId,
                            seriesBackStack.size,
                            onOpenSeriesEpisode,
                            onCloseSeries,
                            onOpenSeries,
                            Modifier
                                .fillMaxSize()
                                .zIndex(
                                    if (!seriesFromRoom.value && !seriesFromMessages.value && !showValraLia.value) {
                                        0f
                                    } else {
                                        2f
                                    },
                                ),
                        )
                        XfdmRoomDetailOverlay(
                            roomDetailId.value != null,
                            roomDetailId.value,
                            onRoomDetailAction,
                            onCloseRoomDetail,
                            onOpenProfile,
                            onRequestLogin,
                            Modifier.fillMaxSize().zIndex(1f),
                        )
                        XfdmMessagesOverlay(
                            showMessages.value,
                            onMessageAction,
                            onCloseRoomDetail,
                            onOpenProfile,
                            onRequestLogin,
                            Modifier.fillMaxSize().zIndex(1f),
                        )
                    }
                }

                // On the rail layout, list-detail mode hands search and the series detail to the
                // two-pane layout, with the tab state and back stack depth. The overlays declared
                // in the single-pane branch are not composed on this path.
                XfdmNavigationType.NavigationRail -> {
                    if (useListDetailLayout) {
                        XfdmTwoPaneLayout(
                            adaptiveInfo,
                            selectedTab.value,
                            showSearch.value,
                            openedSeriesId,
                            seriesBackStack.size,
                            onOpenPlayback,
                            onSearchResultSelected,
                            onOpenChapter,
                            onOpenFolder,
                            onOpenCategory,
                            onOpenAnime,
                            onOpenSeriesEpisode,
                            { showSearch.value = true },
                            onOpenHistoryEntry,
                            onCloseSearch,
                            onRefreshHome,
                            homeRefreshing,
                            { showFavorites.value = true },
                            onOpenSeries,
                            onOpenLink,
                            { scrolled -> homeScrolled.value = scrolled },
                            onCloseSeries,
                            onTabSelected,
                            avatarUrl,
                        )
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            Row(modifier = Modifier.fillMaxSize()) {
                                // The rail takes space in the Row only when navigation is shown.
                                // Otherwise the content Box gets the full width.
                                if (showNavigation) {
                                    XfdmNavigationRail(
                                        selectedTab = selectedTab.value,
                                        onTabSelected = onTabSelected,
                                        avatarUrl = avatarUrl,
                                    )
                                }
                                // The weight makes the content fill whatever width the rail
                                // leaves. Here the shell offset goes on the tab content, not on
                                // the rail.
                                Box(
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    contentAlignment = Alignment.TopCenter,
                                ) {
                                    XfdmTabContent(
                                        selectedTab.value,
                                        onOpenPlayback,
                                        onOpenChapter,
                                        onOpenFolder,
                                        onOpenCategory,
                                        onOpenAnime,
                                        { showSearch.value = true },
                                        onOpenHistoryEntry,
                                        onRefreshHome,
                                        homeRefreshing,
                                        { showFavorites.value = true },
                                        onOpenSeries,
                                        onOpenLink,
                                        { scrolled -> homeScrolled.value = scrolled },
                                        Modifier.shellOffset(contentOffset),
                                    )
                                }
                            }
                            XfdmSearchOverlay(
                                showSearch.value,
                                onSearchResultSelected,
                                onCloseSearch,
                                onOpenSeries,
                                Modifier.fillMaxSize(),
                            )
                            XfdmValraLiaOverlay(
                                showValraLia.value,
                                onValraLiaAction,
                                onCloseValraLia,
                                onOpenSeries,
                                valraLiaSessionKey.value,
                                { valraLiaSessionKey.value = UUID.randomUUID() },
                                Modifier.fillMaxSize(),
                            )
                            XfdmAnimeDetailOverlay(
                                animeDetailId.value != null,
                                animeDetailId.value,
                                onPlayAnime,
                                onCloseAnimeDetail,
                                onAnimeDetailLink,
                                Modifier.fillMaxSize().zIndex(1f),
                            )
                            // The same raise to 2f as in the bottom bar branch, so the series
                            // detail draws above the room, messages or watch room overlay it came
                            // from.
                            XfdmSeriesDetailOverlay(
                                openedSeriesId != null,
                                openedSeriesId,
                                seriesBackStack.size,
                                onOpenSeriesEpisode,
                                onCloseSeries,
                                onOpenSeries,
                                Modifier
                                    .fillMaxSize()
                                    .zIndex(
                                        if (!seriesFromRoom.value && !seriesFromMessages.value && !showValraLia.value) {
                                            0f
                                        } else {
                                            2f
                                        },
                                    ),
                            )
                            XfdmRoomDetailOverlay(
                                roomDetailId.value != null,
                                roomDetailId.value,
                                onRoomDetailAction,
                                onCloseRoomDetail,
                                onOpenProfile,
                                onRequestLogin,
                                Modifier.fillMaxSize().zIndex(1f),
                            )
                            XfdmMessagesOverlay(
                                showMessages.value,
                                onMessageAction,
                                onCloseRoomDetail,
                                onOpenProfile,
                                onRequestLogin,
                                Modifier.fillMaxSize().zIndex(1f),
                            )
                        }
                    }
                }
            }

            // The announcement is declared outside the navigation branch, so every layout shows
            // it. At 1f it draws above the non-fullscreen player (0f) and below the full-screen
            // pages that follow.
            XfdmAnnouncementOverlay(
                announcement != null,
                announcement,
                onDismissAnnouncement,
                context::openExternalUrl,
                modifier = Modifier.fillMaxSize().zIndex(1f),
            )
            // At 0f the player draws above the navigation content because it is declared later. In
            // fullscreen it is lifted to 9f, above library (7f) and login (8f). Only a raised
            // download center (10f) still covers it.
            XfdmPlayerOverlay(
                playerSeriesId.value != null,
                playerSeriesId.value,
                playerEpisodeId.value,
                playerTitle.value,
                playerPositionMs.value,
                playerAutoplay.value,
                onPlayerEvent,
                onClosePlayer,
                { seriesId -> openSeriesFromPlayer(onCollapsePlayer, onOpenSeries, seriesId) },
                onPlayerProgress,
                Modifier.fillMaxSize().zIndex(if (playerFullscreen.value) 9f else 0f),
            )
            // The invite host and its two view models are only created while an invite id above
            // zero is present. With 0 or a negative id, nothing invite-related is composed.
            if (valraLiaInviteId > 0L) {
                val watchTogetherViewModel: WatchTogetherViewModel = hiltViewModel()
                val watchTogetherState by watchTogetherViewModel.uiState.collectAsStateWithLifecycle()
                val localContext = LocalContext.current
                val invitePreviewViewModel: ValraLiaInvitePreviewViewModel = hiltViewModel()
                val invitePreviewState by invitePreviewViewModel.previewState.collectAsStateWithLifecycle()
                ValraLiaInviteLinkHost(
                    watchTogetherViewModel,
                    watchTogetherState,
                    valraLiaInviteCode,
                    valraLiaInviteId,
                    true,
                    isLoggedIn,
                    playerSeriesId.value != null,
                    invitePreviewState,
                    invitePreviewViewModel::previewInvite,
                    invitePreviewViewModel::clearPreview,
                    { openValraLiaTab(onCollapsePlayer, onTabSelected, pendingTabIndex) },
                    { roomId, hostId ->
                        joinValraLia(
                            onCloseSettings,
                            onCloseRoomDetail,
                            onCloseAnimeDetail,
                            showSearch,
                            showValraLia,
                            showLogin,
                            pendingRoomCode,
                            playerDragOffset,
                            playerSeriesId,
                            playerEpisodeId,
                            playerTitle,
                            playerPositionMs,
                            playerAutoplay,
                            roomId,
                            hostId,
                        )
                    },
                    { link -> shareInviteLink(localContext, link) },
                )
            }
            // With no zIndex, media preview draws above the 0f player because it is declared after
            // it. A full-screen player at 9f covers it instead.
            XfdmMediaPreviewOverlay(
                mediaPreviewUrl.value != null,
                mediaPreviewUrl.value,
                mediaPreviewIndex.value,
                onDismissMediaPreview,
                Modifier.fillMaxSize(),
            )
            // Every full-screen page below slides in from the right edge over 220 ms and leaves
            // over 150 ms, with fades of the same length. The offset lambda returns the full
            // width, so each page starts and ends fully off screen.
            AnimatedVisibility(
                visible = showLibrary.value,
                modifier = Modifier.fillMaxSize().zIndex(7f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                XfdmLibraryPage(onLibraryItemSelected, showLibrary, libraryTabIndex, showFavorites, showHistory)
            }
            // Login at 8f draws above the library page (7f) and the history and download pages
            // (6f). It can be opened on top of any of them.
            AnimatedVisibility(
                visible = showLogin.value,
                modifier = Modifier.fillMaxSize().zIndex(8f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                XfdmLoginPage(onLoginResult, onCloseLogin)
            }
            // History, the non-raised download center and the download task page all share 6f.
            // Among equal zIndex values, declaration order decides, so download task draws above
            // download center, and download center above history.
            AnimatedVisibility(
                visible = showHistory.value,
                modifier = Modifier.fillMaxSize().zIndex(6f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                XfdmHistoryPage(
                    showHistory,
                    onCloseSettings,
                    showSearch,
                    showValraLia,
                    playerFullscreen,
                    playerSeriesId,
                    playerEpisodeId,
                    playerTitle,
                    playerPositionMs,
                    playerAutoplay,
                    onOpenSeries,
                    onHistoryPlay,
                )
            }
            // Raising the download center to 10f puts it above every other sibling in this Box,
            // including a full-screen player (9f) and login (8f).
            AnimatedVisibility(
                visible = showDownloadCenter.value,
                modifier = Modifier.fillMaxSize().zIndex(if (downloadCenterRaised.value) 10f else 6f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                XfdmDownloadCenterPage(
                    showDownloadCenter,
                    downloadFilter,
                    downloadSelectionMode,
                    downloadCenterRaised,
                    downloadTabIndex,
                    selectedDownloadTaskId,
                    showDownloadTask,
                    showSearch,
                    showValraLia,
                    onCollapsePlayer,
                    onOpenSeries,
                    downloadScrollIndex,
                )
            }
            // Declared after the download center at the same 6f, so a task page opened from the
            // center draws on top of it, unless the center is raised to 10f.
            AnimatedVisibility(
                visible = showDownloadTask.value,
                modifier = Modifier.fillMaxSize().zIndex(6f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                XfdmDownloadTaskPage(showDownloadTask, selectedDownloadTaskId, downloadTabIndex)
            }
            // The request is copied to a local so the null check smart-casts it. The picker's
            // dismiss sets the state back to null, which removes the picker from composition.
            val pickerRequest = downloadPickerRequest.value
            if (pickerRequest != null) {
                MediaDownloadPicker(pickerRequest, { downloadPickerRequest.value = null })
            }
        }
    }
}

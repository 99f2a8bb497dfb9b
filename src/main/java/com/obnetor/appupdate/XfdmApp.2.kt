package com.obnetor.appupdate

import adaptive.AdaptiveContentHost
import adaptive.AdaptiveInfo
import adaptive.rememberAdaptiveInfo
import androidx.compose.runtime.Composable
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import app.home.HomeAnnouncement
import java.util.UUID

// Root composable of the app. It supplies default handlers and values for its
// parameters and hands the resulting state to the adaptive content host.
@Composable
fun XfdmApp(
    analyticsTracker: AnalyticsTracker = NoOpAnalyticsTracker,
    enabled: Boolean = true,
    themeMode: XfdmThemeMode = XfdmThemeMode.System,
    onThemeModeChange: (XfdmThemeMode) -> Unit = {},
    navigationBarStyle: XfdmNavigationBarStyle = XfdmNavigationBarStyle.defaultStyle(),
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
    appUpdateState: AppUpdateState = AppUpdateState(),
    versionName: String = "",
    versionCode: Int = 0,
    buildType: String = "release",
    updateChannel: XfdmAppUpdateChannel = XfdmAppUpdateChannel.Stable,
    appMetadata: AppMetadata = AppMetadata(),
    onUpdateAction: () -> Unit = {},
    onUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit = {},
    onOpenLink: (String) -> Unit = {},
    onLoadAnnouncements: () -> Unit = {},
    onAnnouncementsLoaded: (List<*>) -> Unit = {},
    homeAnnouncement: HomeAnnouncement? = null,
    onHomeAnnouncementShown: (HomeAnnouncement) -> Unit = {},
    onHomeAnnouncementDismiss: () -> Unit = {},
    onAdPresentationBlocked: (AdPresentationBlockReason, Boolean) -> Unit = { _, _ -> },
    onAdLog: (String) -> Unit = {},
    pictureInPictureUiState: PlaybackPictureInPictureUiState = PlaybackPictureInPictureUiState(),
    onPictureInPictureSessionChange: (PlaybackPictureInPictureSession) -> Unit = {},
    pictureInPictureActive: Boolean = false,
    playerContent: (@Composable (Any?, Any?, Any?) -> Unit)? = null,
    bannerAdContent: (@Composable (Any?, Any?) -> Unit)? = null,
    nativeAdContent: (@Composable (Any?, Any?, Any?) -> Unit)? = null,
    rewardedAdContent: (@Composable (Any?, Any?, Any?, Any?) -> Unit)? = null,
    interstitialAdContent: (@Composable (Any?, Any?) -> Unit)? = null,
    splashAdContent: (@Composable (Any?, Any?) -> Unit)? = null,
    videoAdContent: (@Composable (Any?, Any?, Any?, Any?) -> Unit)? = null,
    webContent: (@Composable (Any?, Any?, Any?) -> Unit)? = null,
    splashContent: (@Composable () -> Unit)? = null,
    loginContent: (@Composable (Any?, Any?, Any?) -> Unit)? = null,
    paymentContent: (@Composable (Any?, Any?, Any?) -> Unit)? = null,
    downloadContent: (@Composable (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)? = null,
    shareContent: (@Composable (Any?, Any?, Any?) -> Unit)? = null,
    settingsHeaderContent: @Composable (Any?, Any?) -> Unit = { _, _ -> },
    developerSettingsContent: @Composable (Any?) -> Unit = {},
    aboutContent: @Composable (Any?, Any?) -> Unit = { _, _ -> },
    adaptiveInfo: AdaptiveInfo = rememberAdaptiveInfo(),
) {
    // The same adaptiveInfo goes to the host and, through the lambda, to XfdmAppContent, so both
    // read one value. When the caller supplies none, the default rememberAdaptiveInfo() is
    // evaluated in this function's composition. That default is shared by the host and the content
    // rather than created separately for each.
    AdaptiveContentHost(adaptiveInfo) {
        // Arguments are passed by position, so their order must match XfdmAppContent's parameter
        // list exactly, not the order declared above. Many neighbours share a type and would still
        // compile if swapped. navigationRequestTime, lastRefreshTime and lastSyncTime are all
        // Long. enabled, navigationTargetConsumed and pictureInPictureActive are all Boolean.
        // loginContent, paymentContent, playerContent, webContent and shareContent are all
        // three-argument composables over Any?. A swap among them would quietly route the wrong
        // value or slot. Named arguments would make such a mix-up visible if the order ever has to
        // change.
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
            developerSettingsContent,
            shareContent,
        )
    }
}

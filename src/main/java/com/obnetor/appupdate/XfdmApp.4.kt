/*
 * Declares the app's top-level route composable, whose parameters cover every app-wide setting,
 * navigation request and callback, each with a default so that a caller sets only what it needs.
 * Control runs straight through: the route obtains a NotificationViewModel through Hilt and
 * collects its UI state, then calls XfdmAppContent once. Every caller value goes on unchanged
 * under the same name, and one extra flag is computed from the notification state. Because the
 * adaptiveInfo default calls rememberAdaptiveInfo(), that default is evaluated inside the
 * composition whenever a caller omits it. The route itself holds no state beyond the collected
 * notification state.
 */
package com.obnetor.appupdate

import adaptive.AdaptiveInfo
import adaptive.rememberAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.feature.notification.NotificationViewModel
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import app.home.HomeAnnouncement
import java.util.UUID

// Route entry point: supplies defaults for the app's state and callbacks, reads the
// notification state and hands everything on to the app content.
@Composable
fun XfdmAppRoute(
  tracker: AnalyticsTracker = NoOpAnalyticsTracker.instance,
  useContentNavigation: Boolean = true,
  themeMode: XfdmThemeMode = XfdmThemeMode.System,
  onThemeModeChange: (XfdmThemeMode) -> Unit = { ignoreThemeMode(it) },
  navigationBarStyle: XfdmNavigationBarStyle = XfdmNavigationBarStyle.defaultStyle(),
  onNavigationBarStyleChange: (XfdmNavigationBarStyle) -> Unit = { ignoreNavigationBarStyle(it) },
  hideWatermark: Boolean = false,
  onHideWatermarkChange: (Boolean) -> Unit = { ignoreFlag(it) },
  useLegacyTranscodeWorkflow: Boolean = false,
  onUseLegacyTranscodeWorkflowChange: (Boolean) -> Unit = { ignoreBooleanEvent(it) },
  legacyTranscodeInherited: Boolean = true,
  onLegacyTranscodeInheritedChange: (Boolean) -> Unit = { ignoreFlag2(it) },
  onLegacyTranscodeOverrideCleared: () -> Unit = { doNothing2() },
  initialTab: XfdmTab = XfdmTab.Home,
  initialFavoriteSearchQuery: String? = null,
  favoriteSearchActive: Boolean = false,
  initialTaskId: Long? = null,
  taskStatusRequestId: Long = 0L,
  initialWorkId: UUID? = null,
  showWorkDetails: Boolean = false,
  workRequestId: Long = 0L,
  initialDownloadTagId: String? = null,
  downloadTagRequestId: Long = 0L,
  transcodeRequestUrl: String? = null,
  transcodeRequestId: Long = 0L,
  flutterUpdateStatusText: String = "\u68c0\u67e5\u662f\u5426\u6709\u65b0\u7248\u672c",
  onFlutterUpdateRetry: () -> Unit = { noOpAction() },
  flutterUpdateState: AppUpdateState = AppUpdateState(),
  updatePageCurrentVersionName: String = "",
  updatePageCurrentVersionCode: Int = 0,
  updatePageHost: String = "release",
  updatePageSelectedChannel: XfdmAppUpdateChannel = XfdmAppUpdateChannel.Stable,
  updatePageAboutInfo: AboutDeviceInfo = AboutDeviceInfo(),
  onUpdatePageCheck: () -> Unit = { noOpCallback() },
  onUpdatePageChannelChange: (XfdmAppUpdateChannel) -> Unit = { ignoreUpdateChannel(it) },
  onUpdatePageHostChange: (String) -> Unit = { ignoreText2(it) },
  onUpdatePageHostReset: () -> Unit = { doNothing() },
  onUpdatePageTagsChange: (List<String>) -> Unit = { ignoreList(it) },
  announcement: HomeAnnouncement? = null,
  onAnnouncementClosed: (HomeAnnouncement) -> Unit = { ignoreEvent(it) },
  onDownloadTerminal: () -> Unit = { unitAction() },
  onNotificationPresentationBlocked: (AdPresentationBlockReason, Boolean) -> Unit = { reason, requested -> ignoreBlockReason(reason, requested) },
  onNotificationInputRequested: (String) -> Unit = { ignoreText(it) },
  pictureInPictureUiState: PlaybackPictureInPictureUiState = PlaybackPictureInPictureUiState(),
  onReleasePictureInPictureSession: (PlaybackPictureInPictureSession) -> Unit = { ignorePlayer(it) },
  adaptiveInfo: AdaptiveInfo = rememberAdaptiveInfo(),
) {
  // hiltViewModel resolves the view model from the nearest ViewModelStoreOwner, so repeated
  // recompositions reuse the same instance rather than creating a new one.
  // collectAsStateWithLifecycle collects uiState only while the lifecycle is at least STARTED, and
  // the value keeps its last collected state otherwise. Because of the by delegate, each read of
  // notificationState reads the underlying State, so any new emission with a changed unread count
  // recomposes this route and recomputes the flag passed below.
  val notificationState by hiltViewModel<NotificationViewModel>()
    .uiState.collectAsStateWithLifecycle()
  // Apart from hasConfirmedNotificationRisk, each argument is forwarded under the same name, so a
  // new parameter added to the route must also be added to this call, or the content never sees
  // the caller's value. The derived flag comes only from notificationState.unreadCount and is true
  // for any count above zero: an unread count of 0 passes false, and an unread count of 3 passes
  // true. Nothing the caller supplies affects that flag, so the caller cannot override it from
  // outside. It changes only when NotificationViewModel emits a new state, which then triggers a
  // recomposition of this route.
  XfdmAppContent(
    tracker = tracker,
    useContentNavigation = useContentNavigation,
    themeMode = themeMode,
    onThemeModeChange = onThemeModeChange,
    navigationBarStyle = navigationBarStyle,
    onNavigationBarStyleChange = onNavigationBarStyleChange,
    hideWatermark = hideWatermark,
    onHideWatermarkChange = onHideWatermarkChange,
    useLegacyTranscodeWorkflow = useLegacyTranscodeWorkflow,
    onUseLegacyTranscodeWorkflowChange = onUseLegacyTranscodeWorkflowChange,
    legacyTranscodeInherited = legacyTranscodeInherited,
    onLegacyTranscodeInheritedChange = onLegacyTranscodeInheritedChange,
    onLegacyTranscodeOverrideCleared = onLegacyTranscodeOverrideCleared,
    initialTab = initialTab,
    initialFavoriteSearchQuery = initialFavoriteSearchQuery,
    favoriteSearchActive = favoriteSearchActive,
    initialTaskId = initialTaskId,
    taskStatusRequestId = taskStatusRequestId,
    initialWorkId = initialWorkId,
    showWorkDetails = showWorkDetails,
    workRequestId = workRequestId,
    initialDownloadTagId = initialDownloadTagId,
    downloadTagRequestId = downloadTagRequestId,
    transcodeRequestUrl = transcodeRequestUrl,
    transcodeRequestId = transcodeRequestId,
    flutterUpdateStatusText = flutterUpdateStatusText,
    onFlutterUpdateRetry = onFlutterUpdateRetry,
    flutterUpdateState = flutterUpdateState,
    updatePageCurrentVersionName = updatePageCurrentVersionName,
    updatePageCurrentVersionCode = updatePageCurrentVersionCode,
    updatePageHost = updatePageHost,
    updatePageSelectedChannel = updatePageSelectedChannel,
    updatePageAboutInfo = updatePageAboutInfo,
    onUpdatePageCheck = onUpdatePageCheck,
    onUpdatePageChannelChange = onUpdatePageChannelChange,
    onUpdatePageHostChange = onUpdatePageHostChange,
    onUpdatePageHostReset = onUpdatePageHostReset,
    onUpdatePageTagsChange = onUpdatePageTagsChange,
    announcement = announcement,
    onAnnouncementClosed = onAnnouncementClosed,
    onDownloadTerminal = onDownloadTerminal,
    onNotificationPresentationBlocked = onNotificationPresentationBlocked,
    onNotificationInputRequested = onNotificationInputRequested,
    pictureInPictureUiState = pictureInPictureUiState,
    onReleasePictureInPictureSession = onReleasePictureInPictureSession,
    hasConfirmedNotificationRisk = notificationState.unreadCount > 0,
    adaptiveInfo = adaptiveInfo,
  )
}

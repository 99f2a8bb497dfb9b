/*
 * The main activity hosts the Compose UI and settles what blocks it before the app itself is
 * shown. Settings, consent, update state and announcement data are collected into an
 * AppInterruptionSnapshot. InterruptionResolver turns that snapshot into at most one interruption
 * and an ad block reason, and only the content slot renders XfdmApp. Deep-link intents are parsed
 * into four state flows, each request tagged with a rising sequence number. Picture-in-picture is
 * driven by the playback session registered through setPipPlayback: it shapes the PiP params and
 * remote actions, and its broadcasts come back to pipActionReceiver. Lifecycle callbacks forward
 * foreground, background and pause events to the coordinators and the ad presenter.
 */
package com.obnetor.appupdate

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.PictureInPictureUiState
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Rational
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.badge.service.BadgeRepositoryAdapter
import app.session.resolveAvatar
import usecase.ReleaseCastClient
import app.home.HomeAnnouncement
import app.ui.edgetoedge.enableEdgeToEdge
import app.ui.edgetoedge.isSystemInDarkMode
import com.obnetor.xfdm.acceptPrivacyPolicy
import com.obnetor.xfdm.saveDoubleTapSideSeek
import com.obnetor.xfdm.saveLockHls1080p
import com.obnetor.xfdm.saveNavigationBarStyle
import com.obnetor.xfdm.saveThemeMode
import com.obnetor.xfdm.saveWhatsNewLastSeenVersion
import com.obnetor.xfdm.setPersonalizedAdsConsent
import com.obnetor.xfdm.suppressHomePopupAnnouncement
import com.obnetor.xfdm.withdrawAndKill
import com.obnetor.xfdm.withdrawPrivacyPolicyAndExit
import com.obnetor.xfdm.ad.AdPresenter
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.update.UpdateChecker
import com.obnetor.xfdm.core.update.UpdateTraceLogger
import com.obnetor.xfdm.domain.model.update.AppUpdateChannel
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import theme.XfdmTheme
import com.obnetor.xfdm.core.ui.R as CoreUiR

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Its activeFlow feeds the brandStartupShowing flag in the interruption snapshot, and the
     * content waits on it through awaitBrandStartup.
     */
    @Inject
    lateinit var brandStartupSession: BrandStartupSession

    @Inject
    lateinit var userPreferencesRepository: UserPreferencesRepository

    @Inject
    lateinit var observeCurrentUserUseCase: ObserveSessionUseCase
    @Inject
    lateinit var notificationCoordinator: NotificationCoordinator
    @Inject
    lateinit var appUpdateCoordinator: AppUpdateCoordinator
    @Inject
    lateinit var openPanelStartupCoordinator: OpenPanelStartupCoordinator
    @Inject
    lateinit var analyticsReporter: AnalyticsTracker
    @Inject
    lateinit var problemReporter: ProblemReporter
    /**
     * The only use here is as the key of the LaunchedEffect that loads the installation id into
     * deviceInfo.
     */
    @Inject
    lateinit var installationIdProvider: UpdateChecker
    @Inject
    internal lateinit var establishClientTrustSession: BadgeRepositoryAdapter
    @Inject
    lateinit var adActivityHost: AdPresenter
    @Inject
    lateinit var releaseCast: ReleaseCastClient
    @Inject
    lateinit var applicationScope: CoroutineScope

    /**
     * Obtained through viewModels, so it outlives configuration changes. It is the single source
     * of uiState and appBuildInfo for both the update interruption and the settings passed to
     * XfdmApp.
     */
    internal val appUpdateViewModel: AppUpdateViewModel by viewModels()
    /**
     * Turns PiP events into a PictureInPicturePlaybackAction. It is cleared whenever a remote
     * action arrives and reset when the playback session goes away.
     */
    private val pipController = PictureInPictureController()
    /**
     * Written when PiP mode changes and when enterPip starts a request. enterPipOnStop reads
     * isTransitioning so that a stop arriving mid-transition does not pause playback.
     */
    private val pipStateFlow = MutableStateFlow(PlaybackPictureInPictureUiState())
    /**
     * Null while no playback screen is registered. Every PiP path returns early in that case or
     * builds params with no actions and auto-enter off.
     */
    private var pipPlayback: PlaybackPictureInPictureSession? = null

    /**
     * Receives the broadcasts sent by the PiP remote actions. They are ignored when no session is
     * registered, and any action value other than the two handled ones does nothing.
     */
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val playback = pipPlayback ?: return
            // The pending PiP state is cleared before the session is told to play or pause.
            pipController.clearPendingPip()
            when (intent?.getStringExtra(EXTRA_PICTURE_IN_PICTURE_ACTION)) {
                "play" -> playback.onPlay()
                "pause" -> playback.onPause()
            }
        }
    }

    /**
     * Each flow keeps only the latest deep-link request of its kind. It stays null until an intent
     * carries one, and XfdmApp receives the unpacked fields.
     */
    private val numberFlow = MutableStateFlow<NetworkEntryPoint?>(null)
    private val uuidFlow = MutableStateFlow<XfdmNotificationDeepLinkRequest?>(null)
    private val textFlow = MutableStateFlow<ValraLiaDeepLinkRequest?>(null)
    private val linkFlow = MutableStateFlow<XfdmPaymentDeepLinkRequest?>(null)
    /**
     * These counters are incremented before each emit, so the first request of a kind gets key 1.
     * Repeating the same id still produces a new value, which a StateFlow would otherwise drop as
     * equal. They are not saved across recreation.
     */
    private var playbackSeq = 0L
    private var announcementSeq = 0L
    private var whatsNewSeq = 0L
    private var updateSeq = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any content so that PiP actions have a receiver; onDestroy unregisters
        // it.
        registerPipActionReceiver()

        // Sets the system bars from the system theme for the first frame; the SideEffect in the
        // content later corrects them for the chosen theme.
        enableEdgeToEdge(isSystemInDarkMode())

        // Installed before setContent so that the very first frame is already held until insets
        // arrive.
        installInsetsListener()
        // Runs on the injected application scope rather than lifecycleScope.
        appUpdateCoordinator.start(applicationScope)

        // Check launch extras
        if (savedInstanceState == null) handleIntentExtras(intent)

        // Every preference flow is collected with an initial value. null means not yet loaded and
        // is kept distinct from a real false.
        setContent {
            val themeMode by userPreferencesRepository.themeModeFlow
                .collectAsStateWithLifecycle(initialValue = XfdmThemeMode.System)
            val navigationBarStyle by userPreferencesRepository.navigationBarStyleFlow
                .collectAsStateWithLifecycle(initialValue = XfdmNavigationBarStyle.Default)
            val autoPlayEnabled by userPreferencesRepository.playerDoubleTapSideSeekFlow
                .collectAsStateWithLifecycle(initialValue = false)
            val backgroundPlayEnabled by userPreferencesRepository.playerLockHls1080pFlow
                .collectAsStateWithLifecycle(initialValue = false)
            // Keyed on the repository so the mapped flow is not rebuilt, and its collection
            // restarted, on every recomposition. A null accepted version maps to false.
            val privacyConsentAcceptedState = remember(userPreferencesRepository) {
                userPreferencesRepository.privacyPolicyAcceptedVersionFlow.map { it != null }
            }.collectAsStateWithLifecycle(initialValue = null)
            val privacyConsentAccepted by privacyConsentAcceptedState
            val analyticsEnabledState = userPreferencesRepository.personalizedAdsConsentFlow
                .collectAsStateWithLifecycle(initialValue = false)
            val analyticsEnabled by analyticsEnabledState
            val openPanelStartupState by openPanelStartupCoordinator.state.collectAsStateWithLifecycle()
            val appUpdateUiState by appUpdateViewModel.uiState.collectAsStateWithLifecycle()
            val savedUpdateChannel by userPreferencesRepository.appUpdateChannelFlow
                .collectAsStateWithLifecycle(initialValue = null)
            // Without a saved choice, follow the channel this build was released on.
            val updateChannel = savedUpdateChannel
                ?: when (parseBuildChannel(appUpdateViewModel.appBuildInfo.buildChannel)) {
                    // The parsed build channel picks the matching update channel when no choice
                    // has been saved.
                    AppUpdateChannel.Stable -> XfdmAppUpdateChannel.Stable
                    AppUpdateChannel.Beta -> XfdmAppUpdateChannel.Beta
                }

            // Starts as null; deviceInfo is rebuilt once loadAppDeviceId fills it in.
            val installationIdState = remember { mutableStateOf<String?>(null) }
            val installationId by installationIdState
            LaunchedEffect(installationIdProvider) { loadAppDeviceId(installationIdState) }
            val deviceInfo = remember(installationId) {
                val brand = Build.BRAND.orEmpty().ifBlank { "" }
                val model = Build.MODEL.orEmpty().ifBlank { "" }
                // The version label is built from release and SDK level, so release 14 on API 34
                // reads "14 (API 34)".
                AppAboutDeviceInfo(brand, model, "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", installationId)
            }

            // Saved across recreation, so a postponed update dialog stays dismissed after
            // rotation. The state holder itself is handed to observeUpdateStatus.
            val updateDialogDismissedState = rememberSaveable { mutableStateOf(false) }
            var updateDialogDismissed by updateDialogDismissedState
            LaunchedEffect(appUpdateViewModel) { observeUpdateStatus(updateDialogDismissedState) }
            // Restarts whenever either flag changes, so consent is re-applied on each change. The
            // holders are passed so the current values are read.
            LaunchedEffect(privacyConsentAccepted, analyticsEnabled) {
                applyPrivacyConsent(privacyConsentAcceptedState, analyticsEnabledState)
            }
            LaunchedEffect(observeCurrentUserUseCase) {
                // Each session emission reloads badges for as long as this composition lives.
                observeCurrentUserUseCase.observeSession().collect { establishClientTrustSession.loadBadges() }
            }

            val systemInDarkTheme = isSystemInDarkTheme()
            val darkTheme = when (themeMode) {
                XfdmThemeMode.System -> systemInDarkTheme
                XfdmThemeMode.Light -> false
                XfdmThemeMode.Dark -> true
            }

            // Starts true and is cleared by the notification gate's callback, whatever the result.
            var notificationPermissionPending by rememberSaveable { mutableStateOf(true) }
            var whatsNewConsumed by rememberSaveable { mutableStateOf(false) }
            val lastSeenWhatsNewVersionState = userPreferencesRepository.whatsNewLastSeenVersionFlow
                .collectAsStateWithLifecycle(initialValue = null)
            val lastSeenWhatsNewVersion by lastSeenWhatsNewVersionState
            // Both remembers read the version and its highlights once per composition lifetime.
            val currentVersionName = remember { appUpdateViewModel.appBuildInfo.versionName }
            val whatsNewItems = remember { ReleaseNotesProvider.highlightsFor(currentVersionName) }
            LaunchedEffect(lastSeenWhatsNewVersion) {
                recordWhatsNewVersion(lastSeenWhatsNewVersionState, currentVersionName)
            }
            // Example: last seen "1.2", current "1.3", non-empty highlights and not yet consumed
            // gives true. A null or empty last-seen version gives false, as does one equal to the
            // current version.
            val showWhatsNew = !whatsNewConsumed &&
                !lastSeenWhatsNewVersion.isNullOrEmpty() &&
                lastSeenWhatsNewVersion != currentVersionName &&
                whatsNewItems.isNotEmpty()

            // Once any popup has been handled, this saved flag stops further popups for the rest
            // of the session.
            var homePopupConsumed by rememberSaveable { mutableStateOf(false) }
            var shownAnnouncement by rememberSaveable(stateSaver = SAVER) {
                mutableStateOf<HomeAnnouncement?>(null)
            }
            // Filled by XfdmApp's loader callback. It is kept only with remember, unlike
            // announcementsLoaded, so it is not restored after recreation.
            var pendingAnnouncements by remember { mutableStateOf(emptyList<HomeAnnouncement>()) }
            var announcementsLoaded by rememberSaveable { mutableStateOf(false) }
            // Fixed at first composition as an ISO yyyy-MM-dd string. It is compared with the
            // stored dismissal date and passed along when saving a suppression.
            val today = remember { LocalDate.now(ZoneId.systemDefault()).toString() }
            val announcementDismissals by userPreferencesRepository.homePopupAnnouncementSuppressionFlow
                .collectAsStateWithLifecycle(initialValue = null)
            // Dismissals only count for the day they were made.
            val dismissedToday = announcementDismissals?.takeIf { it.localDate == today }?.announcementIds ?: emptySet()
            // While dismissals are still null (loading), no popup is chosen. Example: pending [a,
            // b] with a dismissed today yields b; a dismissal stored for another day is ignored.
            val popupAnnouncement = if (!homePopupConsumed && announcementDismissals != null) {
                pendingAnnouncements.firstOrNull { it.id !in dismissedToday }
            } else {
                null
            }

            val brandStartupShowing by brandStartupSession.activeFlow.collectAsStateWithLifecycle()
            LaunchedEffect(brandStartupSession) { awaitBrandStartup() }
            // The arguments are positional, so their order must match the snapshot constructor.
            // The announcement readiness flag needs both the load callback and the dismissal flow
            // to have delivered.
            val interruptionInput = AppInterruptionSnapshot(
                privacyConsentAccepted,
                appUpdateUiState,
                notificationPermissionPending,
                updateDialogDismissed,
                showWhatsNew,
                lastSeenWhatsNewVersion != null,
                popupAnnouncement != null,
                announcementsLoaded && announcementDismissals != null,
                shownAnnouncement != null,
                brandStartupShowing,
            )
            // Null means nothing interrupts and only the content slot is shown.
            val interruption = InterruptionResolver.resolveInterruption(interruptionInput)
            // Keyed on the interruption, so each change is tracked once rather than on every
            // recomposition.
            LaunchedEffect(interruption) {
                if (interruption != null) analyticsReporter.trackInterruption(interruption)
            }
            // Computed from the same snapshot, so ad blocking always matches the current
            // interruption state.
            val adBlockReason = InterruptionResolver.resolveBlockReason(interruptionInput)
            // The brand startup screen has its own background, so the bar icons follow its brightness.
            val darkSystemBars = if (interruption == AppInterruption.BrandStartup) {
                // A background with luminance below 0.5 counts as dark and is passed on as dark
                // bars.
                colorResource(R.color.brand_startup_background).luminance() < 0.5f
            } else {
                darkTheme
            }
            // Runs after every successful composition, so the bar style and the ad block reason
            // follow the latest state.
            SideEffect {
                this@MainActivity.enableEdgeToEdge(darkSystemBars)
                adActivityHost.setBlockReason(adBlockReason)
            }

            // Shared by the update interruption and the settings screen. It hides the dialog
            // locally and tells the view model to postpone.
            val postponeUpdate: () -> Unit = {
                updateDialogDismissed = true
                appUpdateViewModel.postpone()
            }
            // Hides the dialog at once through the saved flag, then persists the version in the
            // background so it stays hidden on later launches.
            val consumeWhatsNew: () -> Unit = {
                whatsNewConsumed = true
                lifecycleScope.launch { saveWhatsNewLastSeenVersion(currentVersionName) }
            }
            // Removes the announcement from the pending list and, since homePopupConsumed is set,
            // no second popup follows this session. The suppression is persisted for today only
            // when dismissForToday is true.
            val consumeHomePopupAnnouncement: (HomeAnnouncement, Boolean) -> Unit = { announcement, dismissForToday ->
                homePopupConsumed = true
                pendingAnnouncements = pendingAnnouncements.filter { it.id != announcement.id }
                if (dismissForToday) {
                    lifecycleScope.launch { suppressHomePopupAnnouncement(announcement, today) }
                }
            }

            XfdmTheme(darkTheme = darkTheme) {
                // The interruption picks which slot lambda is composed; the trailing lambda is the
                // normal app content.
                XfdmAppInterruptionHost(
                    interruption,
                    {
                        // Accepting or withdrawing runs in lifecycleScope; withdrawing also ends
                        // the app through the called helper.
                        PrivacyConsentGate(
                            privacyConsentAccepted,
                            { lifecycleScope.launch { acceptPrivacyPolicy(this@MainActivity) } },
                            { lifecycleScope.launch { withdrawPrivacyPolicyAndExit(this@MainActivity) } },
                        ) {}
                    },
                    {
                        // Starting the update and opening permission settings both go through
                        // onDownloadClick, so the view model decides which step applies.
                        AppUpdateInterruption(
                            appUpdateUiState,
                            appUpdateViewModel.appBuildInfo.versionName,
                            onDismissOptional = postponeUpdate,
                            onStartUpdate = { onDownloadClick() },
                            onCancelUpdate = appUpdateViewModel::cancelDownload,
                            onRetryUpdate = appUpdateViewModel::retry,
                            onOpenPermissionSettings = { onDownloadClick() },
                            onConfirmInstall = { onInstallClick() },
                            onOpenNetworkSettings = { openWirelessSettings() },
                            onExit = ::finish,
                        )
                    },
                    {
                        // Closing the dialog calls consumeWhatsNew, which persists the current
                        // version.
                        WhatsNewDialog(appUpdateViewModel.appBuildInfo.versionName, whatsNewItems, consumeWhatsNew)
                    },
                    {
                        // The second callback also records the announcement as shown, which
                        // XfdmApp receives and the snapshot reads as shownAnnouncement.
                        if (popupAnnouncement != null) {
                            HomeAnnouncementDialog(
                                popupAnnouncement,
                                { dismissForToday -> consumeHomePopupAnnouncement(popupAnnouncement, dismissForToday) },
                                { dismissForToday ->
                                    consumeHomePopupAnnouncement(popupAnnouncement, dismissForToday)
                                    shownAnnouncement = popupAnnouncement
                                },
                            )
                        }
                    },
                    {
                        // The pending flag is cleared on any result; notifications are refreshed
                        // only when permission was granted.
                        XfdmNotificationPermissionGate({ granted ->
                            notificationPermissionPending = false
                            if (granted) {
                                notificationCoordinator.refresh()
                            }
                        }) {}
                    },
                    Modifier,
                    {
                        // reportFullyDrawn is handed to the brand startup screen so it reports
                        // when drawing is complete.
                        BrandStartupScreen(::reportFullyDrawn)
                    },
                ) {
                    // Each deep-link flow is unpacked below into an id and a request key. A
                    // missing request passes null and key 0.
                    val currentUser by observeCurrentUserUseCase.observeSession()
                        .collectAsStateWithLifecycle(initialValue = null)
                    val networkEntry by numberFlow.collectAsStateWithLifecycle(initialValue = null)
                    val notificationRequest by uuidFlow.collectAsStateWithLifecycle(initialValue = null)
                    val paymentRequest by linkFlow.collectAsStateWithLifecycle(initialValue = null)
                    val valraLiaRequest by textFlow.collectAsStateWithLifecycle(initialValue = null)
                    val pipUiState by pipStateFlow.collectAsStateWithLifecycle()
                    // Arguments are positional. A notification request without an id becomes a
                    // separate flag, so an open-list request stays distinct from one for a
                    // specific notification.
                    XfdmApp(
                        analyticsReporter,
                        openPanelStartupState == OpenPanelStartupState.Active,
                        themeMode,
                        { selectedMode ->
                            lifecycleScope.launch { saveThemeMode(selectedMode) }
                        },
                        navigationBarStyle,
                        { style ->
                            lifecycleScope.launch { saveNavigationBarStyle(style) }
                        },
                        autoPlayEnabled,
                        { enabled ->
                            lifecycleScope.launch { saveDoubleTapSideSeek(enabled) }
                        },
                        backgroundPlayEnabled,
                        { enabled ->
                            lifecycleScope.launch { saveLockHls1080p(enabled) }
                        },
                        analyticsEnabled,
                        { enabled ->
                            lifecycleScope.launch { setPersonalizedAdsConsent(this@MainActivity, enabled) }
                        },
                        { lifecycleScope.launch { withdrawAndKill(this@MainActivity) } },
                        XfdmTab.Home,
                        currentUser?.resolveAvatar(),
                        currentUser != null,
                        networkEntry?.entryId,
                        networkEntry?.sequence ?: 0L,
                        notificationRequest?.notificationId,
                        notificationRequest != null && notificationRequest?.notificationId == null,
                        notificationRequest?.requestKey ?: 0L,
                        paymentRequest?.tradeNo,
                        paymentRequest?.requestKey ?: 0L,
                        valraLiaRequest?.code,
                        valraLiaRequest?.requestKey ?: 0L,
                        appUpdateUiState.statusText,
                        appUpdateViewModel::checkForUpdates,
                        appUpdateUiState,
                        appUpdateViewModel.appBuildInfo.versionName,
                        appUpdateViewModel.appBuildInfo.versionCode,
                        appUpdateViewModel.appBuildInfo.buildChannel,
                        updateChannel,
                        deviceInfo,
                        postponeUpdate,
                        { channel ->
                            lifecycleScope.launch { userPreferencesRepository.setAppUpdateChannel(channel) }
                        },
                        { text -> copyToClipboard(text) },
                        ::enterPip,
                        { announcements ->
                            pendingAnnouncements = announcements
                            // Set even when the list is empty, so the snapshot can tell that
                            // loading finished with nothing to show.
                            announcementsLoaded = true
                        },
                        shownAnnouncement,
                        { shownAnnouncement = it },
                        { shownAnnouncement = null },
                        adActivityHost::setBlocking,
                        adActivityHost::setActivePageInstance,
                        pipUiState,
                        ::setPipPlayback,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads see the newest one before its extras are
        // handled.
        setIntent(intent)
        handleIntentExtras(intent)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onBackground in onStop; the notification refresh is paired with pause there
        // as well.
        appUpdateCoordinator.onForeground()
        notificationCoordinator.refresh()
    }

    override fun onPause() {
        // The ad presenter is paused before the framework pause, mirroring onResume where it
        // resumes after.
        adActivityHost.onPause(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adActivityHost.onResume(this)
        UpdateTraceLogger.info("activity_resume")
        // Update state is read again on every resume, not only at creation.
        appUpdateViewModel.refresh()
    }

    override fun onStop() {
        // Playback is paused here unless PiP is active or starting.
        appUpdateCoordinator.onBackground()
        enterPipOnStop()
        notificationCoordinator.pause()
        super.onStop()
    }

    override fun onDestroy() {
        // Cast is released only when the activity is truly finishing. runCatching keeps a failure
        // from skipping the receiver unregistration.
        if (!isChangingConfigurations) runCatching { releaseCast.release() }
        unregisterReceiver(pipActionReceiver)
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Any mode change clears the transitioning flag that enterPip set.
        pipStateFlow.value = PlaybackPictureInPictureUiState(isInPictureInPictureMode, false)
        if (!isInPictureInPictureMode) {
            // On leaving PiP, the controller decides from whether the activity is still started; a
            // Pause result tells the session to stop, and params are refreshed afterwards.
            val action = pipController.onBackgroundPlayback(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            if (action == PictureInPicturePlaybackAction.Pause) {
                pipPlayback?.onSystemPause?.invoke()
            }
            updatePipParams()
        }
    }

    override fun onPictureInPictureUiStateChanged(pipState: PictureInPictureUiState) {
        super.onPictureInPictureUiStateChanged(pipState)
        // From API 31, stashing the PiP window passes the playing state to the controller and
        // unstashing resumes; the returned action is applied to the session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isInPictureInPictureMode) {
            val playback = pipPlayback ?: return
            when (
                if (pipState.isStashed) {
                    pipController.onPipModeChanged(playback.isPlaying)
                } else {
                    pipController.onResumeFromPip()
                }
            ) {
                PictureInPicturePlaybackAction.Pause -> playback.onSystemPause()
                PictureInPicturePlaybackAction.Resume -> playback.onSystemResume()
                PictureInPicturePlaybackAction.None -> Unit
            }
        }
    }
    override fun onUserLeaveHint() {
        val playback = pipPlayback
        // Below API 31 the params cannot auto-enter, so PiP is entered by hand when the user
        // leaves while playback allows it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && playback != null && isAutoEnterAllowed(playback)) {
            enterPip()
        }
        super.onUserLeaveHint()
    }

    // Holds drawing until the first window insets arrive, or until the deadline passes.
    private fun installInsetsListener() {
        // The listener marks insets as seen, removes itself so later insets take the default path,
        // and still dispatches this first set to the view.
        val root = window.decorView
        // A mutable box shared between the insets lambda and PreDrawGate.
        val insetsApplied = Ref.BooleanRef()
        root.setOnApplyWindowInsetsListener { view, insets ->
            insetsApplied.element = true
            view.setOnApplyWindowInsetsListener(null)
            view.onApplyWindowInsets(insets)
        }
        // With a 500 ms timeout, drawing starts at the latest 500 ms after setup even if no insets
        // ever arrive.
        val deadline = SystemClock.uptimeMillis() + INSETS_WAIT_TIMEOUT_MS
        root.viewTreeObserver.addOnPreDrawListener(PreDrawGate(deadline, insetsApplied, root))
    }

    private fun registerPipActionReceiver() {
        val filter = IntentFilter(ACTION_PICTURE_IN_PICTURE_CONTROL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered not exported. Both branches require the
            // sender to hold the package-scoped permission.
            registerReceiver(pipActionReceiver, filter, getPipControlPermission(), null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pipActionReceiver, filter, getPipControlPermission(), null)
        }
    }

    private fun getPipControlPermission(): String = "$packageName.permission.INTERNAL_PICTURE_IN_PICTURE_CONTROL"

    /**
     * Clearing the session also resets the controller. The params are refreshed either way, so
     * actions and auto-enter match the current session.
     */
    private fun setPipPlayback(playback: PlaybackPictureInPictureSession?) {
        pipPlayback = playback
        if (playback == null) {
            pipController.resetPip()
        }
        updatePipParams()
    }

    fun enterPip() {
        pipPlayback ?: return
        if (isInPictureInPictureMode) return
        // Marked as transitioning before the request so a stop during the transition does not
        // pause playback.
        pipStateFlow.value = PlaybackPictureInPictureUiState(isActive = false, isTransitioning = true)
        // A false result or an exception restores the default state, since no mode change callback
        // will clear the flag.
        if (!runCatching { enterPictureInPictureMode(buildPipParams()) }.getOrDefault(false)) {
            pipStateFlow.value = PlaybackPictureInPictureUiState()
        }
    }

    // Pauses playback when the activity stops outside of picture-in-picture.
    fun enterPipOnStop() {
        if (!isInPictureInPictureMode && !pipStateFlow.value.isTransitioning) {
            pipPlayback?.onSystemPause?.invoke()
        }
    }

    /**
     * Auto-enter needs playback in progress and the session's own opt-in.
     */
    private fun isAutoEnterAllowed(playback: PlaybackPictureInPictureSession): Boolean = playback.isPlaying && playback.autoEnterOnLeave

    /**
     * Exceptions from setting params are caught and ignored.
     */
    private fun updatePipParams() = runCatching { setPictureInPictureParams(buildPipParams()) }

    /**
     * The aspect ratio is always 16:9. The source hint is set only for a non-empty rect, and
     * auto-enter is false without a session.
     */
    private fun buildPipParams(): PictureInPictureParams {
        val playback = pipPlayback
        return PictureInPictureParams.Builder()
            .setAspectRatio(pipAspectRatio)
            .setActions(playback?.let(::buildPipActions) ?: emptyList())
            .apply {
                playback?.sourceRect?.takeIf { !it.isEmpty }?.let { setSourceRectHint(it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAutoEnterEnabled(playback?.let(::isAutoEnterAllowed) == true)
                    setSeamlessResizeEnabled(true)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && playback != null) {
                    setTitle(playback.title)
                    playback.subtitle?.let { setSubtitle(it) }
                }
            }
            .build()
    }

    private fun buildPipActions(playback: PlaybackPictureInPictureSession): List<RemoteAction> {
        val action = if (playback.isPlaying) "" else ""
        val title = if (playback.isPlaying) "" else ""
        // The single action shows pause while playing and play otherwise.
        val icon = if (playback.isPlaying) CoreUiR.drawable.ic_mc_pause else CoreUiR.drawable.ic_mc_play
        // setPackage keeps the broadcast inside this app.
        val intent = Intent(ACTION_PICTURE_IN_PICTURE_CONTROL).setPackage(packageName).putExtra(EXTRA_PICTURE_IN_PICTURE_ACTION, action)
        // The request code comes from the action extra. FLAG_UPDATE_CURRENT replaces the extras of
        // a matching existing PendingIntent, and FLAG_IMMUTABLE keeps the system from altering
        // them.
        val pending = PendingIntent.getBroadcast(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return listOf(RemoteAction(Icon.createWithResource(this, icon), title, title, pending))
    }

    // Each request gets a fresh sequence number so repeated deep links are still delivered.
    private fun handleIntentExtras(intent: Intent?) {
        // Example: a parsed id with playbackSeq at 2 emits that id with key 3.
        intent?.parseAnimeIdFromIntent()?.let { playbackSeq++; numberFlow.value = NetworkEntryPoint(it.toLong(), playbackSeq) }
        intent?.parseNotificationRequest()?.let { announcementSeq++; uuidFlow.value = XfdmNotificationDeepLinkRequest(it.notificationId, announcementSeq) }
        intent?.parseValraLiaRequest()?.let { whatsNewSeq++; textFlow.value = ValraLiaDeepLinkRequest(it.code, whatsNewSeq) }
        // An empty trade number is passed on as null.
        intent?.parsePaymentResult()?.let {
            updateSeq++
            linkFlow.value = XfdmPaymentDeepLinkRequest(it.tradeNo?.takeIf(String::isNotEmpty), updateSeq)
        }
    }

    /**
     * Both clicks hand the activity to the view model, which performs the step.
     */
    private fun onDownloadClick() = appUpdateViewModel.download(this)
    private fun onInstallClick() = appUpdateViewModel.install(this)
    private fun openWirelessSettings() = startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))

    private fun copyToClipboard(text: String) {
        // Does nothing if the clipboard service is unavailable.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("", text))
    }

    /**
     * Returning false from onPreDraw cancels the frame. Calling invalidate schedules another pass,
     * so the check repeats until insets arrive or the deadline passes, and then the gate removes
     * itself. Example: with insets at 120 ms, the next pass draws normally.
     */
    private class PreDrawGate(
        private val deadline: Long,
        private val applied: Ref.BooleanRef,
        private val root: View,
    ) : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            if (applied.element || SystemClock.uptimeMillis() >= deadline) {
                root.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
            root.invalidate()
            return false
        }
    }

    companion object {
        private val pipAspectRatio = Rational(16, 9)
        /**
         * The longest time, in milliseconds, that the first draw waits for insets.
         */
        private const val INSETS_WAIT_TIMEOUT_MS = 500L
        private const val ACTION_PICTURE_IN_PICTURE_CONTROL = "com.example.xfdm.action.PICTURE_IN_PICTURE_CONTROL"
        /**
         * The extra key that carries the play or pause command from a remote action to
         * pipActionReceiver.
         */
        private const val EXTRA_PICTURE_IN_PICTURE_ACTION = "picture_in_picture_action"
    }
}

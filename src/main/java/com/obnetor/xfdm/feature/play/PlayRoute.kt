package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import android.content.res.Configuration
import android.graphics.Rect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import app.cast.PlayCastHost
import app.cast.PlayCastRemote
import app.cast.casting
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaPlayRoomHost
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaPlayScope
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaPlayerSync
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModel
import com.obnetor.xfdm.feature.play.watchtogether.rememberValraLiaPlayRoom
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import app.brasanex.StreamResult
import com.obnetor.xfdm.core.media.PlaybackMediaType
import com.obnetor.xfdm.core.media.danmaku.DanmakuSyncController
import com.obnetor.xfdm.core.media.danmaku.MediaDanmakuMode
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.media.player.PlaybackProgressSnapshot
import com.obnetor.xfdm.core.media.player.PlayerSurface
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.detail.FavoriteStatusPickerSheet
import dravovex.OperationalAdMaterial
import kotlinx.coroutines.delay
import playback.PlaySession

/**
 * The play page: the player of the chosen episode with its title, status and episode controls.
 * The episode and resume point come from the caller (detail, history or a deep link).
 */
@Composable
fun PlayRoute(
    animeId: Long,
    episodeId: Long,
    initialTitle: String?,
    resumeMs: Long?,
    isFinished: Boolean,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onDownloadEpisode: (Long) -> Unit,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    onPlaybackStarted: () -> Unit,
    onPlaybackFailed: () -> Unit,
    onOpenAdText: (OperationalAdMaterial) -> Unit,
    operationalAdEnabled: Boolean,
    onPageInstanceChange: (String?, Boolean) -> Unit,
    onRetry: () -> Unit,
    onSubmitProductFeedback: (PlayProductFeedbackRequest) -> Unit,
    onEnterPictureInPicture: () -> Unit,
    pictureInPictureState: PlaybackPictureInPictureUiState,
    onPictureInPictureSessionChange: (PlaybackPictureInPictureSession?) -> Unit,
    standalone: Boolean,
    viewModel: PlayViewModel = hiltViewModel(),
    advertisingViewModel: PlayAdvertisingViewModel = hiltViewModel(),
    castModel: PlayCastViewModel = hiltViewModel(),
    watchTogether: WatchTogetherViewModel = hiltViewModel(),
    serviceStatusModel: PlayServiceStatusViewModel = hiltViewModel(),
) {
    LaunchedEffect(animeId, episodeId) {
        viewModel.load(animeId, episodeId, initialTitle.orEmpty(), resumeMs, isFinished)
    }
    val state by viewModel.uiState.collectAsState()
    // The 番剧 tab's service-status capsule: the open incidents and maintenances of the service.
    val serviceStatus by serviceStatusModel.state.collectAsState()
    LaunchedEffect(Unit) { serviceStatusModel.refresh() }
    val favoritePicker = remember { mutableStateOf(false) }
    // The chrome's buttons as they are placed: the landscape hint points at them.
    val hintAnchors = remember { mutableStateMapOf<ChromeHintTarget, ChromeHintAnchor>() }
    // The cast and the watch-together room of the page: the chrome's cast button and the share action open them.
    val castState by castModel.uiState.collectAsState()
    val room = rememberValraLiaPlayRoom(watchTogether)
    val context = LocalContext.current
    val controls = remember { mutableStateOf<PlaySession?>(null) }
    val danmakuTouch = remember { mutableStateOf<DanmakuSyncController?>(null) }
    // What the chrome shows: the position, duration and play/pause (as asked) the surface reports; the chrome's toggle sets play/pause at once.
    val positionMs = remember(state.episodeId) { mutableLongStateOf(0L) }
    val durationMs = remember(state.episodeId) { mutableLongStateOf(0L) }
    val playing = remember(state.episodeId) { mutableStateOf(true) }
    val enhancementStatus = remember(state.episodeId) { mutableStateOf(VideoEnhancementStatus.Off) }
    val ready = state.playbackSource as? StreamResult.Ready
    // While the page shows, the activity holds its picture-in-picture session (the player's bounds and
    // transport); it is cleared when the page leaves.
    val pipBounds = remember { mutableStateOf<Rect?>(null) }
    val pipGuard = room.guard
    val fullscreen = rememberSaveable { mutableStateOf(false) }
    val started = remember(state.episodeId) { mutableStateOf(false) }
    val ads = PlayAdvertisingEffects(advertisingViewModel, state.episodeId, state.playerCode.orEmpty(), started.value,
        state.panel != null || state.nextEpisodeVisible || state.resumePromptPositionMs != null,
        ready == null || pictureInPictureState.isActiveOrTransitioning, operationalAdEnabled, onPageInstanceChange)
    LaunchedEffect(state, castState, pipGuard, controls.value, playing.value) {
        snapshotFlow { pipBounds.value }.collect(
            RectFlowCollector(castState, onPictureInPictureSessionChange, state, state.title,
                state.currentEpisode?.title.orEmpty(), controls, playing, pipGuard, positionMs),
        )
    }
    DisposableEffect(Unit) { ClearCallbackEffect(onPictureInPictureSessionChange) }
    // The view model outlives the page (the activity holds it): a page that leaves, not for a configuration change,
    // has its episode loaded afresh on the next visit (saved progress, resume prompt).
    DisposableEffect(Unit) { onDispose { if ((context as? android.app.Activity)?.isChangingConfigurations != true) viewModel.onPageClosed() } }
    // The system back leaves the page; the room's prompt, fullscreen and the panels, registered after it, come first.
    BackHandler(onBack = onBack)
    ValraLiaPlayScope(room) { Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        // In fullscreen the player lies over the page's rows below it: squeezed to no height they still draw, and take
        // the taps meant for the fullscreen bar (the below-player ad over 画质增强).
        Box(Modifier.fillMaxWidth().then(if (fullscreen.value) Modifier.fillMaxSize().zIndex(1f) else Modifier.aspectRatio(16f / 9f)).onGloballyPositioned { pipBounds.value = it.boundsInWindow().toAndroidRect() }) {
            if (castState.casting) {
                PlayCastRemote(viewModel, castModel, state, castState, pictureInPictureState.isActiveOrTransitioning, positionMs, playing, onBack)
            } else if (ready != null) {
                PlayerSurface(
                    sessionKey = state.episodeId,
                    sourceUrl = ready.offlinePlaybackPlan?.cacheKey ?: ready.hlsUrl ?: state.mediaUrl,
                    mediaType = if (ready.hlsUrl != null) PlaybackMediaType.Hls else PlaybackMediaType.Mp4,
                    inlinedMasterPlaylist = ready.inlinedMasterPlaylist,
                    inlinedVariantPlaylists = ready.inlinedVariantPlaylists,
                    startPositionMs = state.resumePromptPositionMs ?: state.autoResumePositionMs ?: 0L,
                    speed = state.speed,
                    aspectMode = state.videoAspect.toPlayerAspectMode(),
                    enhancementMode = state.videoEnhancementMode.toPlayerEnhancementMode(),
                    autoQualityEnabled = viewModel.playerPreferences.playerLockHls1080pFlow.collectAsState(initial = false).value,
                    createEngine = { viewModel.createPlayerEngine(context) },
                    collector = viewModel.diagnosticsCollector,
                    coordinator = viewModel.cacheMaintenance,
                    onProgressSnapshot = { episode, position, duration, force ->
                        positionMs.longValue = position
                        durationMs.longValue = duration
                        castModel.setDuration(duration) // the cast learns the media's duration from the page's player
                        if (position > 0) started.value = true
                        viewModel.saveProgressSnapshot(PlaybackProgressSnapshot(episode, position, duration, state.playerCode, force))
                    },
                    onPlaybackStarted = {
                        viewModel.onFirstFrameRendered()
                        started.value = true
                        onPlaybackStarted()
                    },
                    onPlaybackEnded = viewModel::onEpisodeEnded,
                    onStartupFailure = { kind ->
                        viewModel.onStartupFailure(kind)
                        onPlaybackFailed()
                    },
                    onControlsReady = { controls.value = it },
                    offlineCacheKey = ready.offlinePlaybackPlan?.cacheKey,
                    danmaku = remember(state.danmakuEnabled, state.danmaku.display) {
                        if (state.danmakuEnabled) state.danmaku.display.toMediaDanmaku() else emptyList()
                    },
                    danmakuOpacity = state.danmakuOpacity,
                    danmakuModes = buildSet {
                        if (state.danmakuShowScroll) add(MediaDanmakuMode.Scroll)
                        if (state.danmakuShowTop) add(MediaDanmakuMode.Top)
                        if (state.danmakuShowBottom) add(MediaDanmakuMode.Bottom)
                    },
                    danmakuTextSize = state.danmakuTextSize,
                    danmakuDisplayArea = state.danmakuDisplayArea,
                    onDanmakuTouch = { danmakuTouch.value = it },
                    onEnhancementStatus = { enhancementStatus.value = it },
                    onPositionChanged = { _, isPlaying -> playing.value = isPlaying },
                    modifier = Modifier.fillMaxSize(),
                )
                val buffering = controls.value?.isBuffering == true
                if (buffering) LoadingOverlay(enhanced = enhancementStatus.value != VideoEnhancementStatus.Off)
                PlayGestureHost(state, viewModel, controls.value, fullscreen.value, playing, positionMs.longValue, durationMs.longValue,
                    advertisingViewModel::onUserPause, danmakuTouch.value)
                // The chrome acts on the player through the surface's controls; its panels open on the view model.
                PlayerChrome(
                    visible = state.chromeVisible && !pictureInPictureState.isActiveOrTransitioning,
                    title = state.title,
                    epLabel = state.currentEpisode?.title.orEmpty(),
                    positionMs = positionMs.longValue,
                    durationMs = durationMs.longValue,
                    bufferedMs = 0L,
                    isPlaying = playing.value,
                    speed = state.speed,
                    variableSpeedLock = false,
                    videoEnhancementStatus = enhancementStatus.value,
                    danmakuEnabled = state.danmakuEnabled,
                    hasPrevious = state.previousEpisode != null,
                    hasNext = state.nextEpisode != null,
                    streamChip = state.currentRoute?.let { ChromeSelection.EpisodeSelection(it.sourceName.ifBlank { it.sourceCode }) }
                        ?: ChromeSelection.None,
                    isFullscreen = fullscreen.value,
                    onBack = onBack,
                    onOpenSettings = { viewModel.openPanel(PlayPanel.Settings) },
                    onOpenSpeed = { viewModel.openPanel(PlayPanel.Speed) },
                    onOpenVideoEnhancement = { viewModel.openPanel(PlayPanel.VideoEnhancement) },
                    onOpenEpisodes = { viewModel.openPanel(PlayPanel.Episodes) },
                    onOpenDanmakuComposer = { viewModel.openPanel(PlayPanel.DanmakuComposer) },
                    onToggleDanmaku = viewModel::toggleDanmaku,
                    onOpenStreamChip = { viewModel.openPanel(PlayPanel.Source) },
                    onPlayPrevious = viewModel::playPrevious,
                    onPlayNext = viewModel::playNext,
                    onToggleFullscreen = { fullscreen.value = !fullscreen.value },
                    onTogglePlay = {
                        controls.value?.let { session ->
                            val pause = playing.value // the surface reports the pause before the request returns
                            if (pause) advertisingViewModel.onUserPause(positionMs.longValue)
                            if (pause) pipGuard.requestPause(session, positionMs.longValue) else pipGuard.requestPlay(session)
                            playing.value = !pause
                        }
                    },
                    onSeekTo = { position ->
                        pipGuard.requestSeek(controls.value, position)
                        positionMs.longValue = position
                    },
                    castAvailable = true,
                    onOpenCast = castModel::openPicker,
                    skipForwardVisible = true,
                    onSkipForward = { viewModel.openPanel(PlayPanel.SkipForward) },
                    locked = state.screenLocked,
                    onHintTargetPositioned = { target, coordinates ->
                        if (hintAnchors[target]?.coordinates !== coordinates) hintAnchors[target] = ChromeHintAnchor.create(coordinates)
                    },
                )
                // In fullscreen the page's lock toggle shows with the chrome; locked, the chrome hides its controls and the
                // gestures take only the tap that shows or hides the toggle.
                if (fullscreen.value && state.chromeVisible) ScreenLockButton(state.screenLocked, viewModel::toggleScreenLock, Modifier.align(Alignment.CenterStart).padding(start = 16.dp))
                // The danmaku being written, in its colour, over the picture while the composer is open.
                if (state.panel == PlayPanel.DanmakuComposer && state.danmakuComposer.draft.isNotBlank()) {
                    DanmakuDraftPreview(state.danmakuComposer.draft, colorFor(state.danmakuComposer.color), Modifier.align(Alignment.Center))
                }
                state.resumePromptPositionMs?.let { position ->
                    // The player starts at the saved position; continuing (also when the countdown runs out) seeks there,
                    // as the position may come after the start; restarting seeks to the beginning.
                    val resume = { viewModel.dismissResumePrompt(); pipGuard.requestSeek(controls.value, position) }
                    ResumeOverlay(
                        lastSeenMillis = position,
                        countdownSeconds = rememberPromptCountdown(state.episodeId to position, resume),
                        onRestart = { viewModel.restartFromBeginning(); pipGuard.requestSeek(controls.value, 0L) },
                        onContinue = resume,
                        modifier = Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = 56.dp),
                        enlarged = fullscreen.value,
                        durationSeconds = PROMPT_COUNTDOWN_SECONDS,
                    )
                }
                // Auto-next at the episode's end: the next one plays when the countdown runs out, unless cancelled.
                state.nextEpisode?.takeIf { state.nextEpisodeVisible }?.let { next ->
                    val playNow = { viewModel.dismissNext(playNow = true) }
                    NextEpisodeCountdownOverlay(
                        overlay = NextEpisodeOverlay(next, rememberPromptCountdown(next.episodeId, playNow)),
                        onPlayNow = playNow,
                        onCancel = { viewModel.dismissNext(playNow = false) },
                    )
                }
                // Once, in landscape with the chrome showing: what the bar's buttons do. Its tap dismisses it for good (the
                // saved flag, which ThirdFlagCollector keeps in sourceOptionsVisible).
                val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
                if (shouldShowLandscapeChromeHint(state.sourceOptionsVisible, landscape, state.chromeVisible, state.screenLocked,
                        pictureInPictureState.isActiveOrTransitioning, castState.casting, playing.value, state.playbackSourceError != null, buffering)
                ) {
                    LandscapeChromeHintOverlay(hintAnchors, DismissLandscapeChromeHintRef(viewModel), Modifier.matchParentSize())
                }
                PlayPauseAd(ads, advertisingViewModel, operationalAdEnabled, onOpenAdText)
            } else if (state.playbackSource == null) {
                LoadingOverlay(enhanced = false)
            } else {
                Text(playbackSourceLabel(state.playbackSource), Modifier.padding(16.dp))
            }
            ValraLiaPlayerSync(room, controls.value, state.episodeId, positionMs.longValue, durationMs.longValue,
                sourceFailed = ready == null && state.playbackSource != null)
        }
        PlayCommentsSection(state, viewModel, room, if (state.tab == PlayTab.Anime) Modifier else Modifier.weight(1f))
        // The 番剧 tab: the anime, the service status (its page on a tap), the actions (缓存 opens the shell's download
        // picker on this episode, 收藏 the favourite-status picker, 反馈 the episode's problem report, 分享 the room's
        // share), the episode strip (选集 opens the episodes panel) and the below-player ad.
        if (state.tab == PlayTab.Anime) {
            AnimeTabContent(
                state = state,
                onOpenFavoritePicker = { favoritePicker.value = true },
                onShare = room::openShare,
                onOpenReport = viewModel::openBrasaNex,
                onEpisodeSelected = { pipGuard.selectEpisode(viewModel, it) },
                onOpenEpisodes = { viewModel.openPanel(PlayPanel.Episodes) },
                onCache = { onDownloadEpisode(state.episodeId) },
                operationalAd = ads.playerBelowMaterial.takeIf { operationalAdEnabled && ads.playerBelowVisible },
                onAdClick = onOpenAdText,
                serviceStatus = serviceStatus,
                onServiceStatusClick = onRetry,
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            )
        }
        state.message?.let { Text(it, Modifier.padding(16.dp)) }
        PlayAdvertisingRows(ads, advertisingViewModel, playing.value, { play ->
            controls.value?.let { if (play) it.play() else it.pause() }
            playing.value = play
        }, onOpenAdText)
        PlayCastHost(viewModel, castModel, castState, positionMs.longValue)
        ValraLiaPlayRoomHost(room, state.episodeId, "${state.title} ${state.currentEpisode?.title.orEmpty()}", castState.casting, onBack)
    }
    PlayPanelsHost(state, viewModel, fullscreen.value, { fullscreen.value = it }, pictureInPictureState.isActiveOrTransitioning,
        { positionMs.longValue }, onOpenExam, onSubmitProductFeedback, enhancementStatus.value, onRetry,
        { seconds -> controls.value?.let { pipGuard.requestSeek(it, it.positionMs + seconds * 1_000L) } })
    FavoriteStatusPickerSheet(
        visible = favoritePicker.value,
        status = state.detailPayload?.favoriteStatus,
        onDismiss = { favoritePicker.value = false },
        onSelect = { status ->
            favoritePicker.value = false
            SetFavoriteStatusRef(viewModel)(status)
        },
    )
    } }
}

/** The resume prompt's and auto-next's countdown: ResumeOverlay's own length. */
private const val PROMPT_COUNTDOWN_SECONDS = 5

/** Seconds left of a prompt's countdown, once a second from the start for each [key]; [onEnd] runs when it reaches 0. */
@Composable
private fun rememberPromptCountdown(key: Any, onEnd: () -> Unit): Int {
    val left = remember(key) { mutableIntStateOf(PROMPT_COUNTDOWN_SECONDS) }
    val end by rememberUpdatedState(onEnd)
    LaunchedEffect(key) {
        while (left.intValue > 0) {
            delay(1_000)
            left.intValue--
        }
        end()
    }
    return left.intValue
}

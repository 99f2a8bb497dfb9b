package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import dravovex.OperationalAdMaterial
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
) {
    LaunchedEffect(animeId, episodeId) {
        viewModel.load(animeId, episodeId, initialTitle.orEmpty(), resumeMs, isFinished)
    }
    val state by viewModel.uiState.collectAsState()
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
                    sourceUrl = ready.hlsUrl ?: state.mediaUrl,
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
                    locked = state.screenLocked,
                )
                // In fullscreen the page's lock toggle shows with the chrome; locked, the chrome hides its controls and the
                // gestures take only the tap that shows or hides the toggle.
                if (fullscreen.value && state.chromeVisible) ScreenLockButton(state.screenLocked, viewModel::toggleScreenLock, Modifier.align(Alignment.CenterStart).padding(start = 16.dp))
                PlayPauseAd(ads, advertisingViewModel, operationalAdEnabled, onOpenAdText)
            } else {
                Text(playbackSourceLabel(state.playbackSource), Modifier.padding(16.dp))
            }
            ValraLiaPlayerSync(room, controls.value, state.episodeId, positionMs.longValue, durationMs.longValue,
                sourceFailed = ready == null && state.playbackSource != null)
        }
        Text(state.title, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        TextButton(onClick = room::openShare, Modifier.padding(horizontal = 8.dp)) { Text("分享") }
        state.currentEpisode?.let { Text(it.title.orEmpty(), Modifier.padding(horizontal = 16.dp)) }
        state.resumePromptPositionMs?.let { position ->
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // the player starts at the saved position; the prompt's choice seeks it (the position may come after the start)
                TextButton(onClick = { viewModel.dismissResumePrompt(); pipGuard.requestSeek(controls.value, position) }) { Text("继续播放 ${position / 1000}s") }
                TextButton(onClick = { viewModel.restartFromBeginning(); pipGuard.requestSeek(controls.value, 0L) }) { Text("从头播放") }
            }
        }
        if (state.nextEpisodeVisible) {
            Row(Modifier.padding(horizontal = 16.dp)) {
                TextButton(onClick = { viewModel.dismissNext(playNow = true) }) { Text("播放下一集") }
                TextButton(onClick = { viewModel.dismissNext(playNow = false) }) { Text("取消") }
            }
        }
        PlayCommentsSection(state, viewModel, room, Modifier.weight(1f))
        state.message?.let { Text(it, Modifier.padding(16.dp)) }
        PlayAdvertisingRows(ads, advertisingViewModel, operationalAdEnabled, playing.value, { play ->
            controls.value?.let { if (play) it.play() else it.pause() }
            playing.value = play
        }, onOpenAdText)
        PlayCastHost(viewModel, castModel, castState, positionMs.longValue)
        ValraLiaPlayRoomHost(room, state.episodeId, "${state.title} ${state.currentEpisode?.title.orEmpty()}", castState.casting, onBack)
    }
    PlayPanelsHost(state, viewModel, fullscreen.value, { fullscreen.value = it }, pictureInPictureState.isActiveOrTransitioning,
        { positionMs.longValue }, onOpenExam, onSubmitProductFeedback, enhancementStatus.value)
    } }
}

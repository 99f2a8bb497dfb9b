/*
 * Hosts the play page's player: one Media3PlayerEngine per session key, with state holders that
 * are recreated alongside it. A DisposableEffect wires a listener and hands a PlaySession to the
 * caller; on leave it withdraws that session, sends a final persisted snapshot and releases the
 * engine. LaunchedEffects push the source and settings into the engine and run a one-second
 * ticker. Callbacks are wrapped in rememberUpdatedState, so the listener and the ticker always
 * call the newest lambdas without restarting. The helpers at the bottom copy engine state into
 * Compose state, send progress and name Media3 codes.
 */
package com.obnetor.xfdm.core.media.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import com.obnetor.xfdm.core.media.PlaybackMediaType
import com.obnetor.xfdm.core.media.PlayerVideoAspectMode
import com.obnetor.xfdm.core.media.PlayerVideoEnhancementMode
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea
import com.obnetor.xfdm.core.datastore.XfdmDanmakuTextSize
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.core.media.danmaku.AkDanmakuOverlay
import com.obnetor.xfdm.core.media.danmaku.DanmakuSyncController
import com.obnetor.xfdm.core.media.danmaku.MediaDanmakuItem
import com.obnetor.xfdm.core.media.danmaku.MediaDanmakuMode
import com.obnetor.xfdm.core.media.danmaku.toFraction
import com.obnetor.xfdm.core.media.danmaku.toScale
import com.obnetor.xfdm.domain.model.play.PlaybackStartupFailureKind
import kotlinx.coroutines.delay
import playback.PlaySession

/**
 * The player of the play page: one engine per [sessionKey] (the episode), fed with [sourceUrl] (an HLS one with the
 * master and variant playlists the server inlined for it, [inlinedMasterPlaylist] and [inlinedVariantPlaylists]).
 * Progress is reported through [onProgressSnapshot] (episode, position, duration, persist) every
 * second while playing and forced on pause, seek, end and leave. [danmaku] is drawn over the video
 * on the surface's position and play state (an empty list draws none). The engine's
 * enhancement status (what it applies of [enhancementMode]) goes to [onEnhancementStatus] on the same tick.
 * [autoQualityEnabled] (the saved 强制高画质) keeps the engine on its automatic choice, the highest rendition.
 */
@Composable
fun PlayerSurface(
    sessionKey: Long,
    sourceUrl: String?,
    mediaType: PlaybackMediaType?,
    inlinedMasterPlaylist: String?,
    inlinedVariantPlaylists: Map<String, String>,
    startPositionMs: Long,
    speed: Float,
    aspectMode: PlayerVideoAspectMode,
    enhancementMode: PlayerVideoEnhancementMode,
    autoQualityEnabled: Boolean,
    createEngine: () -> Media3PlayerEngine,
    collector: PlaybackFeedbackDiagnosticsCollector,
    coordinator: MediaCacheMaintenanceCoordinator,
    onProgressSnapshot: (Long, Long, Long, Boolean) -> Unit,
    onPlaybackStarted: () -> Unit,
    onPlaybackEnded: () -> Unit,
    onStartupFailure: (PlaybackStartupFailureKind) -> Unit,
    onControlsReady: (PlaySession?) -> Unit,
    modifier: Modifier = Modifier,
    offlineCacheKey: String? = null,
    danmaku: List<MediaDanmakuItem> = emptyList(),
    danmakuOpacity: Float = 1f,
    danmakuModes: Set<MediaDanmakuMode> = MediaDanmakuMode.entries.toSet(),
    danmakuTextSize: XfdmDanmakuTextSize = XfdmDanmakuTextSize.Normal,
    danmakuDisplayArea: XfdmDanmakuDisplayArea = XfdmDanmakuDisplayArea.Full,
    onDanmakuTouch: ((DanmakuSyncController?) -> Unit)? = null,
    onEnhancementStatus: (VideoEnhancementStatus) -> Unit = {},
    onPositionChanged: ((Long, Boolean) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // A new sessionKey creates a new engine; the DisposableEffect keyed on the old engine releases
    // that one.
    val engine = remember(sessionKey) { createEngine() }
    val isPlaying = remember(sessionKey) { mutableStateOf(false) }
    val isBuffering = remember(sessionKey) { mutableStateOf(false) }
    val renderedFirstFrame = remember(sessionKey) { mutableStateOf(false) }
    val playerStateLabel = remember(sessionKey) { mutableStateOf("idle") }
    val positionMs = remember(sessionKey) { mutableLongStateOf(0L) }
    val durationMs = remember(sessionKey) { mutableLongStateOf(0L) }
    val bufferedMs = remember(sessionKey) { mutableLongStateOf(0L) }
    // The nullable type matches the State the listener and dispatchProgressSnapshot accept.
    val progressCallback = rememberUpdatedState<((Long, Long, Long, Boolean) -> Unit)?>(onProgressSnapshot)
    val positionCallback = rememberUpdatedState(onPositionChanged)
    val startedCallback = rememberUpdatedState(onPlaybackStarted)
    val endedCallback = rememberUpdatedState(onPlaybackEnded)
    val failureCallback = rememberUpdatedState(onStartupFailure)
    val cacheKey = rememberUpdatedState(offlineCacheKey)
    // A null media type reaches the listener as Mp4, while setSource below still receives the raw
    // value.
    val type = rememberUpdatedState(mediaType ?: PlaybackMediaType.Mp4)
    val enhancementStatusCallback = rememberUpdatedState(onEnhancementStatus)

    DisposableEffect(engine) {
        // The listener's onStarted is a no-op; onPlaybackStarted reaches it through
        // startedCallback.
        val listener = PlayerSurfaceListener(
            engine = engine,
            collector = collector,
            sessionKey = sessionKey,
            onStarted = {},
            isPlayingState = isPlaying,
            surfacePositionMs = positionMs,
            onProgressSnapshot = progressCallback,
            onPositionChanged = positionCallback,
            renderedFirstFrame = renderedFirstFrame,
            onPlaybackStarted = startedCallback,
            scope = scope,
            isBuffering = isBuffering,
            playerStateLabel = playerStateLabel,
            durationMs = durationMs,
            bufferedMs = bufferedMs,
            onPlaybackEnded = endedCallback,
            coordinator = coordinator,
            offlineCacheKey = cacheKey,
            mediaType = type,
            onStartupFailure = failureCallback,
        )
        engine.addExternalListener(listener)
        // Each getter reads live engine or Compose state on every access. seekTo(null) does
        // nothing, and rates go through the engine's clamped setter.
        val controls = object : PlaySession {
            override val positionMs: Long get() = engine.currentPosition
            override val isBuffering: Boolean get() = isBuffering.value
            override val isPlaying: Boolean get() = isPlaying.value
            override fun play() = engine.play()
            override fun pause() = engine.pause()
            override fun seekTo(positionMs: Long?) {
                if (positionMs != null) engine.seekTo(positionMs)
            }
            override fun setRate(rate: Float) = engine.setPlaybackSpeedClamped(rate)
        }
        // onControlsReady is not an updated state, so the lambda captured when this engine's
        // effect started is used both here and on dispose.
        onControlsReady(controls)
        onDispose {
            onControlsReady(null)
            // The closing snapshot reads the engine, so it goes before release.
            dispatchProgressSnapshot(sessionKey, engine, progressCallback, positionCallback,
                engine.currentPosition, engine.duration, forcePersist = true)
            engine.removeExternalListener(listener)
            // The listener is removed before release, so the listener does not receive the
            // release's own events.
            engine.release()
        }
    }
    // startPositionMs and the playlists are not keys, so a change to them alone does not reload
    // the source; a null URL leaves the engine untouched.
    LaunchedEffect(engine, sourceUrl) {
        if (sourceUrl != null) {
            engine.setSource(sourceUrl, startPositionMs, mediaType, startPaused = false,
                inlinedMasterPlaylist, inlinedVariantPlaylists)
        }
    }
    // Each setting has its own effect keyed on the engine, so a new engine receives every current
    // value and each change calls only its own setter.
    LaunchedEffect(engine, speed) { engine.setPlaybackSpeedClamped(speed) }
    LaunchedEffect(engine, aspectMode) { engine.setAspectMode(aspectMode) }
    LaunchedEffect(engine, enhancementMode) { engine.setVideoEnhancementMode(enhancementMode) }
    LaunchedEffect(engine, autoQualityEnabled) { engine.setAutoQualityEnabled(autoQualityEnabled) }
    // Media-cache maintenance as the surface starts, once its first frame is drawn, and a while after.
    LaunchedEffect(engine) { clearCacheOnSurfaceStart(coordinator) }
    // Keyed on the flag's value, so the effect runs again when the first frame turns it true, and
    // the false run does nothing.
    LaunchedEffect(engine, renderedFirstFrame.value) { if (renderedFirstFrame.value) clearCacheOnSurfaceReady(coordinator) }
    LaunchedEffect(engine) { clearCacheAfterDelay(coordinator) }
    // Delays before the first tick, so the first refresh comes one second after the engine starts.
    // Enhancement status is sent on every tick, but progress only while playing and never
    // persisted. The loop is cancelled when the engine changes or the surface leaves.
    LaunchedEffect(engine) {
        while (true) {
            delay(PROGRESS_TICK_MS)
            refreshPlayerState(engine, playerStateLabel, positionMs, durationMs, bufferedMs, isPlaying, useEngineIsPlaying = true)
            enhancementStatusCallback.value(engine.videoEnhancementStatus)
            if (isPlaying.value) {
                dispatchProgressSnapshot(sessionKey, engine, progressCallback, positionCallback,
                    engine.currentPosition, engine.duration, forcePersist = false)
            }
        }
    }
    Box(modifier) {
        // a view per engine: the next episode's engine may take this slot in the same frame (a prepared source);
        // the view's size (rotation, fullscreen) re-plans the engine's enhancement
        key(engine) {
            AndroidView(
                factory = { context -> EnhancementPlayerView(context).also(engine::attachView) },
                modifier = Modifier.fillMaxSize().onSizeChanged { engine.onOutputSizeChanged(it.width, it.height) },
            )
        }
        // The overlay's position is written both by the ticker and by the listener through the
        // shared state.
        if (danmaku.isNotEmpty()) {
            AkDanmakuOverlay(
                items = danmaku,
                positionMs = positionMs.longValue,
                isPlaying = isPlaying.value,
                playbackSpeed = speed,
                alpha = danmakuOpacity,
                modifier = Modifier.fillMaxSize(),
                visibleModes = danmakuModes,
                textSizeScale = danmakuTextSize.toScale(),
                viewportPart = danmakuDisplayArea.toFraction(),
                onTouch = onDanmakuTouch,
            )
        }
    }
}

private const val PROGRESS_TICK_MS = 1_000L

/** Copies the engine's position, duration, buffer and state into the surface's Compose state. */
internal fun refreshPlayerState(
    engine: Media3PlayerEngine,
    playerStateLabel: MutableState<String>,
    surfacePositionMs: MutableLongState,
    durationMs: MutableLongState,
    bufferedMs: MutableLongState,
    isPlayingState: MutableState<Boolean>,
    useEngineIsPlaying: Boolean,
) {
    // The label is "playing" when the engine plays, "waiting" when it is asked to play but not
    // playing (for example while buffering), and "paused" otherwise. With useEngineIsPlaying
    // false, the play state is left to the caller.
    surfacePositionMs.longValue = engine.currentPosition
    durationMs.longValue = engine.duration
    bufferedMs.longValue = engine.bufferedPosition
    if (useEngineIsPlaying) isPlayingState.value = engine.isPlaying
    playerStateLabel.value = if (engine.isPlaying) "playing" else if (engine.playWhenReady) "waiting" else "paused"
}

/**
 * Sends the position to the progress callback; a position the engine no longer reports (0 after
 * release) falls back to the live values given.
 */
internal fun dispatchProgressSnapshot(
    sessionKey: Long,
    engine: Media3PlayerEngine,
    onProgressSnapshot: State<((Long, Long, Long, Boolean) -> Unit)?>,
    onPositionChanged: State<((Long, Boolean) -> Unit)?>,
    liveFallbackPositionMs: Long,
    fallbackDurationMs: Long,
    forcePersist: Boolean,
) {
    // For example, a position of 0 with a fallback of 42000 reports 42000; a non-positive duration
    // also takes its fallback.
    val position = engine.currentPosition.takeIf { it > 0L } ?: liveFallbackPositionMs
    val duration = engine.duration.takeIf { it > 0L } ?: fallbackDurationMs
    onPositionChanged.value?.invoke(position, engine.playWhenReady) // playing as asked: a seek's buffering keeps it
    // The position callback always runs before the progress callback, with the same position.
    onProgressSnapshot.value?.invoke(sessionKey, position, duration, forcePersist)
}

/**
 * Codes outside the four states keep their number, so 7 becomes "unknown_7".
 */
internal fun describePlaybackState(state: Int): String = when (state) {
    Player.STATE_IDLE -> "idle"
    Player.STATE_BUFFERING -> "buffering"
    Player.STATE_READY -> "ready"
    Player.STATE_ENDED -> "ended"
    else -> "unknown_$state"
}

/**
 * Unlisted reasons keep their number in the label, the same way describePlaybackState does.
 */
internal fun describeSeekReason(reason: Int): String = when (reason) {
    Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> "auto_transition"
    Player.DISCONTINUITY_REASON_SEEK -> "seek"
    Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> "seek_adjustment"
    Player.DISCONTINUITY_REASON_SKIP -> "skip"
    Player.DISCONTINUITY_REASON_REMOVE -> "remove"
    Player.DISCONTINUITY_REASON_INTERNAL -> "internal"
    else -> "unknown_$reason"
}

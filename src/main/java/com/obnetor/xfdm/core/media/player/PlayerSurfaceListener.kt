/*
 * Turns Media3 player callbacks into Compose state writes, diagnostics marks on the collector for
 * one sessionKey, engine event logs and host callbacks. Pausing, seeking and reaching the end each
 * dispatch a progress snapshot with forcePersist set, passing the engine's live position and
 * duration as fallbacks. Host callbacks arrive wrapped in State and are read through .value only
 * when invoked, so a replaced lambda takes effect without re-registering the listener. Clearing
 * the cache after the end is launched on the supplied scope because clearCache suspends and a
 * player callback cannot.
 */
package com.obnetor.xfdm.core.media.player

import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.obnetor.xfdm.core.media.PlaybackMediaType
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode
import com.obnetor.xfdm.domain.model.play.PlaybackStartupFailureKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state beyond its constructor fields; the mutable states it writes are read by other
 * code.
 */
internal class PlayerSurfaceListener(
    private val engine: Media3PlayerEngine,
    private val collector: PlaybackFeedbackDiagnosticsCollector,
    private val sessionKey: Long,
    private val onStarted: () -> Unit,
    private val isPlayingState: MutableState<Boolean>,
    private val surfacePositionMs: MutableLongState,
    private val onProgressSnapshot: State<((Long, Long, Long, Boolean) -> Unit)?>,
    private val onPositionChanged: State<((Long, Boolean) -> Unit)?>,
    private val renderedFirstFrame: MutableState<Boolean>,
    private val onPlaybackStarted: State<() -> Unit>,
    private val scope: CoroutineScope,
    private val isBuffering: MutableState<Boolean>,
    private val playerStateLabel: MutableState<String>,
    private val durationMs: MutableLongState,
    private val bufferedMs: MutableLongState,
    private val onPlaybackEnded: State<() -> Unit>,
    private val coordinator: MediaCacheMaintenanceCoordinator,
    private val offlineCacheKey: State<String?>,
    private val mediaType: State<PlaybackMediaType>,
    private val onStartupFailure: State<(PlaybackStartupFailureKind) -> Unit>
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        Log.i(
            "XfdmDanmakuProbe",
            "event=is_playing elapsed=${SystemClock.elapsedRealtime()} isPlaying=$isPlaying livePositionMs=${engine.currentPosition} surfacePositionMs=${surfacePositionMs.longValue}"
        )
        engine.logEvent(
            event = "is_playing_changed",
            "is_playing" to isPlaying,
            "position_ms" to engine.currentPosition,
            "buffered_ms" to engine.bufferedPosition
        )
        // Becoming playable resumes the session timing and fires onStarted. Any switch to not
        // playing, including a pause, a buffering stall or the end, marks the session paused and
        // sends a snapshot at the current engine position.
        if (isPlaying) {
            collector.markResumed(sessionKey)
            onStarted()
        } else {
            collector.markPaused(sessionKey)
            dispatchProgressSnapshot(
                sessionKey = sessionKey,
                engine = engine,
                onProgressSnapshot = onProgressSnapshot,
                onPositionChanged = onPositionChanged,
                liveFallbackPositionMs = engine.currentPosition,
                fallbackDurationMs = engine.duration,
                forcePersist = true
            )
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Keeps the previous flag so that only edges reach the collector. READY to BUFFERING calls
        // markBufferStart once, BUFFERING to READY calls markBufferEnd once, and a repeated
        // BUFFERING report calls neither.
        val wasBuffering = isBuffering.value
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (isBuffering.value && !wasBuffering) collector.markBufferStart(sessionKey)
        else if (!isBuffering.value && wasBuffering) collector.markBufferEnd(sessionKey)
        // useEngineIsPlaying is true only in STATE_READY. In IDLE, BUFFERING or ENDED,
        // refreshPlayerState is told not to take isPlaying from the engine.
        refreshPlayerState(
            engine = engine,
            playerStateLabel = playerStateLabel,
            surfacePositionMs = surfacePositionMs,
            durationMs = durationMs,
            bufferedMs = bufferedMs,
            isPlayingState = isPlayingState,
            useEngineIsPlaying = playbackState == Player.STATE_READY
        )
        Log.i(
            "XfdmDanmakuProbe",
            "event=player_state elapsed=${SystemClock.elapsedRealtime()} state=${describePlaybackState(playbackState)} livePositionMs=${engine.currentPosition} surfacePositionMs=${surfacePositionMs.longValue} isPlaying=${engine.isPlaying}"
        )
        engine.logEvent(
            event = "playback_state",
            "state" to describePlaybackState(playbackState),
            "position_ms" to engine.currentPosition,
            "duration_ms" to engine.duration,
            "buffered_ms" to engine.bufferedPosition,
            "is_playing" to engine.isPlaying
        )
        // On end, progress is sent before onPlaybackEnded runs. Cache clearing is then launched
        // rather than awaited, so this callback returns before clearCache finishes.
        if (playbackState == Player.STATE_ENDED) {
            dispatchProgressSnapshot(
                sessionKey = sessionKey,
                engine = engine,
                onProgressSnapshot = onProgressSnapshot,
                onPositionChanged = onPositionChanged,
                liveFallbackPositionMs = engine.currentPosition,
                fallbackDurationMs = engine.duration,
                forcePersist = true
            )
            onPlaybackEnded.value.invoke()
            scope.launch {
                coordinator.clearCache()
            }
        }
    }

    /**
     * An error the engine reports as a recovered enhancement failure is swallowed: nothing is
     * recorded and no startup failure is raised.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (engine.tryRecoverEnhancementError(error)) {
            return
        }
        engine.onPlayerError(error)
        // A non-null offline cache key selects Offline mode for the feedback record, and null
        // selects Online. The HLS flag comes from the current mediaType.
        val mode = if (offlineCacheKey.value != null) {
            BrasaNexPlaybackMode.Offline
        } else {
            BrasaNexPlaybackMode.Online
        }
        collector.recordError(
            toFeedback(
                error,
                sessionKey,
                null,
                mediaType.value == PlaybackMediaType.Hls,
                mode
            )
        )
        // The listener does not check whether playback had already started. Every unrecovered
        // error reaches onStartupFailure with its classification.
        onStartupFailure.value.invoke(
            error.classifyStartupFailure()
        )
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Only seek and seek-adjustment discontinuities run the seek bookkeeping; other reasons go
        // only to the event log below. The start and end marks bracket the state refresh and the
        // snapshot, so both are recorded within this one call.
        if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
            collector.markSeekStart(sessionKey)
            refreshPlayerState(
                engine = engine,
                playerStateLabel = playerStateLabel,
                surfacePositionMs = surfacePositionMs,
                durationMs = durationMs,
                bufferedMs = bufferedMs,
                isPlayingState = isPlayingState,
                useEngineIsPlaying = true
            )
            dispatchProgressSnapshot(
                sessionKey = sessionKey,
                engine = engine,
                onProgressSnapshot = onProgressSnapshot,
                onPositionChanged = onPositionChanged,
                liveFallbackPositionMs = engine.currentPosition,
                fallbackDurationMs = engine.duration,
                forcePersist = true
            )
            collector.markSeekEnd(sessionKey)
            // The value is signed: a seek from 60000 to 45000 logs -15000.
            val jumpMs = newPosition.positionMs - oldPosition.positionMs
            Log.w(
                "XfdmDanmakuProbe",
                "event=media_seek elapsed=${SystemClock.elapsedRealtime()} reason=${describeSeekReason(reason)} oldMs=${oldPosition.positionMs} newMs=${newPosition.positionMs} jumpMs=$jumpMs livePositionMs=${engine.currentPosition} surfacePositionMs=${surfacePositionMs.longValue} isPlaying=${engine.isPlaying}"
            )
        }
        // Logged for every discontinuity reason, whether or not it was a seek.
        engine.logEvent(
            event = "position_discontinuity",
            "reason" to describeSeekReason(reason),
            "old_ms" to oldPosition.positionMs,
            "new_ms" to newPosition.positionMs,
            "current_ms" to engine.currentPosition,
            "is_playing" to engine.isPlaying
        )
    }

    override fun onRenderedFirstFrame() {
        // The flag is set before the collector's first-frame mark, and both happen before
        // onPlaybackStarted is notified.
        renderedFirstFrame.value = true
        engine.logEvent(
            event = "rendered_first_frame",
            "position_ms" to engine.currentPosition,
            "duration_ms" to engine.duration
        )
        collector.markFirstFrame(sessionKey)
        onPlaybackStarted.value.invoke()
    }
}

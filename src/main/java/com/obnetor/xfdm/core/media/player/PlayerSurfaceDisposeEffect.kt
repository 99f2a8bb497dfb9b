/*
 * Runs when the player surface leaves composition. It records the engine's final position into the
 * observed and released position states, logs them, and drops the session from the registry. It
 * then sends one persisted progress snapshot, detaches the listener, releases the engine, and
 * launches cache maintenance on the given scope. The position reads and the snapshot come before
 * release, so they still see the live engine.
 */
package com.obnetor.xfdm.core.media.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.core.media.cache.MediaSessionRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Finalizes observed playback state, unregisters listeners, releases the engine, and triggers cache maintenance on leave. */
class PlayerSurfaceDisposeEffect(
    private val engine: Media3PlayerEngine,
    private val sessionRegistry: MediaSessionRegistry,
    private val sessionKey: String,
    private val listener: Any,
    private val scope: CoroutineScope,
    private val lastObservedPositionMs: androidx.compose.runtime.MutableLongState,
    private val lastReleasedPositionMs: androidx.compose.runtime.MutableLongState,
    private val episodeIdState: androidx.compose.runtime.MutableLongState,
    private val snapshotSeq: Long,
    private val coordinator: MediaCacheMaintenanceCoordinator,
    private val onProgressSnapshot: State<(Long, Long, Long, Long, Boolean) -> Unit>,
    private val onPlaybackStarted: State<(() -> Unit)?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        val finalPositionMs = engine.positionMs
        // The observed position only moves forward; a final position of 4000 ms after an observed
        // 9000 ms keeps 9000.
        lastObservedPositionMs.longValue = maxOf(lastObservedPositionMs.longValue, finalPositionMs)
        lastReleasedPositionMs.longValue = finalPositionMs

        engine.logEvent(
            "surface_dispose",
            "last_observed_ms" to lastObservedPositionMs.longValue,
            "last_released_ms" to lastReleasedPositionMs.longValue,
            "final_position_ms" to finalPositionMs,
            "episode_id" to episodeIdState.longValue,
        )
        sessionRegistry.removeSession(sessionKey)
        // Sent with persist = true, and it reads engine.positionMs again rather than reusing
        // finalPositionMs.
        dispatchPlayerProgressSnapshot(
            snapshotSeq = snapshotSeq,
            engine = engine,
            onProgressSnapshot = onProgressSnapshot,
            onPlaybackStarted = onPlaybackStarted,
            positionMs = engine.positionMs,
            durationMs = engine.durationMs,
            persist = true,
        )
        engine.removeExternalListener(listener)
        engine.release()
        // Maintenance runs in a coroutine, so dispose returns without waiting for it.
        scope.launch { coordinator.runMaintenance() }
    }
}

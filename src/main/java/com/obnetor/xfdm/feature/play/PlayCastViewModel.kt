/*
 * Drives casting of an episode to a remote device. It merges the discovered-device stream and the
 * cast-session stream into one UI state flow, and turns user actions into calls on the cast use
 * cases. `load` records the episode, metadata, start position and duration that a later `connect`
 * sends. `connect` runs one job at a time and tags it with a generation counter, so an older
 * attempt cannot clear the connecting flag of a newer one. `disconnect` and `stop` bump the same
 * counter and set `stopped`; while `stopped` is set, or while connecting, session updates are
 * never counted as completion.
 */
package com.obnetor.xfdm.feature.play

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cast.session.CastResult
import app.cast.session.CastError
import app.cast.session.CastMediaMetadata
import app.cast.session.CastSession
import app.cast.session.CastSessionTracker
import usecase.CastDeviceStore
import usecase.SeekCast
import usecase.PauseCast
import usecase.StartCastDiscovery
import usecase.ResumeCast
import usecase.StopCastDiscovery
import usecase.CastSessionStore
import usecase.StopCast
import usecase.CastToDevice
import usecase.ReleaseCastClient
import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PlayCastViewModel @Inject constructor(
    observeDevices: CastDeviceStore,
    observeSession: CastSessionStore,
    private val startDiscovery: StartCastDiscovery,
    private val stopDiscovery: StopCastDiscovery,
    private val castToDevice: CastToDevice,
    private val pauseCast: PauseCast,
    private val resumeCast: ResumeCast,
    private val seekCast: SeekCast,
    private val stopCast: StopCast,
    private val releaseCast: ReleaseCastClient,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayCastUiState())
    val uiState: StateFlow<PlayCastUiState> = _uiState.asStateFlow()
    /**
     * Reset before every connect, pause, seek, stop, disconnect and new episode; `forwardStatus`
     * treats a true result from `updateSession` as the episode having completed.
     */
    private val sessionTracker = CastSessionTracker()

    private var metadata: CastMediaMetadata? = null
    private var currentEpisodeId: Long? = null
    private var startPositionMs: Long = 0
    private var connectJob: Job? = null
    /**
     * Increased by `connect`, `disconnect` and `stop`; a connect job compares its captured value
     * against this in its `finally` block.
     */
    private var connectGeneration: Long = 0
    /**
     * Set by `disconnect` and `stop`, cleared by `connect`; while true, no session update marks
     * the episode completed.
     */
    private var stopped: Boolean = false
    /**
     * The device that `load` re-casts to when the episode changes during a session.
     */
    private var currentSessionDeviceId: String? = null
    private var durationMs: Long = 0
    private var inBackground: Boolean = false

    init {
        viewModelScope.launch {
            observeDevices.observe().collect { devices ->
                _uiState.update { state -> state.copy(devices = devices) }
            }
        }
        viewModelScope.launch {
            observeSession.observe().collect { session ->
                forwardStatus(session)
                // A connected session without a device keeps the id already known. A disconnect
                // outside a connect attempt clears the id, unless the picker is open.
                if (session.connected) {
                    currentSessionDeviceId = session.device?.id ?: currentSessionDeviceId
                } else if (!_uiState.value.connecting) {
                    currentSessionDeviceId = if (_uiState.value.pickerOpen) currentSessionDeviceId else null
                }
            }
        }
    }

    fun setInBackground(inBackground: Boolean) {
        this.inBackground = inBackground
        // Going to the background closes the picker and stops discovery. openPicker and
        // connect do nothing until the app returns.
        if (inBackground) {
            _uiState.update { state -> state.copy(pickerOpen = false) }
            stopDiscovery.stop()
        }
    }

    fun load(
        episodeId: Long,
        metadata: CastMediaMetadata,
        startPositionMs: Long,
        durationMs: Long
    ) {
        val previousEpisodeId = currentEpisodeId
        // The previous episode already finished on the device, so the next one starts from the beginning
        val completedStale = previousEpisodeId != null &&
            _uiState.value.completedEpisodeId == previousEpisodeId
        currentEpisodeId = episodeId
        this.metadata = metadata

        if (durationMs > 0) {
            this.durationMs = durationMs
        }

        // New episode: tracking restarts and the UI shows the episode's own start position and
        // duration. If the previous episode had completed, the start position becomes 0 whatever
        // was passed.
        if (previousEpisodeId == null || previousEpisodeId != episodeId) {
            sessionTracker.reset()
            this.startPositionMs = if (completedStale) 0L else startPositionMs.coerceAtLeast(0L)
            this.durationMs = durationMs.coerceAtLeast(0L)
            _uiState.update { state ->
                state.copy(
                    completedEpisodeId = null,
                    episodeId = episodeId,
                    positionMs = this.startPositionMs,
                    durationMs = this.durationMs
                )
            }
        } else if (!_uiState.value.connected && !_uiState.value.connecting) {
            // Same episode: the start position is updated only while no session is active or
            // starting, so a running cast keeps the value it started with.
            this.startPositionMs = startPositionMs.coerceAtLeast(0L)
        }

        val existingDeviceId = currentSessionDeviceId
        // A new episode while casting is sent to the same device again
        val shouldRecast = (_uiState.value.connected || _uiState.value.connecting) &&
            previousEpisodeId != null && previousEpisodeId != episodeId
        // `reload` is `true`, so `connect` stops the current media before sending the new episode.
        if (shouldRecast && existingDeviceId != null) connect(existingDeviceId, true)
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun openPicker() {
        if (inBackground) return
        _uiState.update { state -> state.copy(pickerOpen = true, message = null) }
        startDiscovery.start()
    }

    fun dismissPicker() {
        _uiState.update { state -> state.copy(pickerOpen = false) }
        // Discovery keeps running while a session is connected or connecting.
        if (!_uiState.value.connected && !_uiState.value.connecting) {
            stopDiscovery.stop()
        }
    }

    fun refreshDevices() {
        // Restarts discovery only while the picker is open in the foreground.
        if (inBackground || !_uiState.value.pickerOpen) return
        _uiState.update { state -> state.copy(message = null) }
        startDiscovery.start()
    }

    fun connect(deviceId: String, reloadCurrentMedia: Boolean) {
        if (inBackground) return
        // Does nothing until `load` has supplied an episode and metadata.
        val episodeId = currentEpisodeId ?: return
        val mediaMetadata = metadata ?: return
        connectGeneration += 1
        val generation = connectGeneration
        // Captured now, so a later `load` or `selectDevice` does not change what this attempt
        // sends.
        val startPos = startPositionMs
        currentSessionDeviceId = deviceId
        connectJob?.cancel()
        stopped = false
        sessionTracker.reset()
        _uiState.update { state ->
            state.copy(
                pickerOpen = false,
                connecting = true,
                completedEpisodeId = null,
                message = null
            )
        }
        connectJob = viewModelScope.launch {
            try {
                // Existing media is stopped first when reloading or when a session is already
                // connected.
                if (reloadCurrentMedia || _uiState.value.connected) {
                    stopCast.stop()
                }
                val result = castToDevice.connect(
                    deviceId,
                    episodeId,
                    mediaMetadata,
                    startPos
                )
                // If a newer `connect`, or `disconnect`/`stop`, cancelled this job during the
                // suspend call, this throws before the result can touch state.
                currentCoroutineContext().ensureActive()
                when (result) {
                    CastResult.Success -> {
                        currentSessionDeviceId = deviceId
                        stopDiscovery.stop()
                    }
                    is CastResult.Failure -> {
                        _uiState.update { state ->
                            state.copy(message = messageFor(result.error))
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates and is not reported as an unexpected error
                // below.
                throw error
            } catch (exception: Exception) {
                _uiState.update { state ->
                    state.copy(message = messageFor(CastError.Unexpected))
                }
            } finally {
                // Only the latest connection attempt clears the connecting flag
                if (generation == connectGeneration) {
                    // Example: attempt A holds generation 1 and attempt B takes 2, cancelling A.
                    // A's `finally` sees 1 ≠ 2 and leaves `connecting` set for B.
                    _uiState.update { state -> state.copy(connecting = false) }
                }
            }
        }
    }

    fun disconnect() {
        stopped = true
        // After this bump, the cancelled job's `finally` skips its update, so the flags are
        // cleared directly below.
        connectGeneration += 1
        sessionTracker.reset()
        connectJob?.cancel()
        currentSessionDeviceId = null
        releaseCast.release()
        _uiState.update { state ->
            state.copy(
                completedEpisodeId = null,
                pickerOpen = false,
                connecting = false,
                connected = false,
                playback = CastPlaybackStatus.Idle
            )
        }
    }

    fun stop() {
        stopped = true
        connectGeneration += 1
        sessionTracker.reset()
        _uiState.update { state -> state.copy(completedEpisodeId = null) }
        connectJob?.cancel()
        // The device id and `connecting` are cleared only after `stopCast` returns.
        viewModelScope.launch {
            stopCast.stop()
            currentSessionDeviceId = null
            _uiState.update { state -> state.copy(pickerOpen = false, connecting = false) }
            stopDiscovery.stop()
        }
    }

    fun pause() {
        // Pause and seek restart tracking; resume does not.
        sessionTracker.reset()
        viewModelScope.launch { pauseCast.pause() }
    }

    fun resume() {
        viewModelScope.launch { resumeCast.resume() }
    }

    fun seek(positionMs: Long) {
        sessionTracker.reset()
        viewModelScope.launch { seekCast.seek(positionMs) }
    }

    fun setDuration(durationMs: Long) {
        // Positive durations always update the field, but the UI value only when it has none yet.
        if (durationMs > 0L) {
            this.durationMs = durationMs
            _uiState.update { state ->
                if (state.durationMs <= 0L) state.copy(durationMs = durationMs) else state
            }
        }
    }

    fun selectDevice(deviceId: String, positionMs: Long) {
        // Negative positions become 0. Without a reload, `connect` still stops existing media if a
        // session is already connected.
        startPositionMs = positionMs.coerceAtLeast(0L)
        connect(deviceId, false)
    }

    override fun onCleared() {
        releaseCast.release()
        super.onCleared()
    }

    private fun forwardStatus(session: CastSession) {
        // A connected session playing another episode is ignored
        if (session.connected && session.episodeId != currentEpisodeId) return
        // Falls back to the duration from `load`/`setDuration` when the device reports none.
        val sessionDuration = session.durationMs.takeIf { it > 0L } ?: durationMs
        // Completion counts only outside a stop or connect attempt. Time is passed in milliseconds
        // from the monotonic `nanoTime` clock.
        val completed = !stopped &&
            !_uiState.value.connecting &&
            sessionTracker.updateSession(session.copy(durationMs = sessionDuration), System.nanoTime() / 1_000_000L)
        _uiState.update { state ->
            val sessionPosition = if (session.connected) {
                session.positionMs.coerceAtLeast(0L)
            } else {
                state.positionMs.takeIf { it > 0L } ?: session.positionMs.coerceAtLeast(0L)
            }
            val sessionDurationUpdated =
                session.durationMs.takeIf { it > 0L } ?: durationMs.takeIf { it > 0L } ?: state.durationMs
            // Stored back into the field, so later updates without a duration fall back to it.
            if (sessionDurationUpdated > 0L) durationMs = sessionDurationUpdated
            state.copy(
                connected = session.connected,
                playback = session.playback,
                positionMs = sessionPosition,
                durationMs = sessionDurationUpdated,
                discovering = session.discovering,
                deviceName = session.device?.name,
                completedEpisodeId = if (completed) session.episodeId else state.completedEpisodeId
            )
        }
    }
}

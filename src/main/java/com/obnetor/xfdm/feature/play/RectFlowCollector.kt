/*
 * Rebuilds the picture-in-picture session each time the player's bounds flow emits, and hands it,
 * or null, to onEventArgs. A session is built only while a play session controller is set and
 * PlayValidation.isLoadable accepts the media URL. Otherwise null is sent. Its play and pause
 * actions go through the PlaybackGuard, and the system-driven ones are tagged as lifecycle
 * intents.
 */
package com.obnetor.xfdm.feature.play

import android.graphics.Rect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentSource
import com.obnetor.xfdm.feature.play.watchtogether.PlaybackGuard
import kotlinx.coroutines.flow.FlowCollector
import playback.PlaySession

/**
 * Turns each emitted bounds rect into a PlaybackPictureInPictureSession, or null when playback can't be offered.
 */
internal class RectFlowCollector(
    private val castState: PlayCastUiState,
    private val onEventArgs: (PlaybackPictureInPictureSession?) -> Unit,
    private val state: PlayUiState,
    private val title:String,
    private val subtitle:String,
    private val controllerState: MutableState<PlaySession?>,
    private val playingState: MutableState<Boolean>,
    private val guard: PlaybackGuard,
    private val positionState: MutableLongState,
    ): FlowCollector<Rect?> {
    override suspend fun emit(value: Rect?) {
        updateBounds(value)
    }

    private fun updateBounds(rect: Rect?) {
        val controller = controllerState.value
        // Casting, whether connected or still connecting, counts as active media for the
        // loadability check.
        val isMediaActive = castState.connected || castState.connecting
        val isPipMedia = PlayValidation.isLoadable(isMediaActive, true, state.mediaUrl)
        onEventArgs(
            if (controller != null && isPipMedia) {
                // The playing flag, titles and controller are fixed at emit time, but the pause
                // actions read positionState when invoked, so they pause at the current position.
                // The rect is copied, so later changes to the emitted object don't alter the
                // session.
                PlaybackPictureInPictureSession(
                    isPlaying = playingState.value,
                    sourceRect = rect?.let { Rect(it) },
                    title = title,
                    subtitle = subtitle,
                    onPlay = { guard.requestPlay(controller) },
                    onPause = {
                        guard.requestPause(
                            controller,
                            positionState.longValue
                        )
                    },
                    autoEnterOnLeave = state.autoPiP,
                    onSystemPause = {
                        guard.requestPause(
                            session = controller,
                            positionMs = positionState.longValue,
                            source = PlaybackIntentSource.Lifecycle,
                        )
                    },
                    onSystemResume = {
                        guard.requestPlay(
                            session = controller,
                            source = PlaybackIntentSource.Lifecycle,
                        )
                    },
                )
            } else {
                null
            }
        )
    }

}

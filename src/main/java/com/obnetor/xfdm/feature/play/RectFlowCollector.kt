package com.obnetor.xfdm.feature.play

import android.graphics.Rect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentSource
import com.obnetor.xfdm.feature.play.watchtogether.PlaybackGuard
import kotlinx.coroutines.flow.FlowCollector
import playback.PlaySession

/**
 * Turns each emitted bounds rect into PlayEventArgs, or null when playback can't be offered.
 */
class RectFlowCollector(
    private val castState: CastSessionState,
    private val onEventArgs: (PlayEventArgs?) -> Unit,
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
        val controller = getController(controllerState)
        val isMediaActive = castState.isConnected || castState.isConnecting
        val isPipMedia = PlayConditions.isLoadable(
            isMediaActive = isMediaActive,
            pipCasting = true, state.playbackUrl)
        onEventArgs(
            if (controller != null && isPipMedia) {
                PlayEventArgs(
                    isPlaying = readBooleanState(playingState),
                    ccElement = rect?.let { Rect(it) },
                    title = title,
                    subtitle = subtitle,
                    onPlay = { guard.requestPlay(controller) },
                    onPause = {
                        guard.requestPause(
                            controller,
                            readLongValue(
                                positionState
                            )
                        )
                    },
                    isAutoPictureInPicture = state.isAutoPictureInPicture,
                    onSyncPause = {
                        guard.requestPause(
                            controller = controller,
                            currentPositionMs = readLongValue(positionState),
                            source = PlaybackIntentSource.Lifecycle,
                        )
                    },
                    onSyncResume = {
                        guard.requestPlay(
                            controller = controller,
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

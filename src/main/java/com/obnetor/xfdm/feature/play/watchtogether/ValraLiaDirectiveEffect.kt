/*
 * Runs a watch-together sync loop that, each tick, builds a WatchSyncInput from the newest link
 * and player state and passes it, with the memory carried from the last tick, to
 * WatchSyncReducer.reconcile. It then stores the returned memory and runs the returned actions on
 * the player. It also reports status and drift back to the link. The loop restarts when the
 * session, directive key, media readiness or resync key changes.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntent
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentSource
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncInput
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncMemory
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncReducer
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncTiming

import kotlinx.coroutines.delay

import playback.PlaySession

/**
 * 一起看的指令同步效果：每个 tick 把房间指令与本地播放状态交给 [WatchSyncReducer.reconcile]，
 * 执行其产出的动作，并把同步状态与漂移回流给 [link]。
 */
@Composable
internal fun ValraLiaDirectiveEffect(
    link: ValraLiaPlaybackLink,
    controls: PlaySession,
    positionMs: Long,
    seeking: Boolean,
    loading: Boolean,
) {
    // These updated-state holders let the long-running loop read current values without restarting
    // the effect on every recomposition.
    val playbackController by rememberUpdatedState(LocalPlaybackGuard.current)
    val positionState = rememberUpdatedState(positionMs)
    val seekingState = rememberUpdatedState(seeking)
    val loadingState = rememberUpdatedState(loading)
    val linkState = rememberUpdatedState(link)

    // 同步记忆：controls / resyncKey 变化时重置，跨 tick 携带。
    val memory = remember(controls, link.resyncKey) {
        // A reset memory is seeded with the link's seek lead, so a learned lead carries over
        // across resyncs.
        mutableStateOf(WatchSyncMemory(seekLeadMs = link.seekLeadMs()))
    }
    // Timing is remembered once, so unlike memory it is not reset by a new session or resync key.
    val timing = remember { WatchSyncTiming() }

    LaunchedEffect(controls, link.directive.toPlaybackKey(), link.view.mediaReady, link.resyncKey) {
        while (true) {
            // Shadows the parameter so callbacks below reach the newest link, not the one captured
            // when the loop started.
            val link = linkState.value
            val step = WatchSyncReducer.reconcile(
                memory = memory.value,
                input = WatchSyncInput(
                    nowMs = SystemClock.elapsedRealtime(),
                    directiveKey = link.directive.toPlaybackKey(),
                    mediaEpoch = link.directive.mediaEpoch,
                    transport = link.directive.transport,
                    roomRate = link.directive.speed,
                    targetMs = link.targetPositionMs(),
                    localMs = controls.positionMs,
                    clockTrusted = link.clockTrusted,
                    ready = link.view.mediaReady,
                    seekInProgress = seekingState.value,
                    buffering = loadingState.value || controls.isBuffering,
                    host = link.view.controlling,
                ),
                timing = timing,
            )
            // reducer 学到的 seek 提前量变化时回写给 [link]。
            if (step.memory.seekLeadMs != memory.value.seekLeadMs) {
                link.onSeekLeadLearned(step.memory.seekLeadMs)
            }
            memory.value = step.memory
            step.actions.forEach { action ->
                when (action) {
                    is PlaybackIntent.HardSeek -> {
                        // Remote-sourced requests go through the playback guard rather than
                        // straight to the session.
                        playbackController.requestSeek(
                            controls,
                            action.positionMs,
                            PlaybackIntentSource.Remote,
                        )
                        link.onSyncHardSeek()
                    }

                    PlaybackIntent.Play -> {
                        playbackController.requestPlay(controls, PlaybackIntentSource.Remote)
                    }

                    PlaybackIntent.Pause -> {
                        // Pause is pinned at the session's current position.
                        playbackController.requestPause(
                            controls,
                            controls.positionMs,
                            PlaybackIntentSource.Remote,
                        )
                    }

                    is PlaybackIntent.SetRate -> {
                        // Rate changes go straight to the session, bypassing the guard.
                        controls.setRate(action.rate)
                    }
                }
            }
            // Status is reported on every tick, after the actions have run.
            link.onSyncStatus(step.status, step.driftMs)
            // Cancellation here ends the loop when a key changes or the effect leaves composition.
            delay(timing.tickMs)
        }
    }
}

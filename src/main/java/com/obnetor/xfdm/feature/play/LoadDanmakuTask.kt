/*
 * Loads the danmaku for one episode and publishes it into the controller's UI state, retrying only
 * when external danmaku are wanted and the sync is not forced. run first publishes offline rows
 * when the playback source has an offline plan, then calls the load use case up to maxAttempts
 * times and merges each result into the state. Every publish is dropped if the UI has moved to
 * another episode or this ticket is no longer the controller's active request. lastRequestKey is
 * set only after a done attempt, so the final log reports success by comparing it with key.
 */
package com.obnetor.xfdm.feature.play

import android.os.SystemClock
import android.util.Log
import app.brasanex.DanmakuLoadRequest
import app.brasanex.DanmakuLoadResult
import app.brasanex.DanmakuRow
import app.brasanex.StreamResult
import com.obnetor.xfdm.domain.model.play.DanmakuLoadMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import com.obnetor.xfdm.domain.model.play.ExternalDanmakuLoadStatus
import com.obnetor.xfdm.domain.model.play.OwnDanmakuLoadStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private const val LOG_TAG = "XfdmDanmakuLoad"

/**
 * One instance serves one request ticket, and its state changes are scoped by episodeId and the
 * ticket id.
 */
internal class LoadDanmakuTask(
    private val controller: PlayDanmakuController,
    private val ticket: DanmakuRequestTicket,
    private val episodeId: Long,
    private val animeId: Long?,
    private val dandanEpisodeId: Long?,
    private val externalOn: Boolean,
    private val forceDandanSync: Boolean,
    private val key: DanmakuRequestKey,
    private val dandanSynced: Boolean,
    private val showRefreshFeedback: Boolean,
) {
    suspend fun run() {
        val startedAt = SystemClock.elapsedRealtime()
        try {
            // With externalOn true and forceDandanSync false there are 3 attempts, for example;
            // any other combination gets a single attempt.
            val maxAttempts = if (externalOn && !forceDandanSync) 3 else 1
            Log.d(
                LOG_TAG,
                "start request=${ticket.id} episode=$episodeId anime=$animeId dandanEpisode=$dandanEpisodeId external=$externalOn force=$forceDandanSync",
            )
            // Only a StreamResult.Ready source can carry an offline plan, and any other source
            // type leaves initial null, which skips the offline step.
            val initial = controller.uiState.value.playbackSource as? StreamResult.Ready
            // With an offline playback plan, publish the stored rows before the load attempts.
            if (initial?.offlinePlaybackPlan != null) {
                // A failing offline read yields an empty snapshot rather than ending the task, but
                // cancellation is still rethrown.
                val offline = try {
                    controller.loadOfflineDanmakuUseCase(episodeId).orEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                // External offline rows are dropped when externalOn is false, yet totalRows still
                // counts every stored row.
                publishOffline(
                    offline = offline.filter { it.source == DanmakuSource.Own },
                    external = offline.filter { it.source == DanmakuSource.External && externalOn },
                    totalRows = offline.size,
                    startedAt = startedAt,
                )
            }
            for (attempt in 0 until maxAttempts) {
                val request = DanmakuLoadRequest(
                    episodeId = episodeId,
                    animeId = animeId,
                    dandanEpisodeId = dandanEpisodeId,
                    dandanSynced = dandanSynced,
                    mode = if (externalOn) DanmakuLoadMode.MergeExternal else DanmakuLoadMode.OwnOnly,
                    allowDandanSync = externalOn,
                    forceDandanSync = forceDandanSync,
                )
                // A thrown error becomes a null result, which counts below as a Failed external
                // status and so leads to a retry when one is left.
                val result = try {
                    controller.getDanmakuUseCase(request)
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Throwable) {
                    Log.w(LOG_TAG, "attempt_failed request=${ticket.id} attempt=${attempt + 1}", error)
                    null
                }
                result?.let { publishResult(it) }
                val status = result?.externalStatus ?: ExternalDanmakuLoadStatus.Failed
                // An external status of Loaded or NotRequested ends the task with a refresh; any
                // other status keeps looping.
                val done = status == ExternalDanmakuLoadStatus.Loaded || status == ExternalDanmakuLoadStatus.NotRequested
                Log.d(
                    LOG_TAG,
                    "attempt_complete request=${ticket.id} attempt=${attempt + 1} ownStatus=${result?.ownStatus} externalStatus=$status rows=${result?.rows?.size ?: 0} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
                )
                if (done) {
                    publishRefresh()
                    return
                }
                // No delay follows the last attempt: with 3 attempts, delays use pattern indexes 0
                // and 1 only.
                if (attempt < maxAttempts - 1) {
                    delay(VibrationPatterns.pattern[attempt])
                }
            }
            // Reached only when every attempt ended without Loaded or NotRequested.
            publishMessage("外部弹幕同步失败，请稍后重试")
        } finally {
            // Only a request that is still active is cleared, so a newer request that has already
            // replaced it stays in place.
            if (controller.activeRequest?.id == ticket.id) {
                controller.activeRequest = null
            }
            Log.d(
                LOG_TAG,
                "finish request=${ticket.id} success=${controller.lastRequestKey == key} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
            )
        }
    }

    /**
     * Becomes false once the controller's active request is replaced or cleared.
     */
    private fun isActive(): Boolean = controller.activeRequest?.id == ticket.id

    private fun publishOffline(
        offline: List<DanmakuRow>,
        external: List<DanmakuRow>,
        totalRows: Int,
        startedAt: Long,
    ) {
        controller.uiState.update {
            // Returning the unchanged state makes the update a no-op for a stale episode or
            // ticket.
            if (it.episodeId != episodeId || !isActive()) return@update it
            // Rows whose ids are in hiddenDanmakuIds are removed only from display, while own
            // keeps every own row.
            val display = (offline + external).sortDanmaku().filterNot { row -> row.id in controller.hiddenDanmakuIds }
            it.copy(danmaku = PlayDanmakuUiState(own = offline, display = display))
        }
        Log.d(
            LOG_TAG,
            "offline_snapshot request=${ticket.id} rows=$totalRows elapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
        )
    }

    private fun publishResult(result: DanmakuLoadResult) {
        controller.uiState.update { state ->
            if (state.episodeId != episodeId || !isActive()) return@update state
            // A failed own load keeps the own rows already shown, such as those from the offline
            // snapshot.
            val own = when (result.ownStatus) {
                OwnDanmakuLoadStatus.Loaded -> result.rows.filter { it.source == DanmakuSource.Own }
                else -> state.danmaku.own
            }
            // A failed external load reuses the external rows currently in display, whereas
            // NotRequested clears them.
            val external = when (result.externalStatus) {
                ExternalDanmakuLoadStatus.Loaded -> result.rows.filter { it.source == DanmakuSource.External }
                ExternalDanmakuLoadStatus.NotRequested -> emptyList()
                else -> state.danmaku.display.filter { it.source == DanmakuSource.External }
            }
            val display = (own + external).sortDanmaku().filterNot { it.id in controller.hiddenDanmakuIds }
            state.copy(danmaku = PlayDanmakuUiState(own = own, display = display))
        }
    }

    private fun publishRefresh() {
        // Recording the key only while active keeps a superseded run from marking its key as
        // loaded.
        if (isActive()) controller.lastRequestKey = key
        publishMessage("外部弹幕已重新同步")
    }

    private fun publishMessage(text: String) {
        controller.uiState.update {
            if (it.episodeId != episodeId || !isActive()) return@update it
            // When showRefreshFeedback is false, the state is still copied but the existing
            // message is kept.
            it.copy(message = if (showRefreshFeedback) text else it.message)
        }
    }
}

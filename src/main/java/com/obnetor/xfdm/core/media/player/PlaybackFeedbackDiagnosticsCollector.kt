/*
 * Keeps an observation log for one episode at a time, all behind the object's monitor so that
 * player callbacks on any thread see consistent fields. recordPlayback starts a log, and each mark
 * call changes it only when its episode id matches the current one, so late events for an earlier
 * episode are dropped. buildDiagnostics turns the log into a report at feedback time. Elapsed time
 * and wall-clock time are read through injected functions.
 */
package com.obnetor.xfdm.core.media.player

import android.os.SystemClock
import app.brasanex.BrasaNexDiagnostics
import app.brasanex.BrasaNexPreflightSnapshot
import com.obnetor.xfdm.domain.model.play.BrasaNexDanmakuSymptom
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode
import java.time.Instant

/**
 * Keeps what the player observed for the episode being played (first frame, stalls, the last
 * fault) so an episode feedback report can carry it as diagnostics.
 */
class PlaybackFeedbackDiagnosticsCollector(
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
    private val clock: () -> Instant = Instant::now,
) {
    /**
     * Null means no log; every episode comparison then fails, and diagnostics come back null.
     */
    private var episodeId: Long? = null
    private var attribution: PlaybackFeedbackAttribution? = null
    private var playbackMode = BrasaNexPlaybackMode.Unknown
    /**
     * Time from elapsedRealtime, the point windowMs is measured from.
     */
    private var startedAt = 0L
    private var firstFrame = false
    private var playing = false
    private var seeking = false
    /**
     * Non-null while a stall is open, which keeps a second buffer start from opening another
     * stall.
     */
    private var stallStart: Long? = null
    private var stallCount = 0
    private var stallTotalMs = 0L
    private var lastFault: PlaybackFeedbackFault? = null

    @Synchronized
    fun setPlaybackMode(mode: BrasaNexPlaybackMode) {
        playbackMode = mode
        // The mode is kept even without a log, so the next reportPlayback or recordPlayback
        // attribution carries it.
        attribution = attribution?.copy(playbackMode = mode)
    }

    /**
     * Starts the log of a new playback; what was kept for an earlier one is dropped.
     */
    @Synchronized
    fun recordPlayback(
        episodeId: Long,
        playerCode: String?,
        isHls: Boolean?,
        playbackMode: BrasaNexPlaybackMode,
    ) {
        // The log is cleared first, and then the episode, mode, start time and attribution are set
        // afresh.
        clearLog()
        this.episodeId = episodeId
        this.playbackMode = playbackMode
        startedAt = elapsedRealtime()
        attribution = PlaybackFeedbackAttribution(playerCode, isHls, clock(), playbackMode)
    }

    @Synchronized
    fun reportPlayback(playerCode: String?, isHls: Boolean?) {
        // Replaces only the attribution, keeping stalls and faults. Without a current episode,
        // diagnosticsFor never returns it.
        attribution = PlaybackFeedbackAttribution(playerCode, isHls, clock(), playbackMode)
    }

    @Synchronized
    fun clearLog() {
        episodeId = null
        attribution = null
        firstFrame = false
        playing = false
        seeking = false
        stallStart = null
        stallCount = 0
        stallTotalMs = 0L
        lastFault = null
    }

    @Synchronized
    fun diagnosticsFor(episodeId: Long): PlaybackFeedbackAttribution? =
        attribution.takeIf { this.episodeId == episodeId }

    @Synchronized
    fun markFirstFrame(episodeId: Long) {
        if (this.episodeId == episodeId) firstFrame = true
    }

    @Synchronized
    fun markResumed(episodeId: Long) {
        if (this.episodeId == episodeId) playing = true
    }

    @Synchronized
    fun markPaused(episodeId: Long) {
        if (this.episodeId == episodeId) playing = false
    }

    @Synchronized
    fun markSeekStart(episodeId: Long) {
        if (this.episodeId == episodeId) seeking = true
    }

    @Synchronized
    fun markSeekEnd(episodeId: Long) {
        if (this.episodeId == episodeId) seeking = false
    }

    /**
     * Buffering after the first frame counts as a stall unless a seek caused it.
     */
    @Synchronized
    fun markBufferStart(episodeId: Long) {
        // For example, when the first frame is drawn, no seek is running and no stall is open, the
        // stall opens at the current time and the count becomes 1. Buffering during a seek opens
        // nothing, so its end adds nothing.
        if (this.episodeId != episodeId || !firstFrame || seeking || stallStart != null) return
        stallStart = elapsedRealtime()
        stallCount++
    }

    @Synchronized
    fun markBufferEnd(episodeId: Long) {
        if (this.episodeId != episodeId) return
        val start = stallStart ?: return
        // For example, a start at 10000 and an end at 10750 add 750 ms; a clock that went
        // backwards adds 0.
        stallTotalMs += (elapsedRealtime() - start).coerceAtLeast(0L)
        stallStart = null
    }

    @Synchronized
    fun recordError(fault: PlaybackFeedbackFault) {
        if (episodeId != fault.episodeId) return
        lastFault = fault
        // The attribution time becomes the fault's own time, or the current time when the fault
        // has none.
        attribution = attribution?.copy(occurredAt = fault.occurredAt ?: clock())
    }

    /**
     * Null for another episode. The window is the time since the playback started; the
     * sanitizer drops values outside its ranges.
     */
    @Synchronized
    fun buildDiagnostics(
        episodeId: Long,
        preflight: BrasaNexPreflightSnapshot?,
        danmakuOutcome: BrasaNexDanmakuSymptom?,
    ): BrasaNexDiagnostics? {
        if (this.episodeId != episodeId) return null
        val now = elapsedRealtime()
        // A stall still open counts up to now: 750 ms recorded plus a stall opened 400 ms ago
        // reports 1150.
        val openStall = stallStart?.let { (now - it).coerceAtLeast(0L) } ?: 0L
        val fault = lastFault
        return BrasaNexDiagnostics(
            stage = fault?.stage,
            errorCode = fault?.errorCode,
            httpStatus = fault?.httpStatus,
            hasFirstFrame = firstFrame,
            windowMs = (now - startedAt).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
            stallCount = stallCount,
            stallTotalMs = (stallTotalMs + openStall).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            preflight = preflight,
            danmakuSymptom = danmakuOutcome,
            playbackMode = playbackMode,
        )
    }
}

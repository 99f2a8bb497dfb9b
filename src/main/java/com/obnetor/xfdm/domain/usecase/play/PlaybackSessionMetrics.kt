/*
 * Accumulates timings, counters and spans for one playback session as the player and loader report
 * events, then turns them into a session report and separate error reports. Every position
 * argument is read on the same clock as originMs: spans are stored as offsets from originMs, and
 * error times are mapped back to wall-clock time through wallClockBase. The issue, probe and
 * prepare phases each keep an open start time that their end call closes. After startup, a
 * Buffering transition opens a span that a later Ready, Ended or Idle transition closes and files
 * as either a seek or a rebuffer. recordError stashes error details for handleError; a Restarting
 * error is held until onReady reports it recovered, a later restart supersedes it, or finish
 * reports it unrecovered.
 */
package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.PlaybackIssueFacts
import app.brasanex.PlaybackIssueFailureDetails
import app.brasanex.PlaybackSessionErrorReport
import app.brasanex.PlaybackSessionReport
import app.brasanex.PlaybackSessionSpan
import com.obnetor.xfdm.domain.model.play.PlaybackErrorHandling
import com.obnetor.xfdm.domain.model.play.PlaybackSessionEndReason
import com.obnetor.xfdm.domain.model.play.PlaybackSessionErrorStage
import com.obnetor.xfdm.domain.model.play.PlaybackSessionNetworkType
import com.obnetor.xfdm.domain.model.play.PlaybackSessionPlayerState
import com.obnetor.xfdm.domain.model.play.PlaybackSessionSpanOp
import com.obnetor.xfdm.domain.model.play.PlaybackSessionTransport
import kotlin.math.max

/** Collects timings, counters and spans of one playback session and builds its report and error events. */
class PlaybackSessionMetrics(
    private val sessionId: String,
    private val episodeId: Long,
    private val animeId: Long?,
    private val wallClockBase: Long,
    private val originMs: Long,
    private val networkType: PlaybackSessionNetworkType,
    private val player: String,
) {
    /**
     * Null until setSource; MP4 probe tracking and HLS variant counting only run for the matching
     * transport.
     */
    private var transport: PlaybackSessionTransport? = null
    private var sourceCode: String? = null
    /**
     * Only replaced by non-null facts, so the last non-null value from setSource or
     * recordIssueResult is what gets tagged.
     */
    private var issueInfo: PlaybackIssueFacts? = null
    /**
     * Non-null while an issue phase is open; issued records that at least one phase was closed,
     * and issue_ms is reported only then.
     */
    private var issueStartTime: Long? = null
    private var issueMs = 0L
    private var issued = false
    private var probeStartTime: Long? = null
    private var probeMs = 0L
    private var prepareStartTime: Long? = null
    private var prepareMs = 0L
    /**
     * Set only by a prepare phase that ends before startup, so prepare_ms covers the initial
     * startup alone.
     */
    private var prepared = false
    /**
     * Position of the first onReady; while null, errors are staged as Prepare and Buffering
     * transitions open no span.
     */
    private var startupTime: Long? = null
    private var playerState = PlaybackSessionPlayerState.Idle
    /**
     * The last ready flag passed in; inside a buffering span, time accrues only while this is
     * true.
     */
    private var playbackActive = false
    private var watchStart: Long? = null
    private var watchMs = 0L
    /**
     * bufferingStart marks an open buffering span; rebufferStart marks the currently running
     * stretch; currentRebufferMs sums the stretches already closed.
     */
    private var bufferingStart: Long? = null
    private var rebufferStart: Long? = null
    private var currentRebufferMs = 0L
    /**
     * True when the open buffering span began within SEEK_ATTRIBUTION_WINDOW_MS of the last seek.
     */
    private var recentSeek = false
    private var lastSeekTime: Long? = null
    private var seekCount = 0L
    private var seekRebufferMs = 0L
    private var rebufferCount = 0L
    private var rebufferMs = 0L
    private val spans = mutableListOf<PlaybackSessionSpan>()
    private var bytesLoaded = 0L
    private var loadTimeMs = 0L
    private var droppedFrames = 0L
    private var variantSeen = false
    private var variantSwitches = 0L
    /**
     * Reset on every startPrepare; moovOffset keeps the first positive offset; moovTailProbe ends
     * up as 1, 0 or null.
     */
    private var mp4ProbeCount = 0
    private var moovOffset: Long? = null
    private var moovTailProbe: Long? = null
    private var ended = false
    private var errorCount = 0
    /**
     * Details from recordError waiting for handleError; retryError holds a Restarting error until
     * its outcome is known.
     */
    private var pendingError: ErrorDetails? = null
    private var retryError: ErrorDetails? = null

    fun sessionId(): String = sessionId

    fun episodeId(): Long = episodeId

    fun setSource(
        transport: PlaybackSessionTransport,
        sourceCode: String,
        issue: PlaybackIssueFacts?,
    ) {
        this.transport = transport
        this.sourceCode = sourceCode
        issue?.let { issueInfo = it }
    }

    fun startProbe(positionMs: Long) {
        // Repeated starts before endProbe keep the earliest position.
        if (probeStartTime == null) probeStartTime = positionMs
    }

    fun endProbe(positionMs: Long) {
        val start = probeStartTime ?: return
        // The end is clamped to the start, so a span is never negative: start 500 and position 400
        // give a zero-length span from 500 to 500.
        val end = max(positionMs, start)
        probeMs += end - start
        spans += PlaybackSessionSpan(PlaybackSessionSpanOp.Probe, start - originMs, end - originMs)
        probeStartTime = null
    }

    fun startIssue(positionMs: Long) {
        if (issueStartTime == null) issueStartTime = positionMs
    }

    fun recordIssueResult(
        positionMs: Long,
        issue: PlaybackIssueFacts?,
        failure: PlaybackIssueFailureDetails?,
    ): PlaybackSessionErrorReport? {
        // A span is added only when an issue phase was started; facts and failures are still
        // recorded without one.
        issueStartTime?.let { start ->
            val end = max(positionMs, start)
            issueMs += end - start
            issued = true
            spans += PlaybackSessionSpan(PlaybackSessionSpanOp.Issue, start - originMs, end - originMs)
            issueStartTime = null
        }
        issue?.let { issueInfo = it }
        // Failure codes in IGNORED_ISSUE_CODES neither count as errors nor produce an event.
        if (failure != null && failure.error !in IGNORED_ISSUE_CODES) {
            errorCount++
            return buildErrorEvent(
                positionMs,
                ErrorDetails(PlaybackSessionErrorStage.Issue, null, failure.httpStatus, failure.error, null),
                recovered = null,
            )
        }
        return null
    }

    fun startPrepare(positionMs: Long) {
        // Unlike probe and issue, this overwrites an already open start, and it resets the
        // per-prepare MP4 and variant state.
        prepareStartTime = positionMs
        mp4ProbeCount = 0
        variantSeen = false
    }

    fun onReady(positionMs: Long): PlaybackSessionErrorReport? {
        prepareStartTime?.let { start ->
            val end = max(positionMs, start)
            // Prepare phases after startup, such as after a restart, still add a span but do not
            // add to prepare_ms.
            if (startupTime == null) {
                prepareMs += end - start
                prepared = true
            }
            spans += PlaybackSessionSpan(PlaybackSessionSpanOp.Prepare, start - originMs, end - originMs)
            prepareStartTime = null
        }
        if (startupTime == null) {
            startupTime = positionMs
            // An MP4 start with requests but no tail read is recorded as moov_tail_probe = 0.
            val confirmedTail = moovTailProbe
            // For example, an MP4 start with a known offset and three requests, none past the tail
            // threshold, records 0; a 1 already set by onMp4Probe is kept.
            if (confirmedTail == null && transport == PlaybackSessionTransport.Mp4 && moovOffset != null && mp4ProbeCount > 0) {
                moovTailProbe = 0
            }
        }
        // A held restart error is reported as recovered and cleared, so it is reported only once.
        val pendingRetry = retryError ?: return null
        retryError = null
        return buildErrorEvent(positionMs, pendingRetry, recovered = true)
    }

    fun onStateChange(
        ready: Boolean,
        state: PlaybackSessionPlayerState,
        positionMs: Long,
    ) {
        playerState = state
        // playbackActive must be updated before updateWatch, which reads it to decide whether the
        // watch clock runs.
        setPlaybackActive(ready, positionMs)
        updateWatch(positionMs)
    }

    fun transitionState(
        nextState: PlaybackSessionPlayerState,
        ready: Boolean,
        positionMs: Long,
    ) {
        val previous = playerState
        playerState = nextState
        setPlaybackActive(ready, positionMs)
        updateWatch(positionMs)
        when (nextState) {
            // Repeated Buffering transitions do not restart an open span, and none is opened
            // before startup.
            PlaybackSessionPlayerState.Buffering -> if (startupTime != null && previous != PlaybackSessionPlayerState.Buffering) {
                beginSeek(positionMs, ready)
            }
            // With no buffering span open, closeOpenSpan returns without doing anything.
            PlaybackSessionPlayerState.Ready,
            PlaybackSessionPlayerState.Ended,
            PlaybackSessionPlayerState.Idle,
            -> closeOpenSpan(positionMs)
        }
        // Latches, so finish reports Completed unless an error reason takes precedence.
        if (nextState == PlaybackSessionPlayerState.Ended) ended = true
    }

    fun recordSeek(positionMs: Long) {
        // lastSeekTime decides whether the next buffering span is attributed to this seek.
        seekCount++
        lastSeekTime = positionMs
    }

    fun addDroppedFrames(count: Int) {
        // Zero or negative counts are ignored.
        if (count > 0) droppedFrames += count.toLong()
    }

    fun addLoad(bytes: Long, loadDurationMs: Long) {
        // Each value is checked on its own, so bytes can be counted without any load time.
        if (bytes > 0) bytesLoaded += bytes
        if (loadDurationMs > 0) loadTimeMs += loadDurationMs
    }

    // The 2nd to 4th MP4 request reading past 90% of the first reported offset marks a tail moov read.
    fun onMp4Probe(positionMs: Long, offset: Long?) {
        // Requests on other transports are not counted.
        if (transport != PlaybackSessionTransport.Mp4) return
        mp4ProbeCount++
        if (moovOffset == null && offset != null && offset > 0) moovOffset = offset
        val tailStart = moovOffset ?: return
        // Only the first confirmation counts; with an offset of 10_000 the threshold is 9_000, so
        // a 2nd request at 9_500 sets 1.
        if (moovTailProbe == null && mp4ProbeCount in 2..4 && positionMs > tailStart - tailStart / 10) moovTailProbe = 1
    }

    fun recordError(code: String?, httpStatus: Int?, cause: Throwable?) {
        // Only the latest stashed error is kept; its stage depends on whether startup has
        // happened.
        pendingError = ErrorDetails(
            if (startupTime == null) PlaybackSessionErrorStage.Prepare else PlaybackSessionErrorStage.Playing,
            code,
            httpStatus,
            null,
            cause,
        )
    }

    fun onSignatureRejected(
        reacquisitions: Int,
        recovered: Boolean,
        positionMs: Long,
    ): PlaybackSessionErrorReport {
        // Counted and reported immediately, with the reacquisition count appended as an extra tag.
        errorCount++
        return buildErrorEvent(
            positionMs,
            ErrorDetails(
                if (startupTime == null) PlaybackSessionErrorStage.Prepare else PlaybackSessionErrorStage.Playing,
                "SIGNATURE_REJECTED",
                null,
                null,
                null,
            ),
            recovered = recovered,
        ).let { it.copy(tags = it.tags + ("reacquisitions" to reacquisitions.toString())) }
    }

    fun handleError(
        handling: PlaybackErrorHandling,
        positionMs: Long,
    ): PlaybackSessionErrorReport? {
        // Without a stash from recordError, an error carrying only its stage is used.
        val error = pendingError ?: ErrorDetails(
            if (startupTime == null) PlaybackSessionErrorStage.Prepare else PlaybackSessionErrorStage.Playing,
            null,
            null,
            null,
            null,
        )
        pendingError = null
        errorCount++
        return when (handling) {
            PlaybackErrorHandling.Restarting -> {
                // A previously held restart error is reported as unrecovered, because the new one
                // replaces it.
                val superseded = retryError
                retryError = error
                superseded?.let { buildErrorEvent(positionMs, it, recovered = false) }
            }
            // These are reported at once, without a recovered tag.
            PlaybackErrorHandling.Terminal,
            PlaybackErrorHandling.SwitchedRoute,
            -> buildErrorEvent(positionMs, error, recovered = null)
        }
    }

    fun finish(reason: PlaybackSessionEndReason, positionMs: Long): SessionResult {
        // Clamping to originMs keeps durationMs and every closing span offset at zero or above.
        val endPosition = max(positionMs, originMs)
        // force stops the watch clock and adds its running stretch.
        updateWatch(endPosition, force = true)
        closeOpenSpan(endPosition)
        // Open issue and probe phases are closed at endPosition; an open prepare phase is dropped
        // without a span or time.
        issueStartTime?.let { start ->
            spans += PlaybackSessionSpan(PlaybackSessionSpanOp.Issue, start - originMs, endPosition - originMs)
            issued = true
            issueMs += endPosition - start
        }
        probeStartTime?.let { start ->
            spans += PlaybackSessionSpan(PlaybackSessionSpanOp.Probe, start - originMs, endPosition - originMs)
            probeMs += endPosition - start
        }
        issueStartTime = null
        probeStartTime = null
        prepareStartTime = null

        val pendingRetry = retryError
        var closingError: PlaybackSessionErrorReport? = null
        if (pendingRetry != null) {
            retryError = null
            closingError = buildErrorEvent(endPosition, pendingRetry, recovered = false)
        }
        // The caller's Error wins; otherwise an unresolved restart makes the reason Error;
        // otherwise a reached Ended state gives Completed; otherwise the caller's reason stands.
        val endReason = when {
            reason == PlaybackSessionEndReason.Error -> reason
            closingError != null -> PlaybackSessionEndReason.Error
            ended -> PlaybackSessionEndReason.Completed
            else -> reason
        }

        val attributes = LinkedHashMap<String, String>()
        attributes += buildAttributes()
        attributes["end_reason"] = endReason.wireName
        val measurements = LinkedHashMap<String, Double>()
        startupTime?.let { measurements["startup_ms"] = (it - originMs).toDouble() }
        if (issued) measurements["issue_ms"] = issueMs.toDouble()
        measurements["probe_ms"] = probeMs.toDouble()
        if (prepared) measurements["prepare_ms"] = prepareMs.toDouble()
        measurements["watch_ms"] = watchMs.toDouble()
        measurements["rebuffer_count"] = rebufferCount.toDouble()
        measurements["rebuffer_ms"] = rebufferMs.toDouble()
        measurements["seek_count"] = seekCount.toDouble()
        measurements["seek_rebuffer_ms"] = seekRebufferMs.toDouble()
        measurements["bytes_loaded"] = bytesLoaded.toDouble()
        // Bits per millisecond equal kilobits per second, using integer division: 1_000_000 bytes
        // over 2_000 ms gives 4_000.
        if (bytesLoaded > 0 && loadTimeMs > 0) measurements["throughput_kbps_avg"] = (bytesLoaded * 8 / loadTimeMs).toDouble()
        measurements["dropped_frames"] = droppedFrames.toDouble()
        if (transport == PlaybackSessionTransport.Hls) measurements["variant_switches"] = variantSwitches.toDouble()
        moovTailProbe?.let { measurements["moov_tail_probe"] = it.toDouble() }

        // Spans are sorted by start offset, with ties broken by op ordinal; forceSample is set
        // whenever a counted rebuffer or any error occurred.
        return SessionResult(
            report = PlaybackSessionReport(
                sessionId = sessionId,
                startedAtEpochMs = wallClockBase,
                durationMs = endPosition - originMs,
                tags = attributes,
                measurements = measurements,
                spans = spans.sortedWith(compareBy<PlaybackSessionSpan>({ it.startOffsetMs }, { it.op.ordinal })),
                forceSample = rebufferCount > 0 || errorCount > 0,
            ),
            error = closingError,
        )
    }

    private fun buildErrorEvent(
        positionMs: Long,
        error: ErrorDetails,
        recovered: Boolean?,
    ): PlaybackSessionErrorReport {
        val attributes = LinkedHashMap(buildAttributes())
        attributes["error_stage"] = error.stage.wireName
        error.code?.let { attributes["error_code"] = it }
        error.httpStatus?.let { attributes["http_status"] = it.toString() }
        error.issueError?.let { attributes["issue_error"] = it }
        recovered?.let { attributes["recovered"] = it.toString() }
        // For example, base 1_000_000, origin 200 and position 700 give atEpochMs 1_000_500.
        return PlaybackSessionErrorReport(
            sessionId = sessionId,
            atEpochMs = wallClockBase + (positionMs - originMs),
            tags = attributes,
            cause = error.cause,
        )
    }

    private fun buildAttributes(): MutableMap<String, String> = LinkedHashMap<String, String>().apply {
        transport?.let { put("transport", it.wireName) }
        issueInfo?.let { issue ->
            put("issue_action", issue.action.wireName)
            issue.requestId?.let { put("issue_request_id", it) }
            put("candidate_count", issue.candidateCount.toString())
            issue.candidateIndex?.let { put("candidate_index", it.toString()) }
            issue.selectionOutcome?.let { put("selection_outcome", it.name) }
        }
        // Falls back to "unknown" when setSource was never called.
        put("source_code", sourceCode ?: "unknown")
        put("route_tier", "public")
        put("network_type", networkType.wireName)
        put("player", player)
        put("episode_id", episodeId.toString())
        animeId?.let { put("anime_id", it.toString()) }
    }

    fun recordVariantSwitch() {
        if (transport != PlaybackSessionTransport.Hls) return
        // The first variant after each prepare only sets the baseline; later ones count as
        // switches.
        if (variantSeen) {
            variantSwitches++
        } else {
            variantSeen = true
        }
    }

    private fun beginSeek(positionMs: Long, ready: Boolean) {
        bufferingStart = positionMs
        currentRebufferMs = 0L
        // If ready is already true, counting starts at once; otherwise it waits for
        // setPlaybackActive(true).
        rebufferStart = if (ready) positionMs else null
        // A seek at 10_000 followed by buffering at 10_800 is attributed to the seek; buffering at
        // 11_500 is not.
        recentSeek = lastSeekTime?.let { seekTime -> positionMs - seekTime <= SEEK_ATTRIBUTION_WINDOW_MS } ?: false
    }

    private fun setPlaybackActive(active: Boolean, positionMs: Long) {
        // Only changes of the flag matter; repeating the same value leaves the rebuffer stretch
        // untouched.
        if (playbackActive == active) return
        playbackActive = active
        if (bufferingStart == null) return
        if (!active) {
            rebufferStart?.let { start -> currentRebufferMs += (positionMs - start).coerceAtLeast(0L) }
            rebufferStart = null
        } else if (rebufferStart == null) {
            rebufferStart = positionMs
        }
    }

    private fun updateWatch(positionMs: Long, force: Boolean = false) {
        // The watch clock runs only in the Ready state with active playback; force always stops
        // it.
        val shouldRun = !force && playerState == PlaybackSessionPlayerState.Ready && playbackActive
        val current = watchStart
        when {
            shouldRun && current == null -> watchStart = positionMs
            !shouldRun && current != null -> {
                watchMs += (positionMs - current).coerceAtLeast(0L)
                watchStart = null
            }
        }
    }

    private fun closeOpenSpan(positionMs: Long) {
        val start = bufferingStart ?: return
        // Adds the stretch that is still running up to positionMs.
        rebufferStart?.let { currentRebufferMs += (positionMs - it).coerceAtLeast(0L) }
        val duration = currentRebufferMs
        // A seek-attributed span always emits a Seek span starting at the seek time, even with
        // zero duration, and never counts as a rebuffer.
        if (recentSeek) {
            seekRebufferMs += duration
            spans += PlaybackSessionSpan(
                PlaybackSessionSpanOp.Seek,
                (lastSeekTime ?: start) - originMs,
                positionMs - originMs,
            )
        } else if (duration > 0) {
            rebufferMs += duration
            // A 180 ms stall adds to rebuffer_ms and gets a span but is not counted in
            // rebuffer_count.
            if (duration >= FLIRT_THRESHOLD_MS) rebufferCount++
            spans += PlaybackSessionSpan(PlaybackSessionSpanOp.Rebuffer, start - originMs, positionMs - originMs)
        }
        bufferingStart = null
        rebufferStart = null
        currentRebufferMs = 0L
        recentSeek = false
    }

    private class ErrorDetails(
        val stage: PlaybackSessionErrorStage,
        val code: String?,
        val httpStatus: Int?,
        val issueError: String?,
        val cause: Throwable?,
    )

    /**
     * Pairs the final report with the unrecovered restart error, if one was still held at finish.
     */
    class SessionResult(
        val report: PlaybackSessionReport,
        val error: PlaybackSessionErrorReport?,
    )

    private companion object {
        const val FLIRT_THRESHOLD_MS = 250L
        const val SEEK_ATTRIBUTION_WINDOW_MS = 1_000L
        val IGNORED_ISSUE_CODES = setOf("hls_not_ready", "hls_not_supported")
    }
}

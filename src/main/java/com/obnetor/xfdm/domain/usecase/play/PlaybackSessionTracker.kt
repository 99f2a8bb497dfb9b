/*
 * Tracks at most one playback session at a time and turns player events into metrics and reports.
 * Callers open a session with startSession, which first finishes any previous one. Per-episode
 * calls and listener callbacks then reach the current PlaybackSessionMetrics only when its episode
 * id matches; otherwise they do nothing. Error reports produced along the way go to
 * sink.onErrorReport, and the final report goes to sink.onSessionReport when the session ends.
 * Every access to the session locks the tracker instance, and sink exceptions are swallowed.
 */
package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.model.play.PlaybackErrorHandling
import com.obnetor.xfdm.domain.model.play.PlaybackSessionEndReason
import com.obnetor.xfdm.domain.model.play.PlaybackSessionNetworkType
import com.obnetor.xfdm.domain.model.play.PlaybackSessionPlayerState
import com.obnetor.xfdm.domain.model.play.PlaybackSessionTransport
import app.brasanex.PlaybackIssueFailureDetails
import app.brasanex.PlaybackReportSink
import app.brasanex.PlaybackSessionErrorReport
import app.brasanex.PlaybackSessionListener
import app.brasanex.StreamResult
import java.util.UUID

/**
 * 播放会话统计：播放态、属性、自动上报和错误上报都由客户端本地发起。
 */
class PlaybackSessionTracker(
    private val sink: PlaybackReportSink = PlaybackReportSink.NoOp,
    private val monotonicMs: () -> Long = { currentMonotonicMs() },
    private val epochMs: () -> Long = { System.currentTimeMillis() },
    private val networkType: () -> PlaybackSessionNetworkType = { defaultNetworkType() },
    private val player: String = "unknown",
    private val sessionIdFactory: () -> String = { newSessionId() },
) {
    // The only live session, null between sessions. It is read and written only under the
    // tracker's monitor, so player callbacks and direct calls cannot interleave.
    private var currentSession: PlaybackSessionMetrics? = null

    /**
     * 先结束当前会话，再为该集开始新会话，返回新的 sessionId。
     */
    @Synchronized
    fun startSession(
        episodeId: Long,
        animeId: Long?,
        previousEndReason: PlaybackSessionEndReason,
    ): String {
        // Ending the old session first means its report carries the caller's reason before it is
        // replaced. If there is no current session, this does nothing.
        finishSession(previousEndReason)
        val startedAtMs = monotonicMs()
        // A non-positive animeId is stored as null. If the network type provider throws, the type
        // falls back to Other.
        val session = PlaybackSessionMetrics(
            sessionId = sessionIdFactory(),
            episodeId = episodeId,
            animeId = animeId?.takeIf { it > 0L },
            wallClockBase = epochMs(),
            originMs = startedAtMs,
            networkType = runCatching(networkType).getOrDefault(PlaybackSessionNetworkType.Other),
            player = player,
        )
        currentSession = session
        return session.sessionId()
    }

    @Synchronized
    fun discardSession(episodeId: Long) {
        // Only a matching episode's session is dropped, and unlike endSession no report is sent.
        // For example, discardSession(7) leaves a session for episode 5 in place.
        if (currentSession?.episodeId() == episodeId) {
            currentSession = null
        }
    }

    // The listener keeps only the episode id and looks up the session on every callback. A
    // listener for an old episode therefore goes silent once another episode's session starts.
    fun createListener(episodeId: Long): PlaybackSessionListener = SessionListener(episodeId)

    private inner class SessionListener(
        private val episodeId: Long,
    ) : PlaybackSessionListener {
        override fun onRouteSwitched(
            toIndex: Int,
            isFallback: Boolean,
        ) {
            // This locks the outer tracker, not the listener, so callbacks share one lock with the
            // @Synchronized methods.
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.handleError(PlaybackErrorHandling.SwitchedRoute, monotonicMs())?.let(::sendEvent)
            }
        }

        override fun onCandidateFailed(index: Int) {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.handleError(PlaybackErrorHandling.Restarting, monotonicMs())?.let(::sendEvent)
            }
        }

        override fun onPositionChanged(
            positionMs: Long,
            durationMs: Long?,
        ) {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.onMp4Probe(positionMs, durationMs)
            }
        }

        override fun onStalled(droppedFrames: Int) {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.addDroppedFrames(droppedFrames)
            }
        }

        override fun onStarted() {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.recordVariantSwitch()
            }
        }

        override fun onStateChanged(
            playing: Boolean,
            state: PlaybackSessionPlayerState,
        ) {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.onStateChange(playing, state, monotonicMs())
            }
        }

        override fun onStateReported(
            state: PlaybackSessionPlayerState,
            playing: Boolean,
        ) {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.transitionState(state, playing, monotonicMs())
            }
        }

        override fun onCompleted() {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.recordSeek(monotonicMs())
            }
        }

        override fun onSpanRecorded(
            startMs: Long,
            endMs: Long?,
        ) {
            synchronized(this@PlaybackSessionTracker) {
                // A missing end time is passed as 0L.
                findSession(episodeId)?.addLoad(startMs, endMs ?: 0L)
            }
        }

        override fun onError(
            error: String?,
            httpStatus: Int?,
            cause: Throwable?,
        ) {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.recordError(error, httpStatus, cause)
            }
        }

        override fun onPrepare() {
            synchronized(this@PlaybackSessionTracker) {
                findSession(episodeId)?.startPrepare(monotonicMs())
            }
        }

        override fun onFirstFrame() {
            synchronized(this@PlaybackSessionTracker) {
                // onReady may yield an error report, which is sent while the lock is still held.
                val event = findSession(episodeId)?.onReady(monotonicMs())
                event?.let(::sendEvent)
            }
        }
    }

    @Synchronized
    fun startPlayback(
        episodeId: Long,
        ready: StreamResult.Ready,
        clearCandidate: Boolean = false,
    ) {
        val session = findSession(episodeId) ?: return
        // 存在离线播放计划时丢弃当前会话。
        if (ready.offlinePlaybackPlan != null) {
            currentSession = null
            return
        }
        // HLS is chosen whenever hlsUrl is set. For MP4 the source code is the first URL's
        // sourceCode: a blank value or an empty url list gives "unknown".
        val transport = if (ready.hlsUrl == null) PlaybackSessionTransport.Mp4 else PlaybackSessionTransport.Hls
        val movieHash = if (transport == PlaybackSessionTransport.Hls) {
            "hls"
        } else {
            ready.urls.firstOrNull()?.sourceCode?.takeIf(String::isNotBlank) ?: "unknown"
        }
        // clearCandidate drops only the candidate index and selection outcome, and keeps the other facts.
        val issueFacts = ready.issueFacts?.let { facts ->
            if (clearCandidate) facts.copy(candidateIndex = null, selectionOutcome = null) else facts
        }
        session.setSource(
            transport = transport,
            sourceCode = movieHash,
            issue = issueFacts,
        )
    }

    @Synchronized
    fun endSession(reason: PlaybackSessionEndReason) {
        finishSession(reason)
    }

    // Callers must hold the lock. The session is cleared before finish runs, and the sink call is
    // wrapped so a failing sink does not propagate.
    private fun finishSession(reason: PlaybackSessionEndReason) {
        val session = currentSession ?: return
        currentSession = null
        val result = session.finish(reason, monotonicMs())
        result.error?.let(::sendEvent)
        runCatching { sink.onSessionReport(result.report) }
    }

    @Synchronized
    fun reportResult(
        episodeId: Long,
        result: StreamResult,
        issueDetails: PlaybackIssueFailureDetails? = null,
    ) {
        val session = findSession(episodeId) ?: return
        val issueFacts = (result as? StreamResult.Ready)?.issueFacts
        // The code is used only to build default failure details. Ready maps to "ready", but that
        // value is never used because Ready gets no failure details.
        val errorCode = when (result) {
            is StreamResult.Ready -> "ready"
            is StreamResult.RateLimited -> "rate_limited"
            StreamResult.Forbidden -> "forbidden"
            StreamResult.NotFound -> "not_found"
            is StreamResult.UpdateRequired -> "update_required"
            StreamResult.IntegrityRequired -> "integrity_required"
            StreamResult.VerificationUnavailable -> "verification_unavailable"
            StreamResult.ClientSessionUnavailable -> "client_session_unavailable"
            StreamResult.ServiceUnavailable -> "service_unavailable"
            StreamResult.Error -> "error"
        }
        // Caller-supplied details win. Otherwise one is built from the code; for example,
        // Forbidden without details gives PlaybackIssueFailureDetails("forbidden", null).
        val failureDetails = if (result is StreamResult.Ready) null else issueDetails ?: PlaybackIssueFailureDetails(errorCode, null)
        session.recordIssueResult(
            monotonicMs(),
            issueFacts,
            failureDetails,
        )?.let(::sendEvent)
    }

    @Synchronized
    fun reportBufferStart(episodeId: Long) {
        findSession(episodeId)?.startIssue(monotonicMs())
    }

    @Synchronized
    fun reportError(
        episodeId: Long,
        handling: PlaybackErrorHandling,
    ) {
        val session = findSession(episodeId) ?: return
        session.handleError(handling, monotonicMs())?.let(::sendEvent)
        // Terminal handling first sends the handling event, then ends the session with reason
        // Error, which sends the session report.
        if (handling == PlaybackErrorHandling.Terminal) {
            finishSession(PlaybackSessionEndReason.Error)
        }
    }

    @Synchronized
    fun reportSeekStart(episodeId: Long) {
        // Seek start calls endProbe and seek end calls startProbe, both timed by monotonicMs.
        findSession(episodeId)?.endProbe(monotonicMs())
    }

    @Synchronized
    fun reportSeekEnd(episodeId: Long) {
        findSession(episodeId)?.startProbe(monotonicMs())
    }

    // This returns null when there is no session or the session belongs to another episode, which
    // turns every per-episode call into a no-op.
    private fun findSession(episodeId: Long): PlaybackSessionMetrics? =
        currentSession?.takeIf { it.episodeId() == episodeId }

    // Sink failures are ignored, so reporting never interrupts playback handling.
    private fun sendEvent(event: PlaybackSessionErrorReport) {
        runCatching { sink.onErrorReport(event) }
    }

    companion object {
        /**
         * Nanoseconds are truncated to milliseconds; for example, 2_500_000 ns gives 2. The value
         * is monotonic and unaffected by wall-clock changes.
         */
        private fun currentMonotonicMs(): Long =
            System.nanoTime() / 1_000_000

        private fun defaultNetworkType(): PlaybackSessionNetworkType =
            PlaybackSessionNetworkType.Other

        /**
         * The UUID is reduced to 32 hex characters without dashes.
         */
        private fun newSessionId(): String =
            UUID.randomUUID().toString().replace("-", "")
    }

}

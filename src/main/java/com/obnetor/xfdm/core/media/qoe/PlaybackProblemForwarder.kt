/*
 * Acts as the SDK's report sink and passes each report one way to ProblemReporter. Session reports
 * go through PlaybackReportMapper to become app-side diagnostics, and error reports are copied
 * field by field into a PlaybackQoeErrorReport. Nothing is kept or returned here.
 */
package com.obnetor.xfdm.core.media.qoe

import app.brasanex.PlaybackReportSink
import app.brasanex.PlaybackSessionErrorReport
import app.brasanex.PlaybackSessionReport
import com.obnetor.xfdm.core.observability.PlaybackQoeErrorReport
import com.obnetor.xfdm.core.observability.ProblemReporter

/**
 * 将 feedback 会话与错误上报单向转发给 ProblemReporter。
 */
class PlaybackProblemForwarder(
    private val problemReporter: ProblemReporter,
) : PlaybackReportSink {
    override fun onSessionReport(report: PlaybackSessionReport) {
        // toDiagnostic is an extension declared inside the PlaybackReportMapper object, so it can
        // only be called within a with(PlaybackReportMapper) scope.
        val diagnostic = with(PlaybackReportMapper) { report.toDiagnostic() }
        problemReporter.reportPlaybackSession(diagnostic)
    }

    override fun onErrorReport(report: PlaybackSessionErrorReport) {
        problemReporter.captureErrorReport(
            PlaybackQoeErrorReport(
                sessionId = report.sessionId,
                atEpochMs = report.atEpochMs,
                tags = report.tags,
                cause = report.cause,
            ),
        )
    }
}

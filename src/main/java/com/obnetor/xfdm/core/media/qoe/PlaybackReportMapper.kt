/*
 * Converts an SDK session report, which stores a start epoch plus relative duration and span
 * offsets, into the app's diagnostic model with absolute epoch timestamps.
 */
package com.obnetor.xfdm.core.media.qoe

import app.brasanex.PlaybackSessionReport
import com.obnetor.xfdm.core.observability.PlaybackQoeSessionReport
import com.obnetor.xfdm.core.observability.PlaybackQoeSpan

/**
 * feedback SDK 诊断模型到 app 边界诊断模型的映射。
 */
object PlaybackReportMapper {
    /**
     * Each relative time becomes absolute by adding startedAtEpochMs. With a start of 1000 and
     * durationMs 250, the session ends at 1250. A span at offsets 20..90 becomes 1020..1090, and
     * its op is sent as the wireName string.
     */
    fun PlaybackSessionReport.toDiagnostic(): PlaybackQoeSessionReport = PlaybackQoeSessionReport(
        sessionId = sessionId,
        startedAtEpochMs = startedAtEpochMs,
        endedAtEpochMs = startedAtEpochMs + durationMs,
        tags = tags,
        measurements = measurements,
        spans = spans.map { span ->
            PlaybackQoeSpan(
                op = span.op.wireName,
                startedAtEpochMs = startedAtEpochMs + span.startOffsetMs,
                endedAtEpochMs = startedAtEpochMs + span.endOffsetMs,
            )
        },
        forceSample = forceSample,
    )
}

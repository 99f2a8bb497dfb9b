/*
 * Declares one callback per report type, session and error; the nested NoOp object implements both
 * by returning Unit, discarding each report.
 */
package app.brasanex

/**
 * Receives playback session and error reports.
 */
interface PlaybackReportSink {
    fun onSessionReport(report: PlaybackSessionReport)

    fun onErrorReport(report: PlaybackSessionErrorReport)

    /**
     * No-op sink.
     */
    object NoOp : PlaybackReportSink {
        override fun onSessionReport(report: PlaybackSessionReport) = Unit
        override fun onErrorReport(report: PlaybackSessionErrorReport) = Unit
    }
}

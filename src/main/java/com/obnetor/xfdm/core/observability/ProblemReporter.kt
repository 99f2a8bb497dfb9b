package com.obnetor.xfdm.core.observability

/** Provider of problem reporting. */
interface ProblemReporter {
    /** Submits a breadcrumb. */
    fun submit(breadcrumb: BreadcrumbEntry)
    /** Reports a problem with an optional cause. */
    fun report(problem: AppProblem, error: Throwable? = null): String?
    /** Handles a [ProblemAccount]; does nothing by default. */
    fun onEvent(account: ProblemAccount) = Unit
    /** Handles a playback session report; returns null by default. */
    fun formatReport(report: PlaybackQoeSessionReport): String? = null
    /** Handles a playback error report; returns null by default. */
    fun formatEvent(report: PlaybackQoeErrorReport): String? = null
    /** Sets up reporting with the given config. */
    fun createTransport(config: ProblemReporterConfig): SetupState
    /** Shuts the reporter down. */
    fun close()
}

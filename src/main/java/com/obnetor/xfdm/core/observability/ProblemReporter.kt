package com.obnetor.xfdm.core.observability

/** Provider of problem reporting. */
interface ProblemReporter {
    /** Adds a breadcrumb. */
    fun addBreadcrumb(breadcrumb: ProblemBreadcrumb)
    /** Reports a problem with an optional cause. */
    fun report(problem: AppProblem, cause: Throwable? = null): String?
    /** Sets the signed-in account (null when signed out); does nothing by default. */
    fun setAccount(account: ProblemAccount?) = Unit
    /** Handles a playback session report; returns null by default. */
    fun reportPlaybackSession(report: PlaybackQoeSessionReport): String? = null
    /** Handles a playback error report; returns null by default. */
    fun captureErrorReport(report: PlaybackQoeErrorReport): String? = null
    /** Sends a problem report the user asked for, with the breadcrumbs gathered so far; returns its event id. */
    fun submitReport(): String? = null
    /** Sets up reporting with the given config. */
    fun initialize(config: ProblemReporterConfig): ReporterInitResult
    /** Shuts the reporter down. */
    fun close()
}

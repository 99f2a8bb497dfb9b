/*
 * Implements ProblemReporter by doing nothing: reports return no event ID, breadcrumbs are
 * dropped, and initialize answers NotConfigured.
 */
package com.obnetor.xfdm.core.observability

object NoOpBridge : ProblemReporter {
    override fun report(problem: AppProblem, cause: Throwable?): String? = null

    override fun addBreadcrumb(breadcrumb: ProblemBreadcrumb) {}

    override fun close() = Unit
    override fun initialize(config: ProblemReporterConfig): ReporterInitResult =
        ReporterInitResult.NotConfigured.INSTANCE
}

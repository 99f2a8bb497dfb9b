/*
 * Starts the problem reporter once reporting is allowed. The config is sanitized first, then the
 * call waits for the allowed flow to emit true, and finally runs initialize on the main dispatcher
 * and returns its result.
 */
package com.obnetor.appupdate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal class ProblemReportingStartupCoordinator(
    private val problemReporter: com.obnetor.xfdm.core.observability.ProblemReporter,
    private val mainDispatcher: kotlinx.coroutines.CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main.immediate,
) {
    suspend fun start(
        problemReportingAllowed: Flow<Boolean>,
        config: com.obnetor.xfdm.core.observability.ProblemReporterConfig,
    ): com.obnetor.xfdm.core.observability.ReporterInitResult {
        // A null from sanitized() returns NotConfigured before the flow is read, so an unusable
        // config never waits for permission.
        val normalizedConfig = config.sanitized() ?: return com.obnetor.xfdm.core.observability.ReporterInitResult.NotConfigured.INSTANCE
        // Suspends until problemReportingAllowed emits true; throws NoSuchElementException if the flow ends first.
        problemReportingAllowed.first { it }
        // The default Main.immediate runs initialize without a re-dispatch when the caller is
        // already on the main thread.
        return withContext(mainDispatcher) {
            problemReporter.initialize(normalizedConfig)
        }
    }
}

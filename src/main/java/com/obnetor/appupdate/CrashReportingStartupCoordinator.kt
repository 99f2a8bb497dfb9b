/*
 * Starts crash reporting only after consent arrives. The config is normalized first, then the
 * consent flow is awaited, and then the reporter is initialized on the main dispatcher, whose
 * result is returned.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.observability.AnalyticsConfig
import com.obnetor.xfdm.core.observability.InitResult
import com.obnetor.xfdm.core.observability.Observer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class CrashReportingStartupCoordinator(
    private val crashReporter: Observer,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {
    suspend fun start(
        crashReportingAllowed: Flow<Boolean>,
        config: AnalyticsConfig
    ): InitResult {
        // Without usable config this returns at once, before waiting for consent.
        val normalizedConfig = config.normalize() ?: return InitResult.NotConfigured.INSTANCE
        // Suspends until the flow emits true and skips any false values; if the flow completes
        // without emitting true, first throws NoSuchElementException.
        crashReportingAllowed.first { allowed -> allowed }
        return withContext(mainDispatcher) {
            crashReporter.initialize(normalizedConfig)
        }
    }
}

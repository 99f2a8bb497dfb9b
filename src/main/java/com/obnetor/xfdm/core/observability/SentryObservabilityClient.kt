/*
 * Observer that forwards events and errors to an ObservabilityBackend. All methods are
 * synchronized: started marks an attempt, enabled marks a success, and nothing is forwarded until
 * enabled is true. Backend exceptions are swallowed.
 */
package com.obnetor.xfdm.core.observability

import android.content.Context

internal class SentryObservabilityClient(
    context: Context,
    private val bridge: ObservabilityBackend,
// bridge 就是 BuglyCrashBridge
) : Observer {
    private val context: Context = context.applicationContext
    private var enabled: Boolean = false
    private var started: Boolean = false

    @Synchronized
    override fun initialize(config: AnalyticsConfig): InitResult {
        if (enabled) {
            return InitResult.AlreadyInitialized.INSTANCE
        }
        if (started) {
            return InitResult.Failed.INSTANCE
        }
        // A config that normalizes to null returns before started is set, so a later call with a
        // usable config can still initialize.
        val sentryConfig = config.normalize() ?: return InitResult.NotConfigured.INSTANCE
        started = true
        enabled = runCatching {
            bridge.start(context, sentryConfig)
        }.getOrDefault(false)
        return if (enabled) InitResult.Initialized.INSTANCE else InitResult.Failed.INSTANCE
    }

    @Synchronized
    override fun logEvent(key: String, value: String) {
        if (!enabled) return
        // Example: "  play  " becomes "play"; an all-space key becomes empty and is dropped.
        val safeKey = key.trim().take(50)
        if (safeKey.isEmpty()) return
        runCatching {
            bridge.logEvent(context, safeKey, value.take(200))
        }
    }

    @Synchronized
    override fun recordError(error: Throwable) {
        if (!enabled) return
        runCatching {
            bridge.recordError(error)
        }
    }
}

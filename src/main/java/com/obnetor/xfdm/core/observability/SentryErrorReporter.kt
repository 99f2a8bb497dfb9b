/*
 * Reports app problems, playback QoE reports and exceptions through an ObservabilityBridge once
 * initialize has succeeded. Before that and after close, the other methods skip the bridge and
 * return null or do nothing. Every bridge call is wrapped in runCatching, so bridge failures
 * become null results instead of exceptions. initialize and close are synchronized, while the
 * other callers only read the volatile flags, and report also drops repeats of the same problem
 * within a minute.
 */
package com.obnetor.xfdm.core.observability

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

class SentryErrorReporter(
    context: Context,
    private val bridge: ObservabilityBridge = RealSentryBridge,
    private val playbackSampling: SamplingConfig = SamplingConfig(),
    private val elapsedRealtimeMillis: () -> Long = { SystemClock.elapsedRealtime() },
) : ProblemReporter {
    private val applicationContext: Context = context.applicationContext
    @Volatile private var initialized = false
    @Volatile private var initializing = false
    @Volatile private var account: ProblemAccount? = null
    // Maps each dedupe key to the elapsed-realtime millis of its last report attempt.
    private val lastReportedAt = ConcurrentHashMap<String, Long>()

    val isEnabled: Boolean
        get() = initialized

    override fun setAccount(account: ProblemAccount?) {
        // Kept even before setup so initialize can apply it once the bridge is up.
        this.account = account?.normalized()
        if (!initialized) return
        runCatching { bridge.setAccount(this.account) }
    }

    override fun addBreadcrumb(breadcrumb: ProblemBreadcrumb) {
        if (!initialized) return
        runCatching { bridge.addBreadcrumb(breadcrumb) }
    }

    @Synchronized
    override fun initialize(config: ProblemReporterConfig): ReporterInitResult {
        if (initialized) return ReporterInitResult.AlreadyInitialized.INSTANCE
        if (initializing) return ReporterInitResult.Failed.INSTANCE
        // A config that sanitized() rejects returns NotConfigured without touching the bridge or
        // the flags.
        val sanitizedConfig = config.sanitized() ?: return ReporterInitResult.NotConfigured.INSTANCE
        initializing = true
        initialized = runCatching {
            bridge.tryInitialize(applicationContext, sanitizedConfig, playbackSampling)
        }.getOrDefault(false)
        if (initialized) {
            runCatching { bridge.setAccount(account) }
            return ReporterInitResult.Initialized.INSTANCE
        }
        return ReporterInitResult.Failed.INSTANCE
    }

    @Synchronized
    override fun close() {
        if (!initialized && !initializing) return
        // A failed bridge shutdown is ignored and local state is reset anyway, so a later
        // initialize can start over.
        runCatching { bridge.shutdownAndClearCache(applicationContext) }
        initialized = false
        initializing = false
        account = null
        lastReportedAt.clear()
    }

    override fun report(problem: AppProblem, cause: Throwable?): String? {
        if (!initialized) return null
        // The key joins the feature, operation, code and recovery wire names with colons, so
        // severity and context do not affect deduplication.
        val dedupeKey = listOf(
            problem.feature.wireName,
            problem.operation.wireName,
            problem.code.wireName,
            problem.recovery.wireName,
        ).joinToString(":")
        val now = elapsedRealtimeMillis()
        // The same problem is reported at most once per minute.
        val previous = lastReportedAt.put(dedupeKey, now)
        if (previous != null && now >= previous && now - previous < 60_000L) return null
        // A null id from the bridge and a thrown exception both yield null.
        return runCatching {
            bridge.captureProblem(problem, cause)?.let(::ProblemEventId)
        }.getOrNull()?.value
    }

    override fun submitReport(): String? {
        if (!initialized) return null
        return runCatching { bridge.captureUserReport()?.let(::ProblemEventId) }.getOrNull()?.value
    }

    fun captureException(error: Throwable): String? {
        if (!initialized) return null
        return runCatching {
            bridge.captureError(error)?.let(::ProblemEventId)
        }.getOrNull()?.value
    }

    fun setTag(key: String, value: String) {
        if (!initialized) return
        runCatching { bridge.setTag(key, value) }
    }

    override fun reportPlaybackSession(report: PlaybackQoeSessionReport): String? {
        if (!initialized) return null
        return runCatching {
            bridge.captureSessionReport(report)?.let(::ProblemEventId)
        }.getOrNull()?.value
    }

    override fun captureErrorReport(report: PlaybackQoeErrorReport): String? {
        if (!initialized) return null
        return runCatching {
            bridge.captureErrorReport(report)?.let(::ProblemEventId)
        }.getOrNull()?.value
    }
}

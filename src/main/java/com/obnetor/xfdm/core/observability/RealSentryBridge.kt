/*
 * Implements ObservabilityBridge on top of the Sentry Android SDK. tryInitialize runs first: it
 * stores the channel and configures the SDK with sampling, scrubbing and filtering hooks and a
 * cache directory under noBackupFilesDir. It then sets process-wide tags. The capture methods send
 * errors, mapped problems, playback reports and user reports. They turn Sentry's all-zero ID into
 * null and pass other IDs through eventIdOrNull. setAccount and addBreadcrumb fill the shared
 * scope that later events carry, and shutdownAndClearCache closes the SDK and deletes its cached
 * files.
 */
package com.obnetor.xfdm.core.observability

import android.content.Context
import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.SentryId
import io.sentry.protocol.User
import java.io.File

object RealSentryBridge : ObservabilityBridge {

    /**
     * Set by tryInitialize and read by the session and error report builders. It is volatile so
     * captures on other threads see the new value, and it stays "unknown" if tryInitialize never
     * ran.
     */
    @Volatile
    private var channel: String = "unknown"

    /**
     * A null account clears the user; otherwise only id and email are attached, so later events
     * carry them.
     */
    override fun setAccount(account: ProblemAccount?) {
        if (account == null) {
            Sentry.setUser(null)
            return
        }
        Sentry.setUser(User().apply {
            id = account.userId
            email = account.email
        })
    }
    /**
     * Context entries are written after operation and state, so a context key named "operation" or
     * "state" overwrites those values.
     */
    override fun addBreadcrumb(breadcrumb: ProblemBreadcrumb) {
        Sentry.addBreadcrumb(
            Breadcrumb().apply {
                category = "xfdm.${breadcrumb.feature.wireName}"
                message = "${breadcrumb.operation.wireName}:${breadcrumb.normalizedState}"
                level = SentryLevel.INFO
                setData("operation", breadcrumb.operation.wireName)
                setData("state", breadcrumb.normalizedState)
                breadcrumb.context.toMap().forEach { (key, value) -> setData(key, value) }
            },
        )

    }
    override fun setTag(key: String, value: String) {
        Sentry.setTag(key, value)
    }

    // 事件未被发送时 Sentry 返回全零 ID
    override fun captureError(error: Throwable): String? =
        Sentry.captureException(error) { scope ->
            configureHandledScope(error, scope)
        }.toString().takeIf { it != SentryId.EMPTY_ID.toString() }?.eventIdOrNull()

    /**
     * Returns null when Sentry reports the all-zero ID. Otherwise it returns the ID passed through
     * eventIdOrNull.
     */
    override fun captureProblem(problem: AppProblem, error: Throwable?): String? =
        Sentry.captureEvent(SentryEventMapper.toSentryEvent(problem, error))
            .toString()
            .takeIf { it != SentryId.EMPTY_ID.toString() }
            ?.eventIdOrNull()

    /**
     * Returns buildPlaybackTransaction's result as is, without the all-zero ID check used by the
     * other capture methods.
     */
    override fun captureSessionReport(report: PlaybackQoeSessionReport): String? =
        buildPlaybackTransaction(report, channel)

    /**
     * A message event tagged as a user report; the scope's breadcrumbs go with it.
     */
    override fun captureUserReport(): String? =
        Sentry.captureMessage("user_problem_report", SentryLevel.INFO) { scope ->
            scope.setTag("xfdm.report", "1")
        }.toString().takeIf { it != SentryId.EMPTY_ID.toString() }?.eventIdOrNull()

    override fun captureErrorReport(report: PlaybackQoeErrorReport): String? =
        Sentry.captureEvent(buildErrorEvent(report, channel))
            .toString().takeIf { it != SentryId.EMPTY_ID.toString() }?.eventIdOrNull()

    /**
     * Closing first stops the SDK before its cache directory is deleted.
     */
    override fun shutdownAndClearCache(context: Context) {
        Sentry.close()
        sentryDir(context).deleteRecursively()
    }

    /**
     * Returns true whenever SentryAndroid.init returns; exceptions thrown during setup propagate
     * to the caller.
     */
    override fun tryInitialize(context: Context, config: ProblemReporterConfig, sampling: SamplingConfig): Boolean {
        val directory = sentryDir(context)
        channel = config.channel
        SentryAndroid.init(context.applicationContext) { options ->
            options.dsn = config.dsn
            options.release = config.release
            options.dist = config.versionCode.toString()
            options.environment = config.environment
            options.isDebug = config.debugLogging
            options.isEnableUncaughtExceptionHandler = true
            options.isSendDefaultPii = false
            options.isEnableNdk = true
            options.isAttachThreads = true
            options.isAttachStacktrace = true
            options.isAnrEnabled = config.isMainProcess
            options.isAttachAnrThreadDump = true
            options.isReportHistoricalAnrs = config.isMainProcess
            options.isEnableAutoSessionTracking = config.isMainProcess
            options.isEnableAutoActivityLifecycleTracing = config.isMainProcess
            options.isEnableActivityLifecycleTracingAutoFinish = true
            options.isEnableStandaloneAppStartTracing = false
            // With setTracesSampler set below, Sentry takes the sampler's rate instead of this
            // fixed one.
            options.tracesSampleRate = if (config.isMainProcess) 0.1 else 0.0
            options.setTracesSampler { samplingContext ->
                PlaybackSampling.resolveSampleRate(
                    kind = samplingContext.transactionContext.operation,
                    forceSample = isForceKept(samplingContext),
                    channel = config.channel,
                    enabled = config.isMainProcess,
                    config = sampling,
                )
            }
            options.setBeforeSendTransaction { transaction, _ ->
                scrubTransaction(transaction)
            }
            options.setBeforeBreadcrumb { breadcrumb, _ ->
                scrubBreadcrumb(breadcrumb)
            }
            options.profilesSampleRate = 0.0
            options.isEnableAppStartProfiling = false
            // Turns off every automatic breadcrumb first; the following lines re-enable five
            // kinds, so this call must stay before them.
            options.enableAllAutoBreadcrumbs(false)
            options.isEnableAppLifecycleBreadcrumbs = true
            options.isEnableActivityLifecycleBreadcrumbs = true
            options.isEnableAppComponentBreadcrumbs = true
            options.isEnableSystemEventBreadcrumbs = true
            options.isEnableNetworkEventBreadcrumbs = true
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            options.isCollectAdditionalContext = true
            options.isCollectExternalStorageContext = false
            options.maxBreadcrumbs = 100
            options.cacheDirPath = directory.absolutePath
            // Events that SentryEventFilter rejects are dropped by returning null; accepted ones
            // are scrubbed before sending.
            options.setBeforeSend { event, _ ->
                if (SentryEventFilter.accept(event)) scrubEvent(event) else null
            }
        }
        // Set after init so the tags land on the initialized SDK; process is "main" or
        // "secondary".
        Sentry.setTag("channel", config.channel)
        Sentry.setTag("process", if (config.isMainProcess) "main" else "secondary")
        // Starts with no user until setAccount supplies an account.
        Sentry.setUser(null)
        return true
    }

    fun sentryDir(context: Context): File = File(context.noBackupFilesDir, "xfdm-sentry")

    /**
     * Handled errors go out at WARNING with a fingerprint of the exception class and the class of
     * its first stack frame. For example, an IOException thrown in com.app.Foo groups as
     * [xfdm_handled, java.io.IOException, com.app.Foo]; an empty stack trace uses "unknown".
     */
    private fun configureHandledScope(error: Throwable, scope: IScope) {
        scope.setTag("xfdm.handled", "1")
        scope.setLevel(SentryLevel.WARNING)
        scope.setFingerprint(
            listOf(
                "xfdm_handled",
                error::class.java.name,
                error.stackTrace.firstOrNull()?.className ?: "unknown",
            ),
        )
    }
}

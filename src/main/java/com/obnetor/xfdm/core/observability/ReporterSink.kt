package com.obnetor.xfdm.core.observability

/**
 * Hands crash-side events to the problem reporter: errors are captured as handled errors and
 * events become tags. The reporter is set up by its own start-up path, so initialize only tells
 * whether it is running.
 */
internal class ReporterSink(private val reporter: SentryErrorReporter) : Observer {
    override fun logEvent(name: String, message: String) = reporter.setTag(name, message)

    override fun recordError(t: Throwable) {
        reporter.captureException(t)
    }

    override fun initialize(config: AnalyticsConfig): InitResult =
        if (reporter.isEnabled) InitResult.AlreadyInitialized.INSTANCE else InitResult.NotConfigured.INSTANCE
}

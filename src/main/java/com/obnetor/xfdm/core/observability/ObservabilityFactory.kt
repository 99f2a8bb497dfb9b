package com.obnetor.xfdm.core.observability

import android.content.Context

/**
 * 统一统计异常工厂类
 *
 */
object ObservabilityFactory {
    /**
     * Pairs the client over BuglyCrashBridge with a sink over the given reporter.
     */
    fun createSink(
        context: Context,
        reporter: SentryErrorReporter,
    ): Observer = CompositeClient(
        SentryObservabilityClient(context, BuglyCrashBridge),
        ReporterSink(reporter),
    )

    fun createPlaybackSampling(): SamplingConfig = SamplingConfig()

    /**
     * Returns the same reporter instance rather than a new one.
     */
    fun createProblemReporter(reporter: SentryErrorReporter): ProblemReporter = reporter

    fun createReporter(
        context: Context,
        playbackSampling: SamplingConfig,
    ): SentryErrorReporter = SentryErrorReporter(
        context = context,
        playbackSampling = playbackSampling,
    )

}

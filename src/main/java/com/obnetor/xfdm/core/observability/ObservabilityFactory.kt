/*
 * Hilt module that provides observability objects as singletons. One SentryErrorReporter is built
 * from the application context and a shared SamplingConfig. That same instance is exposed as
 * ProblemReporter and is also wrapped in ReporterSink, which joins SentryObservabilityClient
 * inside the CompositeClient provided as Observer.
 */
package com.obnetor.xfdm.core.observability

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 统一统计异常工厂类
 *
 */
@Module
@InstallIn(SingletonComponent::class)
object ObservabilityFactory {
    @Provides
    @Singleton
    fun createSink(
        @ApplicationContext context: Context,
        reporter: SentryErrorReporter,
    ): Observer = CompositeClient(
        SentryObservabilityClient(context, BuglyCrashBridge),
        ReporterSink(reporter),
    )

    @Provides
    @Singleton
    fun createPlaybackSampling(): SamplingConfig = SamplingConfig()

    /**
     * Binds ProblemReporter to the singleton reporter, so both injected types share one object.
     */
    @Provides
    @Singleton
    fun createProblemReporter(reporter: SentryErrorReporter): ProblemReporter = reporter

    @Provides
    @Singleton
    fun createReporter(
        @ApplicationContext context: Context,
        playbackSampling: SamplingConfig,
    ): SentryErrorReporter = SentryErrorReporter(
        context = context,
        playbackSampling = playbackSampling,
    )

}

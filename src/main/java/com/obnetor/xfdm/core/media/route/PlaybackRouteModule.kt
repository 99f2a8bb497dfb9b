/*
 * Hilt module that provides one app-wide instance each of the feedback diagnostics collector, the
 * route diagnostics collector and the route probe client. The probe client is exposed only as
 * RouteMetricsSource and is built on the injected OkHttpClient, so probes share that client's
 * configuration.
 */
package com.obnetor.xfdm.core.media.route

import com.obnetor.xfdm.core.media.player.PlaybackFeedbackDiagnosticsCollector
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * 组合根：装配回放路由相关依赖。
 */
@Module
@InstallIn(SingletonComponent::class)
object PlaybackRouteModule {
    @Provides
    @Singleton
    fun createFeedbackCollector(): PlaybackFeedbackDiagnosticsCollector = PlaybackFeedbackDiagnosticsCollector()

    @Provides
    @Singleton
    fun createRouteCollector(): PlaybackRouteDiagnosticsCollector = PlaybackRouteDiagnosticsCollector()

    @Provides
    @Singleton
    fun createProbeClient(okHttpClient: OkHttpClient): RouteMetricsSource =
        OkHttpPlaybackRouteProbeClient(okHttpClient)
}

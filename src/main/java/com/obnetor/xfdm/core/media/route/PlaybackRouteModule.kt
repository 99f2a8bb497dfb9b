package com.obnetor.xfdm.core.media.route

import com.obnetor.xfdm.core.media.player.PlaybackFeedbackDiagnosticsCollector
import okhttp3.OkHttpClient

/**
 * 组合根：装配回放路由相关依赖。
 */
object PlaybackRouteModule {
    /**
     * Each call builds a fresh collector, so callers must share one instance to keep aggregated
     * counts together.
     */
    fun createFeedbackCollector(): PlaybackFeedbackDiagnosticsCollector = PlaybackFeedbackDiagnosticsCollector()

    internal fun createRouteCollector(): PlaybackRouteDiagnosticsCollector = PlaybackRouteDiagnosticsCollector()

    fun createProbeClient(okHttpClient: OkHttpClient): RouteMetricsSource =
        OkHttpPlaybackRouteProbeClient(okHttpClient)
}

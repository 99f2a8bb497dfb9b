package com.obnetor.xfdm.core.media.route

import app.brasanex.PlaybackProbeSample

/**
 * Suspending sampler of metrics for the given routes: one sample per target, in input order.
 */
interface RouteMetricsSource {
    suspend fun sample(routes: List<PlaybackRouteProbeTarget>): List<PlaybackProbeSample>
}

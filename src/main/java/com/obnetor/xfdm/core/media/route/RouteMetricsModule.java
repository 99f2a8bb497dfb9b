/*
 * Supplies RouteMetricsSource as the probe client that
 * PlaybackRouteModule.INSTANCE.createProbeClient builds from the given OkHttpClient.
 */
package com.obnetor.xfdm.core.media.route;

import okhttp3.OkHttpClient;

public abstract class RouteMetricsModule implements dagger.internal.Factory {
    public static RouteMetricsSource provideRouteMetricsSource(OkHttpClient okHttpClient) {
        return (RouteMetricsSource) dagger.internal.Preconditions.d(PlaybackRouteModule.INSTANCE.createProbeClient(okHttpClient));
    }
}

/*
 * Supplies the PlaybackRouteDiagnosticsCollector that
 * PlaybackRouteModule.INSTANCE.createRouteCollector builds without dependencies.
 */
package com.obnetor.xfdm.core.media.route;

public abstract class PlaybackRouteDiagnosticsModule implements dagger.internal.Factory {
    public static PlaybackRouteDiagnosticsCollector providePlaybackRouteDiagnosticsCollector() {
        return (PlaybackRouteDiagnosticsCollector) dagger.internal.Preconditions.d(PlaybackRouteModule.INSTANCE.createRouteCollector());
    }
}

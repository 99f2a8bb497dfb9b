/*
 * Supplies the player package's PlaybackFeedbackDiagnosticsCollector, which
 * PlaybackRouteModule.INSTANCE.createFeedbackCollector creates with no arguments.
 */
package com.obnetor.xfdm.core.media.route;

import com.obnetor.xfdm.core.media.player.PlaybackFeedbackDiagnosticsCollector;

public abstract class PlaybackFeedbackDiagnosticsModule implements dagger.internal.Factory {
    public static PlaybackFeedbackDiagnosticsCollector providePlaybackFeedbackDiagnosticsCollector() {
        return (PlaybackFeedbackDiagnosticsCollector) dagger.internal.Preconditions.d(PlaybackRouteModule.INSTANCE.createFeedbackCollector());
    }
}

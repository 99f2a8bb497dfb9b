/*
 * Forwards the Context and ProblemReporter to
 * PlaybackQoeModule.INSTANCE.createPlaybackSessionTracker and returns the tracker after
 * Preconditions.d, so the domain-layer PlaybackSessionTracker is built in this core qoe package.
 */
package com.obnetor.xfdm.core.media.qoe;

import android.content.Context;

import com.obnetor.xfdm.core.observability.ProblemReporter;
import com.obnetor.xfdm.domain.usecase.play.PlaybackSessionTracker;

/**
 * Supplies the PlaybackSessionTracker.
 */
public abstract class PlaybackSessionTrackerModule implements dagger.internal.Factory {
    public static PlaybackSessionTracker providePlaybackSessionTracker(Context context, ProblemReporter problemReporter) {
        return (PlaybackSessionTracker) dagger.internal.Preconditions.d(PlaybackQoeModule.INSTANCE.createPlaybackSessionTracker(context, problemReporter));
    }
}

/*
 * Supplies the CastTimelineStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindTimeline and returning its result unchanged.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastTimelineStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastTimelineStore} binding. */
public abstract class CastTimelineProvider implements Factory {
    public static CastTimelineStore provideCastTimeline(CastRepository castRepository) {
        // A null result throws NullPointerException here instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindTimeline(castRepository));
    }
}

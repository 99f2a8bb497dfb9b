/*
 * Supplies the CastTrackStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindTrack and returning its result as is.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastTrackStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastTrackStore} binding. */
public abstract class CastTrackProvider implements Factory {
    public static CastTrackStore provideCastTrack(CastRepository castRepository) {
        // A null result throws NullPointerException instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindTrack(castRepository));
    }
}

/*
 * Supplies the CastPlaybackStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindPlayback and returning its result unchanged.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastPlaybackStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastPlaybackStore} binding. */
public abstract class CastPlaybackProvider implements Factory {
    public static CastPlaybackStore provideCastPlayback(CastRepository castRepository) {
        // A null result throws NullPointerException here instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindPlayback(castRepository));
    }
}

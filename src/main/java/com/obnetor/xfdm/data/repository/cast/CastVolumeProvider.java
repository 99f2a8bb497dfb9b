/*
 * Supplies the CastVolumeStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindVolume and returning its result unchanged.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastVolumeStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastVolumeStore} binding. */
public abstract class CastVolumeProvider implements Factory {
    public static CastVolumeStore provideCastVolume(CastRepository castRepository) {
        // A null result throws NullPointerException here instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindVolume(castRepository));
    }
}

/*
 * Supplies the CastStatusStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindStatus and returning its result unchanged.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastStatusStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastStatusStore} binding. */
public abstract class CastStatusProvider implements Factory {
    public static CastStatusStore provideCastStatus(CastRepository castRepository) {
        // A null result throws NullPointerException here instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindStatus(castRepository));
    }
}

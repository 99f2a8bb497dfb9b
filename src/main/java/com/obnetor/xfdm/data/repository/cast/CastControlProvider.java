/*
 * Supplies the CastControlStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindControl and returning its result unchanged.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastControlStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastControlStore} binding. */
public abstract class CastControlProvider implements Factory {
    public static CastControlStore provideCastControl(CastRepository castRepository) {
        // A null result throws NullPointerException here instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindControl(castRepository));
    }
}

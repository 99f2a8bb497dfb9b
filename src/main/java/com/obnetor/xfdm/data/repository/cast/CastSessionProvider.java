/*
 * Supplies the CastSessionStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindSession and returning its result unchanged.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastSessionStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastSessionStore} binding. */
public abstract class CastSessionProvider implements Factory {
    public static CastSessionStore provideCastSession(CastRepository castRepository) {
        // A null result throws NullPointerException here instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindSession(castRepository));
    }
}

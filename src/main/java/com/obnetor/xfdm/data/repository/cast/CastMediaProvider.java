/*
 * Supplies the CastMediaStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindMedia and returning its result as is.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastMediaStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastMediaStore} binding. */
public abstract class CastMediaProvider implements Factory {
    public static CastMediaStore provideCastMedia(CastRepository castRepository) {
        // A null result throws NullPointerException instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindMedia(castRepository));
    }
}

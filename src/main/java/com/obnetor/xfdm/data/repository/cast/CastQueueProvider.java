/*
 * Supplies the CastQueueStore binding by passing the CastRepository to
 * CastFactory.INSTANCE.bindQueue and returning its result as is.
 */
package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import caststore.CastQueueStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastQueueStore} binding. */
public abstract class CastQueueProvider implements Factory {
    public static CastQueueStore provideCastQueue(CastRepository castRepository) {
        // A null result throws NullPointerException instead of being injected.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.bindQueue(castRepository));
    }
}

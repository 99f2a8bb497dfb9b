package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastRepository;
import usecase.CastDeviceStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastDeviceStore} binding. */
public abstract class CastDeviceProvider implements Factory {
    public static CastDeviceStore provideCastDevice(CastRepository castRepository) {
        // Throws NullPointerException when createCastDeviceStore returns null; a non-nullable Dagger binding
        // cannot carry null.
        return Preconditions.checkNotNullFromProvides(CastFactory.Companion.createCastDeviceStore(castRepository));
    }
}

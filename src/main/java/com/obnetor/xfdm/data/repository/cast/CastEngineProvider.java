/*
 * Builds the CastEngine binding from an Android Context through
 * CastFactory.INSTANCE.createCastEngine; the Context is its only input.
 */
package com.obnetor.xfdm.data.repository.cast;

import android.content.Context;
import com.obnetor.xfdm.core.cast.CastEngine;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Provider for {@link CastEngine} binding. */
public abstract class CastEngineProvider implements Factory {
    public static CastEngine provideCastEngine(Context context) {
        // A null engine is rejected with NullPointerException before injection.
        return Preconditions.checkNotNullFromProvides(CastFactory.INSTANCE.createCastEngine(context));
    }
}

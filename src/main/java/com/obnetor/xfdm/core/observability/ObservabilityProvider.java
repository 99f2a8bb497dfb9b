/*
 * Supplies the Observer that ObservabilityModule.provideObserver builds from a Context and an
 * ObservabilityManager; a null result throws NullPointerException.
 */
package com.obnetor.xfdm.core.observability;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ObservabilityProvider implements Factory {
    public static Observer provideObserver(Context context, ObservabilityManager manager) {
        return (Observer) Preconditions.checkNotNullFromProvides(
            ObservabilityModule.INSTANCE.provideObserver(context, manager)
        );
    }
}

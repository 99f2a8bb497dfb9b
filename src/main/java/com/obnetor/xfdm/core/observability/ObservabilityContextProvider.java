/*
 * Supplies the ObservabilityManager built by ObservabilityModule.provideObservabilityManager from
 * a Context and the injected SamplingConfig; a null result throws NullPointerException.
 */
package com.obnetor.xfdm.core.observability;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ObservabilityContextProvider implements Factory {
    public static ObservabilityManager provideObservabilityManager(Context context, SamplingConfig sampling) {
        return (ObservabilityManager) Preconditions.checkNotNullFromProvides(
            ObservabilityModule.INSTANCE.provideObservabilityManager(context, sampling)
        );
    }
}

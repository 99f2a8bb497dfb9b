/*
 * Supplies the SamplingConfig from ObservabilityModule.provideSamplingConfig with no inputs;
 * Dagger turns a null return into NullPointerException.
 */
package com.obnetor.xfdm.core.observability;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ObservabilityConfigProvider implements Factory {
    public static SamplingConfig provideSamplingConfig() {
        return (SamplingConfig) Preconditions.checkNotNullFromProvides(
            ObservabilityModule.INSTANCE.provideSamplingConfig()
        );
    }
}

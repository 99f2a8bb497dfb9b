/*
 * Supplies a ProblemReporter that ObservabilityModule.provideProblemReporter derives from an
 * ObservabilityManager; a null result throws NullPointerException at injection time.
 */
package com.obnetor.xfdm.core.observability;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ObservabilityDelegateProvider implements Factory {
    public static ProblemReporter provideProblemReporter(ObservabilityManager manager) {
        return (ProblemReporter) Preconditions.checkNotNullFromProvides(
            ObservabilityModule.INSTANCE.provideProblemReporter(manager)
        );
    }
}

/*
 * Builds the DiagnosticsMetrics binding by passing a TaskRunner to
 * DiagnosticsFactory.INSTANCE.createDiagnosticsMetrics.
 */
package com.obnetor.xfdm.data.repository.diagnostics;

import com.obnetor.xfdm.domain.repository.TaskRunner;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import diagnosticsmetrics.DiagnosticsMetrics;

public abstract class DiagnosticsMetricsProvider implements Factory {
    public static DiagnosticsMetrics provideDiagnosticsMetrics(TaskRunner taskRunner) {
        // A null from the factory throws NullPointerException rather than being injected.
        return Preconditions.checkNotNullFromProvides(DiagnosticsFactory.INSTANCE.createDiagnosticsMetrics(taskRunner));
    }
}

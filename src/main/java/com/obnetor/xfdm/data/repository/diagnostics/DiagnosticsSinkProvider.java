/*
 * Builds the DiagnosticsSink binding by passing the NetworkTransportRepository to
 * DiagnosticsFactory.INSTANCE.createDiagnosticsSink.
 */
package com.obnetor.xfdm.data.repository.diagnostics;

import com.obnetor.xfdm.domain.repository.NetworkTransportRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import diagnosticssink.DiagnosticsSink;

public abstract class DiagnosticsSinkProvider implements Factory {
    public static DiagnosticsSink provideDiagnosticsSink(NetworkTransportRepository networkTransportRepository) {
        // A null from the factory throws NullPointerException, so a returned sink is never null.
        return Preconditions.checkNotNullFromProvides(DiagnosticsFactory.INSTANCE.createDiagnosticsSink(networkTransportRepository));
    }
}

package com.obnetor.xfdm.data.repository.diagnostics;

import kotlin.coroutines.Continuation;

/**
 * Outbound seam for posting a captured diagnostics report; suspends through the continuation.
 */
public interface DiagnosticsReporter {
    /**
     * May return COROUTINE_SUSPENDED; the result then arrives via the continuation.
     */
    Object reportDiagnostic(String report, Continuation continuation);
}

package com.obnetor.xfdm.data.repository.diagnostics;

import kotlin.coroutines.Continuation;

/** Loads a diagnostics snapshot; suspends through the continuation. */
public interface DiagnosticsSource {
    /**
     * May return COROUTINE_SUSPENDED; the snapshot then arrives via the continuation.
     */
    Object loadSnapshot(Continuation continuation);
}

/*
 * Suspending contract for a single update check through a Continuation.
 */
package com.obnetor.xfdm.core.update;

import kotlin.coroutines.Continuation;

public interface UpdateChecker {
    Object checkForUpdate(Continuation continuation);
}

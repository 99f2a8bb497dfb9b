/*
 * Exposes the enforcement mode as a StateFlow; isStrictMode is true only when its current value is
 * Strict.
 */
package com.obnetor.appupdate;

import kotlinx.coroutines.flow.StateFlow;

public interface ClientTrustEnforcementPolicy {
    StateFlow modeFlow();

    public default boolean isStrictMode() {
        return modeFlow().getValue() == ClientTrustEnforcementMode.Strict;
    }
}

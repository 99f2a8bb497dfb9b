/*
 * Enforcement policy that does not read any stored setting. Its single shared instance returns one
 * static flow, created from the Strict mode when the class initializes.
 */
package com.obnetor.appupdate;

import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.g;
import kotlinx.coroutines.flow.m1_2;

public final class StrictClientTrustPolicy implements ClientTrustEnforcementPolicy {
    public static final StrictClientTrustPolicy INSTANCE = new StrictClientTrustPolicy();
    public static final StateFlow modeFlow;

    // Constant flow that always reports strict enforcement.
    static {
        modeFlow = g.e(m1_2.a(ClientTrustEnforcementMode.Strict));
    }

    @Override
    public StateFlow modeFlow() {
        // Returns the same static flow object on every call.
        return modeFlow;
    }
}

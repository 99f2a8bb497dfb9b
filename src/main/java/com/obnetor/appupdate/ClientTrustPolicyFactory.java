/*
 * Binds the PersistentClientTrustEnforcementPolicy that PersistentPolicyFactory builds as the
 * ClientTrustEnforcementPolicy interface, through AppModule's bindClientTrustEnforcementPolicy.
 */
package com.obnetor.appupdate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ClientTrustPolicyFactory implements Factory {
    public static ClientTrustEnforcementPolicy create(PersistentClientTrustEnforcementPolicy persistentClientTrustEnforcementPolicy) {
        return (ClientTrustEnforcementPolicy) Preconditions.d(AppModule.INSTANCE.bindClientTrustEnforcementPolicy(persistentClientTrustEnforcementPolicy));
    }
}

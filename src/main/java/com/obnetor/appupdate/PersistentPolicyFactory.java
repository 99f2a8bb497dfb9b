/*
 * Builds the PersistentClientTrustEnforcementPolicy from the user preferences repository and the
 * o0_2 scope through AppModule. ClientTrustPolicyFactory then binds the result as
 * ClientTrustEnforcementPolicy.
 */
package com.obnetor.appupdate;

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.o0_2;

public abstract class PersistentPolicyFactory implements Factory {
    public static PersistentClientTrustEnforcementPolicy create(UserPreferencesRepository userPreferencesRepository, o0_2 coroutineScope) {
        return (PersistentClientTrustEnforcementPolicy) Preconditions.d(AppModule.INSTANCE.providePersistentClientTrustEnforcementPolicy(userPreferencesRepository, coroutineScope));
    }
}

/*
 * Produces an UpdateChecker from the ClientTrustStore by calling AppModule's
 * provideInstallationIdProvider; MainActivityMembersInjector stores this type in
 * installationIdProvider.
 */
package com.obnetor.appupdate;

import com.obnetor.xfdm.core.datastore.clienttrust.ClientTrustStore;
import com.obnetor.xfdm.core.update.UpdateChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class UpdateCoordinatorFactory implements Factory {
    public static UpdateChecker create(ClientTrustStore clientTrustStore) {
        return (UpdateChecker) Preconditions.d(AppModule.INSTANCE.provideInstallationIdProvider(clientTrustStore));
    }
}

/*
 * Builds the BadgeRepositoryAdapter binding by passing the SyncToggleRepository to
 * ClientTrustFactory.INSTANCE.createTrustStore.
 */
package com.obnetor.xfdm.data.repository.clienttrust;

import app.badge.service.BadgeRepositoryAdapter;
import com.obnetor.xfdm.domain.repository.SyncToggleRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class TrustStoreProvider implements Factory {
    public static BadgeRepositoryAdapter provideTrustStore(SyncToggleRepository syncToggleRepository) {
        // A null from the factory throws NullPointerException, so a returned adapter is never
        // null.
        return Preconditions.checkNotNullFromProvides(ClientTrustFactory.INSTANCE.createTrustStore(syncToggleRepository));
    }
}

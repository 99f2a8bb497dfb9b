/*
 * Dagger provider that returns the AdFreeSyncThrottle created by the shared AdFreeUseCaseFactory
 * instance and throws if it is null; it takes no dependencies.
 */
package com.obnetor.xfdm.data.repository.adfree;

import com.obnetor.xfdm.domain.usecase.adfree.AdFreeSyncThrottle;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdFreeCancelUseCaseFactory implements Factory {
    public static AdFreeSyncThrottle provideAdFreeCancelUseCase() {
        return (AdFreeSyncThrottle) Preconditions.checkNotNullFromProvides(AdFreeUseCaseFactory.factory.createSyncThrottle());
    }
}

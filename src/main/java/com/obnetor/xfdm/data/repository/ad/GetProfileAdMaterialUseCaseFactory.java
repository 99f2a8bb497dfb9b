/*
 * Dagger provider that passes the injected BulkActionRepository to
 * AdUseCaseModule.createProfileUseCase and returns the resulting GetProfileAdMaterialUseCase; if
 * the module yields null, it throws an exception instead of returning null.
 */
package com.obnetor.xfdm.data.repository.ad;

import com.obnetor.xfdm.domain.repository.BulkActionRepository;
import com.obnetor.xfdm.domain.usecase.ad.GetProfileAdMaterialUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class GetProfileAdMaterialUseCaseFactory implements Factory {
    public static GetProfileAdMaterialUseCase provideProfileAdMaterialUseCase(BulkActionRepository bulkActionRepository) {
        return (GetProfileAdMaterialUseCase) Preconditions.checkNotNullFromProvides(AdUseCaseModule.Companion.createProfileUseCase(bulkActionRepository));
    }
}

/*
 * Dagger provider that passes the injected BulkActionRepository to
 * AdUseCaseModule.createSearchUseCase and returns the resulting GetSearchAdMaterialUseCase; if the
 * module yields null, it throws an exception instead of returning null.
 */
package com.obnetor.xfdm.data.repository.ad;

import com.obnetor.xfdm.domain.repository.BulkActionRepository;
import com.obnetor.xfdm.domain.usecase.ad.GetSearchAdMaterialUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class GetSearchAdMaterialUseCaseFactory implements Factory {
    public static GetSearchAdMaterialUseCase provideSearchAdMaterialUseCase(BulkActionRepository bulkActionRepository) {
        return (GetSearchAdMaterialUseCase) Preconditions.checkNotNullFromProvides(AdUseCaseModule.Companion.createSearchUseCase(bulkActionRepository));
    }
}

/*
 * Dagger provider that passes the injected BulkActionRepository to
 * AdUseCaseModule.createPlaybackUseCase and returns the resulting GetPlaybackAdMaterialsUseCase;
 * if the module yields null, it throws an exception instead of returning null.
 */
package com.obnetor.xfdm.data.repository.ad;

import com.obnetor.xfdm.domain.repository.BulkActionRepository;
import com.obnetor.xfdm.domain.usecase.ad.GetPlaybackAdMaterialsUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class GetPlaybackAdMaterialsUseCaseFactory implements Factory {
    public static GetPlaybackAdMaterialsUseCase providePlaybackAdMaterialsUseCase(BulkActionRepository bulkActionRepository) {
        return (GetPlaybackAdMaterialsUseCase) Preconditions.checkNotNullFromProvides(AdUseCaseModule.Companion.createPlaybackUseCase(bulkActionRepository));
    }
}

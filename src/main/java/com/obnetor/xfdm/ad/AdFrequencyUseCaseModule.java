package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.AdPlacementRepository;
import com.obnetor.xfdm.domain.usecase.ad.FreeAdPreparer;

public abstract class AdFrequencyUseCaseModule implements dagger.internal.e {
  public static FreeAdPreparer provideAdFrequencyUseCase(AdPlacementRepository adPlacementRepository) {
    // Returns a FreeAdPreparer built on the coordinator-backed AdPlacementRepository.
    return (FreeAdPreparer) dagger.internal.d.d(AdModule.INSTANCE.provideAdPreparerUseCase(adPlacementRepository));
  }
}

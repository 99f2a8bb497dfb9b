package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.AdPlacementRepository;

public abstract class AdInterstitialRepositoryModule implements dagger.internal.e {
  public static AdPlacementRepository provideAdInterstitialRepository(AdCoordinator adCoordinator) {
    // Exposes the coordinator as an AdPlacementRepository for AdFrequencyUseCaseModule.
    return (AdPlacementRepository) dagger.internal.d.d(AdModule.INSTANCE.provideAdPreparer(adCoordinator));
  }
}

package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.AdPlacementWriter;

public abstract class AdPlacementRepositoryModule implements dagger.internal.e {
  public static AdPlacementWriter provideAdPlacementRepository(AdCoordinator adCoordinator) {
    // A writer view of the coordinator, used by the page interstitial use case.
    return (AdPlacementWriter) dagger.internal.d.d(AdModule.INSTANCE.provideAdRequester(adCoordinator));
  }
}

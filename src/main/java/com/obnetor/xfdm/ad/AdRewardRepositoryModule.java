package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.AdPlacementCacheRepository;

public abstract class AdRewardRepositoryModule implements dagger.internal.e {
  public static AdPlacementCacheRepository provideAdRewardRepository(AdCoordinator adCoordinator) {
    // Exposes the coordinator as an AdPlacementCacheRepository for the rewarded-ad use case.
    return (AdPlacementCacheRepository) dagger.internal.d.d(AdModule.INSTANCE.provideAdRewardRequester(adCoordinator));
  }
}

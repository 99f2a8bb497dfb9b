package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.AdPlacementCacheRepository;
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository;
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository;
import com.obnetor.xfdm.domain.usecase.ad.AdEligibilityChecker;
import com.obnetor.xfdm.domain.usecase.ad.WatchPlaybackRewardedAdUseCase;

import java.time.Clock;

public abstract class WatchPlaybackRewardedAdModule implements dagger.internal.e {
  public static WatchPlaybackRewardedAdUseCase provideWatchPlaybackRewardedAdUseCase(
      UserPreferenceRepository userPreferenceRepository,
      SyncScheduleRepository syncScheduleRepository,
      AdPlacementCacheRepository adPlacementCacheRepository,
      AdEligibilityChecker adEligibilityChecker,
      Clock clock) {
    // The cache repository comes from AdRewardRepositoryModule, so rewarded ads go through the
    // coordinator; the injected Clock lets a fixed time be supplied.
    return (WatchPlaybackRewardedAdUseCase) dagger.internal.d.d(AdModule.INSTANCE.provideWatchPlaybackRewardedAdUseCase(userPreferenceRepository, syncScheduleRepository, adPlacementCacheRepository, adEligibilityChecker, clock));
  }
}

package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.core.ad.AdProvider;
import com.obnetor.xfdm.core.analytics.AnalyticsTracker;
import com.obnetor.xfdm.data.local.ad.AdPlacementDao;
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository;
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository;
import com.obnetor.xfdm.domain.usecase.ad.AdFrequencyPolicy;

import java.time.Clock;

import kotlinx.coroutines.o0_2;

public abstract class AdCoordinatorModule implements dagger.internal.e {

  /**
   * The SDK provider, frequency policy, membership source and Clock come from sibling modules, so
   * none of them may depend on the coordinator.
   */
  public static AdCoordinator provideAdCoordinator(
      AdProvider adProvider,
      UserPreferenceRepository userPreferenceRepository,
      SyncScheduleRepository syncScheduleRepository,
      AdPlacementDao adPlacementDao,
      AdFrequencyPolicy adFrequencyPolicy,
      AdMembershipSource adMembershipSource,
      AnalyticsTracker analyticsTracker,
      Clock clock,
      o0_2 applicationScope) {
    // The coordinator also backs the presenter, connection-state and placement bindings in this
    // package.
    return (AdCoordinator) dagger.internal.d.d(AdModule.INSTANCE.provideAdCoordinator(adProvider, userPreferenceRepository, syncScheduleRepository, adPlacementDao, adFrequencyPolicy, adMembershipSource, analyticsTracker, clock, applicationScope));
  }
}

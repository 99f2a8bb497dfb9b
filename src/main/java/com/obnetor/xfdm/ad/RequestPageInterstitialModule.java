package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.AdPlacementWriter;
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository;
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository;
import com.obnetor.xfdm.domain.usecase.ad.AdEligibilityChecker;
import com.obnetor.xfdm.domain.usecase.ad.RequestPageInterstitialUseCase;

import java.time.Clock;

public abstract class RequestPageInterstitialModule implements dagger.internal.e {
  public static RequestPageInterstitialUseCase provideRequestPageInterstitialUseCase(
      UserPreferenceRepository userPreferenceRepository,
      SyncScheduleRepository syncScheduleRepository,
      AdPlacementWriter adPlacementWriter,
      AdEligibilityChecker adEligibilityChecker,
      Clock clock) {
    // The writer comes from AdPlacementRepositoryModule, so requests go through the coordinator;
    // the injected Clock lets a fixed time be supplied.
    return (RequestPageInterstitialUseCase) dagger.internal.d.d(AdModule.INSTANCE.provideRequestPageInterstitialUseCase(userPreferenceRepository, syncScheduleRepository, adPlacementWriter, adEligibilityChecker, clock));
  }
}

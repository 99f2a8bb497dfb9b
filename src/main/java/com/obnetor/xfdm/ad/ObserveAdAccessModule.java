package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.SyncScheduleRepository;
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository;
import com.obnetor.xfdm.domain.usecase.ad.ObserveAdAccessUseCase;

import java.time.Clock;

public abstract class ObserveAdAccessModule implements dagger.internal.e {
  public static ObserveAdAccessUseCase provideObserveAdAccessUseCase(
      UserPreferenceRepository userPreferenceRepository,
      SyncScheduleRepository syncScheduleRepository,
      Clock clock) {
    // Uses the same preference, schedule and Clock inputs as the ad request use cases, with no
    // placement or eligibility input.
    return (ObserveAdAccessUseCase) dagger.internal.d.d(AdModule.INSTANCE.provideObserveAdAccessUseCase(userPreferenceRepository, syncScheduleRepository, clock));
  }
}

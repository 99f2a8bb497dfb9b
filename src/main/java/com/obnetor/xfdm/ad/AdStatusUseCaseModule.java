package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.ConnectionStateRepository;
import com.obnetor.xfdm.domain.usecase.ad.AdStateSource;

public abstract class AdStatusUseCaseModule implements dagger.internal.e {
  public static AdStateSource provideAdStatusUseCase(ConnectionStateRepository connectionStateRepository) {
    // The call is provideAdLoadUseCase, fed by the ConnectionStateRepository taken from the
    // coordinator.
    return (AdStateSource) dagger.internal.d.d(AdModule.INSTANCE.provideAdLoadUseCase(connectionStateRepository));
  }
}

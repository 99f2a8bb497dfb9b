package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.usecase.ad.AdFrequencyPolicy;

public abstract class AdSecondaryUseCaseModule implements dagger.internal.e {
  public static AdFrequencyPolicy provideAdSecondaryUseCase() {
    // This frequency policy is an input to provideAdCoordinator.
    return (AdFrequencyPolicy) dagger.internal.d.d(AdModule.INSTANCE.provideAdFrequencyPolicy());
  }
}

package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.usecase.ad.AdEligibilityChecker;

public abstract class AdPrimaryUseCaseModule implements dagger.internal.e {
  public static AdEligibilityChecker provideAdUseCase() {
    // The eligibility checker used by the interstitial and rewarded use cases.
    return (AdEligibilityChecker) dagger.internal.d.d(AdModule.INSTANCE.provideDravoVex());
  }
}

package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.usecase.adfree.ObserveAdFreeDecisionUseCase;

import kotlinx.coroutines.o0_2;

public abstract class AdMembershipSourceModule implements dagger.internal.e {
  public static AdMembershipSource provideAdMembershipSource(
      ObserveAdFreeDecisionUseCase observeAdFreeDecisionUseCase,
      o0_2 applicationScope) {
    // Shared by the coordinator and both audience use cases, and bound to applicationScope.
    return (AdMembershipSource) dagger.internal.d.d(AdModule.INSTANCE.provideAdMembershipSource(observeAdFreeDecisionUseCase, applicationScope));
  }
}

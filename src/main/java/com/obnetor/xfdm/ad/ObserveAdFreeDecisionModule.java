package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository;
import com.obnetor.xfdm.domain.repository.SessionStateRepository;
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeDecisionPolicy;
import com.obnetor.xfdm.domain.usecase.adfree.ObserveAdFreeDecisionUseCase;

public abstract class ObserveAdFreeDecisionModule implements dagger.internal.e {
  public static ObserveAdFreeDecisionUseCase provideObserveAdFreeDecisionUseCase(
      AdFreeSyncRepository adFreeSyncRepository,
      SessionStateRepository sessionStateRepository,
      AdFreeDecisionPolicy adFreeDecisionPolicy) {
    // Its result feeds AdMembershipSourceModule and then the coordinator, so these inputs must not
    // depend on the coordinator.
    return (ObserveAdFreeDecisionUseCase) dagger.internal.d.d(AdModule.INSTANCE.provideObserveAdFreeDecisionUseCase(adFreeSyncRepository, sessionStateRepository, adFreeDecisionPolicy));
  }
}

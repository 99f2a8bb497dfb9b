package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.usecase.user.AudienceFlowUseCase;

public abstract class AdAudienceModule implements dagger.internal.e {
  public static AudienceFlowUseCase provideAdAudienceUseCase(AdMembershipSource adMembershipSource) {
    // Reads the same membership source as AwaitAdAudienceModule.
    return (AudienceFlowUseCase) dagger.internal.d.d(AdModule.INSTANCE.provideAudienceUseCase(adMembershipSource));
  }
}

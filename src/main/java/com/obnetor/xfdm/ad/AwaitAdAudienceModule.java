package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.usecase.user.AwaitAdAudienceUseCase;

public abstract class AwaitAdAudienceModule implements dagger.internal.e {
  public static AwaitAdAudienceUseCase provideAwaitAdAudienceUseCase(AdMembershipSource adMembershipSource) {
    // Reads the same membership source as AdAudienceModule.
    return (AwaitAdAudienceUseCase) dagger.internal.d.d(AdModule.INSTANCE.provideAwaitAdAudienceUseCase(adMembershipSource));
  }
}

package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.data.repository.ad.AndroidAdRuntimeClientInfo;

public abstract class AdDataRepositoryModule implements dagger.internal.e {
  public static AndroidAdRuntimeClientInfo provideAdDataRepository() {
    // Returns runtime client info from provideAdSdkConfig and takes no inputs.
    return (AndroidAdRuntimeClientInfo) dagger.internal.d.d(AdModule.INSTANCE.provideAdSdkConfig());
  }
}

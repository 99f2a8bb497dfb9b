package com.obnetor.xfdm.ad;

import android.app.Application;

import com.obnetor.xfdm.core.ad.AdProvider;

public abstract class AdSdkModule2 implements dagger.internal.e {
  public static AdProvider provideAdSdk(Application application) {
    // Built from the Application, not an Activity, for the coordinator.
    return (AdProvider) dagger.internal.d.d(AdSdkModule.INSTANCE.provideAdSdkClient(application));
  }
}

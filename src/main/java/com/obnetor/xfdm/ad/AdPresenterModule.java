package com.obnetor.xfdm.ad;

public abstract class AdPresenterModule implements dagger.internal.e {
  public static AdPresenter provideAdPresenter(AdCoordinator adCoordinator) {
    // The AdPresenter is obtained from the coordinator through provideAdCoordinatorPort.
    return (AdPresenter) dagger.internal.d.d(AdModule.INSTANCE.provideAdCoordinatorPort(adCoordinator));
  }
}

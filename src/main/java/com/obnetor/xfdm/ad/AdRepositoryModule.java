package com.obnetor.xfdm.ad;

import com.obnetor.xfdm.domain.repository.ConnectionStateRepository;

public abstract class AdRepositoryModule implements dagger.internal.e {
  public static ConnectionStateRepository provideAdRepository(AdCoordinator adCoordinator) {
    // Exposes the coordinator as a ConnectionStateRepository, despite the method name.
    return (ConnectionStateRepository) dagger.internal.d.d(AdModule.INSTANCE.provideAdCoordinatorRepository(adCoordinator));
  }
}

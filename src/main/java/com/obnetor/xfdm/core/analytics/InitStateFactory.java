package com.obnetor.xfdm.core.analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class InitStateFactory implements Factory<InitializationState> {
  /**
   * Dagger provider of the shared InitializationState from AnalyticsModule;
   * checkNotNullFromProvides throws if it returns null.
   */
  public static InitializationState provideInitState() {
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.provideInitState());
  }
}

package com.obnetor.xfdm.core.analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory that builds the AnalyticsTracker through AnalyticsModule from the shared
 * initialization state and client holder, throwing on a null result.
 */
public abstract class AnalyticsTrackerFactory implements Factory<AnalyticsTracker> {
  public static AnalyticsTracker provideTracker(InitializationState initializationState,
      OpenPanelHolder openPanelHolder) {
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.provideTracker(initializationState, openPanelHolder));
  }
}

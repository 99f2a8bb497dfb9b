package com.obnetor.xfdm.core.analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory supplying the OpenPanelHolder from AnalyticsModule; checkNotNullFromProvides
 * throws if the module returns null.
 */
public abstract class OpenPanelHolderFactory implements Factory<OpenPanelHolder> {
  public static OpenPanelHolder provideOpenPanelHolder() {
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.provideOpenPanelHolder());
  }
}

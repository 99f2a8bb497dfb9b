package com.obnetor.xfdm.core.analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.o0_2;

/**
 * Dagger factory supplying the o0_2 instance from AnalyticsModule.provideScope, throwing if the
 * module returns null.
 */
public abstract class CoroutineScopeFactory implements Factory<o0_2> {
  public static o0_2 provideScope() {
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.provideScope());
  }
}

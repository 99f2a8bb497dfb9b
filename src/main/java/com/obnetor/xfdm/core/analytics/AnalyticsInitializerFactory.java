package com.obnetor.xfdm.core.analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.o0_2;

/**
 * Dagger factory that supplies the AnalyticsInitializer by delegating to AnalyticsModule with the
 * shared state, client holder, event store, sender and o0_2 instance.
 */
public abstract class AnalyticsInitializerFactory implements Factory<AnalyticsInitializer> {
  public static AnalyticsInitializer provideInitializer(InitializationState initializationState,
      OpenPanelHolder openPanelHolder, PendingEventStore eventQueue, EventSender httpClient,
      o0_2 scope) {
    // checkNotNullFromProvides throws if the module returns null, so injection never receives a
    // null initializer.
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.provideInitializer(initializationState, openPanelHolder, eventQueue, httpClient, scope));
  }
}

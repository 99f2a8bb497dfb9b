package com.obnetor.xfdm.core.analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory that obtains the EventSender from AnalyticsModule, failing fast if the module
 * returns null.
 */
public abstract class EventSenderFactory implements Factory<EventSender> {
  public static EventSender provideEventSender() {
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.provideEventSender());
  }
}

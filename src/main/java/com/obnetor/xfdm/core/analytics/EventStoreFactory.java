package com.obnetor.xfdm.core.analytics;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory that builds the PendingEventStore from an Android Context through
 * AnalyticsModule, failing fast on a null result.
 */
public abstract class EventStoreFactory implements Factory<PendingEventStore> {
  public static PendingEventStore provideEventStore(Context context) {
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.provideEventStore(context));
  }
}

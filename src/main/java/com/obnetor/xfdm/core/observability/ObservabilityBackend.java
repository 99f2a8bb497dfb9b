/*
 * Declares a backend whose start reports success as a boolean, then logs named events and records
 * Throwables.
 */
package com.obnetor.xfdm.core.observability;

import android.content.Context;

public abstract interface ObservabilityBackend {
    void logEvent(Context context, String name, String message);
    void recordError(Throwable t);
    boolean start(Context context, AnalyticsConfig config);
}

/*
 * Declares event logging, error recording and an initialize step that reports an InitResult.
 */
package com.obnetor.xfdm.core.observability;

public abstract interface Observer {
    void logEvent(String name, String message);
    void recordError(Throwable t);
    InitResult initialize(AnalyticsConfig config);
}

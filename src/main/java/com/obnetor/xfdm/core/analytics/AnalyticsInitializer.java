package com.obnetor.xfdm.core.analytics;

/**
 * Initializes analytics from an SDK config and reports the outcome as an InitResult.
 */
public interface AnalyticsInitializer {
   InitResult initialize(AnalyticsSdkConfig request);
}

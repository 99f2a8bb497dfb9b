package com.obnetor.xfdm.core.analytics;

import java.util.Map;

/**
 * Records named events with parameters and screen entry and exit, with a listener hook and a flush
 * call.
 */
public interface AnalyticsTracker {
   void setListener(EventPayload listener);

   void trackEvent(String name, Map<String, ?> params);

   void trackScreenView(AnalyticsScreen screen);

   void trackScreenExit(AnalyticsScreen screen);

   void flush();
}

package com.obnetor.xfdm.core.analytics;

/**
 * Store for JSON event payloads that are kept for later sending.
 */
public interface PendingEventStore {
   void store(String payloadJson);

   String peek();

   void clear();

   void flush();
}

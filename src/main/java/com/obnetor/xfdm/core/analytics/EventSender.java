package com.obnetor.xfdm.core.analytics;

import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Suspending sender of one JSON event payload with headers and a debug client id, resuming with an
 * Integer.
 */
public interface EventSender {

   Object sendEvent(String payloadJson, Map<String, String> headers, String debugClientId, Continuation<? super Integer> $completion);
}

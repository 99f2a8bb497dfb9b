package com.obnetor.xfdm.core.observability

import io.sentry.Sentry

private const val FATAL_FLUSH_TIMEOUT_MS = 3_000L

/**
 * Sends the fatal problem [eventId] at once rather than with a later batch, and tags the events
 * after it with that id.
 */
fun recordFatalProblem(eventId: String) {
    Sentry.setTag("last_fatal_event", eventId)
    Sentry.flush(FATAL_FLUSH_TIMEOUT_MS)
}

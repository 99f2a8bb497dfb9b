package com.obnetor.xfdm.core.observability

import io.sentry.SentryEvent

/**
 * Lets through the app's own events (problems, playback errors, handled errors, user problem
 * reports) and crashes; any other event the SDK captures on its own is dropped.
 */
internal object SentryEventFilter {
    private val APP_TAGS = listOf("xfdm.problem", "xfdm.playback", "xfdm.handled", "xfdm.report")

    fun accept(event: SentryEvent): Boolean =
        event.isCrashed || APP_TAGS.any { event.getTag(it) == "1" }
}

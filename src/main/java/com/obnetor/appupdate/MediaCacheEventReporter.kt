/*
 * Adapts media cache events into a CacheEventListener that forwards each event to a state store
 * and to analytics. Every event reaches the store first. Route, failure, group-size and janitor
 * events are then turned into string-keyed property maps and handed to the tracker through
 * setListener. The context-validation and session branches only update the store. The object is
 * stateless; the returned listener closes over both dependencies.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.media.cache.CacheEventListener
import com.obnetor.xfdm.core.media.cache.MediaCacheEvent
import com.obnetor.xfdm.core.media.cache.MediaCacheStateStore

internal object MediaCacheEventReporter {
    fun createCacheEventListener(
        analyticsReporter: AnalyticsTracker,
        diagnosticCollector: MediaCacheStateStore
    ): CacheEventListener {
        return CacheEventListener { event ->
            reportCacheEvent(
                diagnosticCollector = diagnosticCollector,
                analyticsReporter = analyticsReporter,
                event = event
            )
        }
    }

    private fun reportCacheEvent(
        diagnosticCollector: MediaCacheStateStore,
        analyticsReporter: AnalyticsTracker,
        event: MediaCacheEvent
    ) {
        // The store is updated before the type dispatch, so it also sees events that produce no
        // analytics.
        diagnosticCollector.onCacheEvent(event)
        when (event) {
            is MediaCacheEvent.Route -> {
                // Optional fields are added only when non-null, so a missing key means the field
                // was null. Enum names are lowercased, e.g. a constant FOO_BAR is sent as foo_bar.
                val properties = mutableMapOf<String, String>()
                properties["decision"] = event.decision.name.lowercase()
                event.keySchema?.let { properties["key_schema"] = it }
                event.groupHashPrefix?.let { properties["group_hash_prefix"] = it }
                event.kind?.let { properties["kind"] = it }
                event.rendition?.let { properties["rendition"] = it }
                event.bypassReason?.let { properties["bypass_reason"] = it.name.lowercase() }
                analyticsReporter.setListener(
                    AnalyticsEvents.mediaCacheRoute(
                        properties
                    )
                )
            }

            is MediaCacheEvent.Failure -> {
                // Only stage and the two optional identifiers are sent for failures.
                val properties = mutableMapOf<String, String>()
                properties["stage"] = event.stage.name.lowercase()
                event.keySchema?.let { properties["key_schema"] = it }
                event.groupHashPrefix?.let { properties["group_hash_prefix"] = it }
                analyticsReporter.setListener(
                    AnalyticsEvents.mediaCacheFailure(
                        properties
                    )
                )
            }

            is MediaCacheEvent.GroupSize -> {
                // Unlike route and failure, both identifiers are written unconditionally here. The
                // byte count is stringified, e.g. 1048576 becomes "1048576".
                analyticsReporter.setListener(
                    AnalyticsEvents.mediaCacheGroupSize(
                        mapOf(
                            "key_schema" to event.keySchema,
                            "group_hash_prefix" to event.groupHashPrefix,
                            "bytes" to event.bytes.toString()
                        )
                    )
                )
            }

            is MediaCacheEvent.Janitor -> {
                // Counts and byte totals are sent as decimal strings, and writesEnabled as "true"
                // or "false".
                analyticsReporter.setListener(
                    AnalyticsEvents.mediaCacheJanitor(
                        mapOf(
                            "removed_group_count" to event.removedGroupCount.toString(),
                            "removed_bytes" to event.removedBytes.toString(),
                            "disposable_bytes_after" to event.disposableBytesAfter.toString(),
                            "writes_enabled" to event.writesEnabled.toString()
                        )
                    )
                )
            }

            is MediaCacheEvent.ContextValidation,
            is MediaCacheEvent.Session -> Unit
        }
    }
}

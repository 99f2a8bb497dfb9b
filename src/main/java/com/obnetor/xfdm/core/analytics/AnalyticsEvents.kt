/*
 * Builds EventPayload values for the app's analytics events. Each function fixes the event name
 * and turns its inputs into a map of string attributes: counts and sizes are bucketed, enums
 * become their wireValue, and long free text is cut short. Nothing here sends or stores anything;
 * callers pass the payload on, for example to AnalyticsTracker.setListener. The object holds no
 * state, so its functions can be called in any order.
 */
package com.obnetor.xfdm.core.analytics

import com.obnetor.xfdm.core.analytics.AnalyticsBucketsKt.toCountBucket
import com.obnetor.xfdm.core.analytics.AnalyticsBucketsKt.toSizeBucket

internal object AnalyticsEvents {
    /**
     * result_count goes through toCountBucket(); the success flag is sent as the text "success" or
     * "failure".
     */
    fun searchCompleted(resultCount: Long, success: Boolean): EventPayload {
        return EventPayload(
            name = "search_completed",
            attributes = mapOf(
                "result" to if (success) "success" else "failure",
                "result_count" to toCountBucket(resultCount),
            ),
        )
    }

    fun detailCta(cta: DetailCta): EventPayload = EventPayload(
        name = "detail_cta",
        attributes = mapOf("cta" to cta.wireValue),
    )

    /**
     * The source string is sent exactly as given, with no trimming or bucketing.
     */
    fun reportSheetOpened(source: String): EventPayload = EventPayload(
        name = "danmaku_report_sheet_opened",
        attributes = mapOf("source" to source),
    )

    fun reportReasonOpened(source: String): EventPayload = EventPayload(
        name = "danmaku_report_reason_opened",
        attributes = mapOf("source" to source),
    )

    fun reportCompleted(result: String, source: String, reason: String?): EventPayload {
        // reason is optional. When it is null the key is left out entirely, so the map has two or
        // three entries.
        val attributes = buildMap {
            put("result", result)
            put("source", source)
            if (reason != null) {
                put("reason", reason)
            }
        }
        return EventPayload(
            name = "danmaku_report_completed",
            attributes = attributes,
        )
    }

    fun startupInterruption(interruption: StartupInterruption, result: AnalyticsResult): EventPayload =
        EventPayload(
            name = "startup_interruption",
            attributes = mapOf(
                "interruption" to interruption.wireValue,
                "result" to result.wireValue,
            ),
        )

    fun interstitialAdFreeContext(
        placement: String,
        decisionAtRequest: String,
        decisionAtCompletion: String,
    ): EventPayload = EventPayload(
        name = "interstitial_ad_free_context",
        attributes = mapOf(
            "placement" to placement,
            "decision_at_request" to decisionAtRequest,
            "decision_at_completion" to decisionAtCompletion,
        ),
    )

    fun notificationOpen(source: NotificationOpenSource): EventPayload = EventPayload(
        name = "notification_open",
        attributes = mapOf("source" to source.wireValue),
    )

    fun deltaUpdateAttempt(
        fromVersionCode: Long,
        toVersionCode: Long,
        patchSize: Long,
        fullSize: Long,
    ): EventPayload {
        // Version codes are sent exactly via toString(), while both sizes are bucketed.
        // ratio_percent uses integer math on the raw sizes: a patch of 3,000,000 and a full size
        // of 12,000,000 give 25, and 1,500 of 4,000 gives 37 (truncated, not rounded).
        return EventPayload(
            name = "delta_update_attempt",
            attributes = mapOf(
                "from_version_code" to fromVersionCode.toString(),
                "to_version_code" to toVersionCode.toString(),
                "patch_size_bucket" to toSizeBucket(patchSize),
                "full_size_bucket" to toSizeBucket(fullSize),
                "ratio_percent" to "${(patchSize * 100 / fullSize.coerceAtLeast(1L))}",
            ),
        )
    }

    fun deltaUpdateResult(
        result: AnalyticsResult,
        fallbackReason: String? = null,
    ): EventPayload {
        val attributes = buildMap {
            put("result", result.wireValue)
            if (fallbackReason != null) {
                // take(80) keeps at most the first 80 characters; shorter text passes through
                // unchanged.
                put("fallback_reason", fallbackReason.take(80))
            }
        }
        return EventPayload(
            name = "delta_update_result",
            attributes = attributes,
        )
    }

    fun playbackResult(result: PlaybackResult): EventPayload = EventPayload(
        name = "playback_result",
        attributes = mapOf("result" to result.wireValue),
    )

    /**
     * This and the other three media-cache builders pass the caller's map straight through as the
     * attributes, so the caller alone sets the keys and values.
     */
    fun mediaCacheRoute(attributes: Map<String, String>): EventPayload = EventPayload(
        name = "media_cache_route",
        attributes = attributes,
    )

    fun mediaCacheJanitor(attributes: Map<String, String>): EventPayload = EventPayload(
        name = "media_cache_janitor",
        attributes = attributes,
    )

    fun mediaCacheGroupSize(attributes: Map<String, String>): EventPayload = EventPayload(
        name = "media_cache_group_size",
        attributes = attributes,
    )

    fun mediaCacheFailure(attributes: Map<String, String>): EventPayload = EventPayload(
        name = "media_cache_failure",
        attributes = attributes,
    )
}

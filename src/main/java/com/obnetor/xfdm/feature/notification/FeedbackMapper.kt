/*
 * Turns feedback-resolved notifications into summaries, returning null for any other type or an
 * unrecognized outcome.
 */
package com.obnetor.xfdm.feature.notification

import notification.XfdmNotification

object FeedbackMapper {
    fun toFeedbackSummary(notification: XfdmNotification): BrasaNexNoticeSummary? {
        // Any other notification type yields no summary.
        if (notification.type != "episode_feedback_resolved") return null
        val outcome = notification.data["outcome"] ?: return null
        val statusLabel = outcomeLabel(outcome) ?: return null
        // Only "resolved" and "no_anomaly" are emphasized; the other three known outcomes are not.
        val emphasized = outcome == "resolved" || outcome == "no_anomaly"
        return BrasaNexNoticeSummary(
            statusLabel = statusLabel,
            emphasized = emphasized,
            reasonLabel = notification.data["reason_label"]?.takeIf { it.isNotBlank() },
            animeTitle = notification.data["anime_title"]?.takeIf { it.isNotBlank() },
            episodeText = episodeLabel(notification.data)
        )
    }

    /**
     * Unknown or null outcomes return null, which makes toFeedbackSummary drop the notification.
     */
    fun outcomeLabel(outcome: String?): String? = when (outcome) {
        "observing" -> "观察中"
        "no_anomaly" -> "未发现异常"
        "resolved" -> "已解决"
        "dismissed" -> "已查阅"
        "investigating" -> "排查中"
        else -> null
    }

    fun episodeLabel(data: Map<String, String>): String? {
        // "episode_number" wins over "episode" whenever present, even if blank.
        val episodeNumber =
            data["episode_number"] ?: data["episode"]
        // For example, "12" becomes "第 12 集", while "" or a missing key gives null.
        return episodeNumber?.takeIf { it.isNotBlank() }?.let { "第 $it 集" }
    }
}

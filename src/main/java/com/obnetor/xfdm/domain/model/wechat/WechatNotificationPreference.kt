/*
 * Maps each WeChat notification preference to its own key and to the set of server keys it covers.
 */
package com.obnetor.xfdm.domain.model.wechat

enum class WechatNotificationPreference(
    val preferenceKey: String,
    internal val relatedServerKeys: Set<String>,
) {
    /**
     * Each preferenceKey is also in its own relatedServerKeys; ModerationResult and FeedbackResult
     * each add one extra server key, while AnimeUpdate covers only its own key.
     */
    ModerationResult(
        preferenceKey = "moderation_result",
        relatedServerKeys = setOf("moderation_result", "report_resolved"),
    ),
    FeedbackResult(
        preferenceKey = "feedback_result",
        relatedServerKeys = setOf("feedback_result", "episode_feedback_resolved"),
    ),
    AnimeUpdate(
        preferenceKey = "anime_update",
        relatedServerKeys = setOf("anime_update"),
    ),
}

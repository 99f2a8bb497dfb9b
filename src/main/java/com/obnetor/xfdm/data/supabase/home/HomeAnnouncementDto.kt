/*
 * Decodes one homepage announcement and maps it into the domain HomeAnnouncement.
 */
package com.obnetor.xfdm.data.supabase.home

import app.home.HomeAnnouncement
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * One announcement of get_homepage_full. id stays raw JSON so that numeric and string ids both
 * decode; timestamps stay raw strings.
 */
@Serializable
data class HomeAnnouncementDto(
    val id: JsonElement = JsonPrimitive(""),
    val title: String = "",
    val body: String? = null,
    @SerialName("action_url") val actionUrl: String? = null,
    @SerialName("published_at") val publishedAt: String? = null,
    @SerialName("action_text") val actionText: String? = null,
    val severity: String? = null,
    @SerialName("display_mode") val displayMode: String? = null,
    val pinned: Boolean = false,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
) {
    /**
     * Every field except id is copied as decoded. The raw JSON id goes through
     * HomeStringParser.toDisplayString to become the domain id, whichever JSON type the server
     * sent. Nullable fields stay null when absent, and pinned falls back to false.
     */
    fun toDomain(): HomeAnnouncement = HomeAnnouncement(
        id = HomeStringParser.toDisplayString(id),
        title = title,
        body = body,
        actionUrl = actionUrl,
        publishedAt = publishedAt,
        actionText = actionText,
        severity = severity,
        displayMode = displayMode,
        pinned = pinned,
        startsAt = startsAt,
        endsAt = endsAt,
    )
}

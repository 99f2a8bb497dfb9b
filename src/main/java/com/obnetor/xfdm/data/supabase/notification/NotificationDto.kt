package com.obnetor.xfdm.data.supabase.notification

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import notification.XfdmNotification

/** One row of `notifications`, with the columns SupabaseNotificationRemoteDataSource selects. */
@Serializable
internal data class NotificationDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("sender_id") val senderId: String? = null,
    val type: String,
    val title: String,
    val body: String? = null,
    val data: JsonObject = JsonObject(emptyMap()),
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String,
) {
    /** The cover is filled in later from `animes`. */
    fun toDomain() = XfdmNotification(
        id = UUID.fromString(id),
        userId = UUID.fromString(userId),
        senderId = senderId?.let(UUID::fromString),
        type = type,
        title = title,
        body = body,
        data = data.toStringMap(),
        isRead = isRead,
        readAt = readAt?.let(::parseTimestamp),
        createdAt = parseTimestamp(createdAt),
        animeCoverUrl = null,
    )
}

/**
 * Row holding an anime id and an optional cover URL; a missing cover_url decodes as null.
 */
@Serializable
internal data class NotificationAnimeCoverDto(
    val id: Long,
    @SerialName("cover_url") val coverUrl: String? = null,
)

package com.obnetor.xfdm.data.supabase.schedule

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.schedule.ScheduleAnimeCard
import app.timestamps.IsoTimestampParser

/**
 * 对应 Supabase 的表结构。
 */
@Serializable
internal data class ScheduleAnimeDto(
    val id: Long,
    val title: String = "",
    @SerialName("cover_url")
    val coverUrl: String? = null,
    @SerialName("release_year")
    val releaseYear: Int? = null,
    @SerialName("bangumi_score")
    val bangumiScore: Double? = null,
    @SerialName("is_finished")
    val isFinished: Boolean = false,
    @SerialName("current_episodes")
    val currentEpisodes: Int? = null,
    @SerialName("total_episodes")
    val totalEpisodes: Int? = null,
    val format: String? = null,
    val remarks: String? = null,
    @SerialName("hiatus_until")
    val hiatusUntil: String? = null,
    @SerialName("view_count")
    val viewCount: Long = 0,
    @SerialName("update_weekday")
    val updateWeekday: Int? = null,
) {
    /**
     * 星期为空或不在 0..6 范围内时返回 null。
     */
    fun toDomain(isUpdatedToday: Boolean): ScheduleAnimeCard? {
        // For example, an updateWeekday of 7 or null rejects the whole row, while 3 passes through
        // unchanged as the card's weekday.
        val weekday = updateWeekday?.takeIf { it in 0..6 } ?: return null
        // Remarks are trimmed, and blank text becomes null, so "  " maps to null. hiatusUntil is
        // parsed as an ISO timestamp into epoch milliseconds, giving null when the field is absent
        // or the parser returns null.
        return ScheduleAnimeCard(
            id = id,
            title = title,
            coverUrl = coverUrl,
            releaseYear = releaseYear,
            bangumiScore = bangumiScore,
            isFinished = isFinished,
            currentEpisodes = currentEpisodes,
            totalEpisodes = totalEpisodes,
            format = format,
            viewCount = viewCount,
            weekday = weekday,
            isUpdatedToday = isUpdatedToday,
            remarks = remarks?.trim()?.takeIf { it.isNotEmpty() },
            hiatusUntilEpochMillis = IsoTimestampParser.parseOrNull(hiatusUntil)?.toEpochMilli(),
        )
    }
}

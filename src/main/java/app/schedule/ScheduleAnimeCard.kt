/*
 * Holds one anime entry for the schedule. Grouping reads isUpdatedToday and
 * hiatusUntilEpochMillis, and every nullable field may be absent.
 */
package app.schedule

data class ScheduleAnimeCard(
    val id: Long,
    val title: String,
    val coverUrl: String?,
    val releaseYear: Int?,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val currentEpisodes: Int?,
    val totalEpisodes: Int?,
    val format: String?,
    val viewCount: Long,
    val weekday: Int,
    val isUpdatedToday: Boolean,
    val remarks: String?,
    val hiatusUntilEpochMillis: Long?,
)

/*
 * Holds one weekday's cards, display title and whether that weekday is today.
 */
package app.schedule

data class ScheduleWeekdaySection(
    val weekday: Int,
    val title: String,
    val items: List<ScheduleAnimeCard>,
    val isToday: Boolean,
)

/*
 * Holds weekday sections and fetch time; isEmpty is fixed at construction and is also true with no
 * sections.
 */
package app.schedule

data class ScheduleFeed(
    val todayWeekday: Int,
    val sections: List<ScheduleWeekdaySection>,
    val fetchedAtEpochMillis: Long?,
) {
    val isEmpty: Boolean = sections.all { it.items.isEmpty() }
}

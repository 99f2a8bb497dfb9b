/*
 * Pairs an anime card with its optional weekday, update text and hiatus end time.
 */
package app.home

data class HomeScheduleCard(
    val anime: HomeAnimeCard,
    val weekday: Int?,
    val isUpdatedToday: Boolean,
    val updateText: String?,
    val hiatusUntilEpochMillis: Long?,
)

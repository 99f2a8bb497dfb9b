/*
 * Pairs a schedule day group with its cards, taking the section title from the group.
 */
package app.schedule

import com.obnetor.xfdm.domain.model.schedule.ScheduleDayGroup

data class ScheduleDayGroupSection(
    val group: ScheduleDayGroup,
    val items: List<ScheduleAnimeCard>,
) {
    val title: String get() = group.title
}

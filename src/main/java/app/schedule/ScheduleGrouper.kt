/*
 * Sorts schedule cards into day-group sections, placing each card in exactly one bucket: hiatus
 * first, then updated today, else pending. Sections follow the enum's declaration order, keep
 * input order within a bucket, and leave out empty groups.
 */
package app.schedule

import com.obnetor.xfdm.domain.model.schedule.ScheduleDayGroup

import app.hiatus.HiatusRules

fun List<ScheduleAnimeCard>.groupAnimeByDay(today: Long): List<ScheduleDayGroupSection> {
    if (isEmpty()) {
        return emptyList()
    }

    val referenceMillis = today
    val groups = linkedMapOf<ScheduleDayGroup, MutableList<ScheduleAnimeCard>>()
    // Pre-filling every group means getValue below cannot throw.
    ScheduleDayGroup.entries.forEach { day -> groups[day] = mutableListOf() }

    forEach { item ->
        val bucket = when {
            HiatusRules.isHiatus(item.hiatusUntilEpochMillis, referenceMillis) ->
                ScheduleDayGroup.Hiatus
            item.isUpdatedToday -> ScheduleDayGroup.Updated
            else -> ScheduleDayGroup.Pending
        }
        groups.getValue(bucket).add(item)
    }

    return ScheduleDayGroup.entries.mapNotNull { day ->
        val items = groups.getValue(day)
        if (items.isEmpty()) null else ScheduleDayGroupSection(group = day, items = items)
    }
}

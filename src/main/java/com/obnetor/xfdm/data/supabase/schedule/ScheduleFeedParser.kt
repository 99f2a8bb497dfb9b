/*
 * Builds a week of schedule sections from two JSON responses. Recently updated ids go into a set
 * that flags matching cards, the anime list is decoded and grouped by each card's weekday, and
 * sections follow the seven fixed labels, indexed 0 to 6.
 */
package com.obnetor.xfdm.data.supabase.schedule

import javax.inject.Inject
import kotlinx.serialization.json.Json
import app.schedule.ScheduleFeed
import app.schedule.ScheduleWeekdaySection

class ScheduleFeedParser @Inject constructor() {
    /**
     * Tolerates unknown keys and coerces unusable input values to property defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * A linked set keeps response order and collapses duplicate ids.
     */
    fun parseRecentlyUpdatedIds(rawJson: String): Set<Long> = json.decodeFromString<List<RecentlyUpdatedAnimeDto>>(
        rawJson).mapTo(linkedSetOf(), RecentlyUpdatedAnimeDto::id)

    fun buildSchedule(
        animeListJson: String,
        recentlyUpdatedJson: String,
        weekday: Int,
        fetchedAtEpochMillis: Long,
    ): ScheduleFeed {
        val recentlyUpdatedIds = parseRecentlyUpdatedIds(recentlyUpdatedJson)
        val cards = json
            .decodeFromString<List<ScheduleAnimeDto>>(animeListJson)
            .mapNotNull { dto -> dto.toDomain(isUpdatedToday = dto.id in recentlyUpdatedIds) }
        val cardsByWeekday = cards.groupBy { card -> card.weekday }
        // Clamping makes exactly one section today: weekday 9 becomes 6, and -1 becomes 0.
        val todayWeekday = weekday.coerceIn(0, weekdayLabels.lastIndex)

        return ScheduleFeed(
            todayWeekday = todayWeekday,
            sections = weekdayLabels.mapIndexed { index, label ->
                ScheduleWeekdaySection(
                    weekday = index,
                    title = label,
                    items = cardsByWeekday[index].orEmpty(),
                    isToday = index == todayWeekday,
                )
            },
            fetchedAtEpochMillis = fetchedAtEpochMillis,
        )
    }

    private companion object {
        val weekdayLabels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}

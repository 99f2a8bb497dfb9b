/*
 * Builds the schedule feed from Supabase. fetchSchedules runs two queries at once: the anime list
 * from the "animes" table and a recently-updated list from an RPC. Both raw JSON strings go into a
 * ScheduleSnapshot, which the parser turns into a ScheduleFeed using today's weekday and a
 * timestamp. The snapshot is also encoded back to rawJson, so getSchedule can later rebuild the
 * feed from that cached text without any network call.
 */
package com.obnetor.xfdm.data.supabase.schedule

import app.remote.RemotePayload
import app.schedule.ScheduleFeed
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import javax.inject.Inject

/**
 * Clock and weekday are passed in as lambdas so they can be replaced, while the injected
 * constructor below uses system time and currentXfdmWeekday.
 */
class SupabaseScheduleRemoteDataSource internal constructor(
    private val postgrest: Postgrest,
    private val parser: ScheduleFeedParser,
    private val clock: () -> Long,
    private val todayWeekdayProvider: () -> Int,
) : ScheduleRemoteSource {

    @Inject
    constructor(postgrest: Postgrest, parser: ScheduleFeedParser) : this(
        postgrest = postgrest,
        parser = parser,
        clock = { System.currentTimeMillis() },
        todayWeekdayProvider = ::currentXfdmWeekday,
    )

    override fun getSchedule(rawJson: String, nowMillis: Long): ScheduleFeed {
        val snapshot = json.decodeFromString<ScheduleSnapshot>(rawJson)
        return snapshot.toFeedResult(nowMillis)
    }

    /**
     * Inside coroutineScope, a failed anime-list fetch fails the whole call and cancels its
     * sibling, while a failed recently-updated fetch is caught.
     */
    override suspend fun fetchSchedules(): RemotePayload<ScheduleFeed> = coroutineScope {
        val animeList = async { fetchAnimeListJson() }
        // The recently-updated list is optional: fall back to an empty JSON array on failure
        val recentlyUpdated = async { runCatching { fetchRecentlyUpdatedJson() }.getOrDefault("[]") }

        val snapshot = ScheduleSnapshot(
            animeListJson = animeList.await(),
            recentlyUpdatedJson = recentlyUpdated.await(),
        )
        // The feed is timestamped only after both fetches have finished.
        RemotePayload(
            value = snapshot.toFeedResult(clock()),
            rawJson = json.encodeToString(snapshot),
        )
    }

    private suspend fun fetchAnimeListJson(): String {
        val postgrestQuery = postgrest["animes"]
        val query = Columns.list(
            "id",
            "title",
            "cover_url",
            "release_year",
            "bangumi_score",
            "is_finished",
            "current_episodes",
            "total_episodes",
            "format",
            "remarks",
            "hiatus_until",
            "view_count",
            "update_weekday",
        )
        // Keeps only rows that are published, not marked finished and have an update_weekday set,
        // with the most viewed first.
        val rows = postgrestQuery.select(columns = query) {
            filter {
                filterNot("update_weekday", FilterOperator.IS, null)
                eq("is_published", true)
                filterNot("is_finished", FilterOperator.IS, true)
            }
            order("view_count", Order.DESCENDING)
        }
        return rows.data
    }

    private suspend fun fetchRecentlyUpdatedJson(): String {
        val rows = postgrest.rpc(
            "get_recently_updated_animes",
            RecentlyUpdatedAnimeRpcParams(
                days = 1,
                typeId = 1,
                limit = 100,
                offset = 0,
            ),
        )
        return rows.data
    }

    /**
     * The weekday is read when parsing, not stored in the snapshot, so a cached snapshot is
     * grouped by the current day.
     */
    private fun ScheduleSnapshot.toFeedResult(nowMillis: Long): ScheduleFeed =
        parser.buildSchedule(
            animeListJson = animeListJson,
            recentlyUpdatedJson = recentlyUpdatedJson,
            weekday = todayWeekdayProvider(),
            fetchedAtEpochMillis = nowMillis,
        )

    private companion object {
        // Lets snapshots that carry extra fields still decode.
        private val json = Json {
            ignoreUnknownKeys = true
        }
    }
}

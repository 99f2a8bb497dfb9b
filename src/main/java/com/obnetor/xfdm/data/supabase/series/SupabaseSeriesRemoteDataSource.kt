/*
 * Loads one anime series' detail from Postgrest. It starts three reads at once: the series row,
 * its score row from the score view, and its published seasons. Once the seasons JSON arrives, it
 * sends one TMDB metadata RPC per season id taken from that JSON, while the series and score reads
 * keep running. All raw JSON strings then go to the parser, which builds the SeriesDetail or
 * returns null.
 */
package com.obnetor.xfdm.data.supabase.series

import app.series.SeriesDetail
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import javax.inject.Inject

internal class SupabaseSeriesRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: SeriesResponseParser,
) : SeriesRemoteSource {

    /**
     * All three reads run as children of coroutineScope. If any of them throws, the sibling reads
     * are cancelled and the error propagates out of this call. Only TMDB failures are absorbed, in
     * fetchTmdbJsonByAnimeId.
     */
    override suspend fun fetchSeries(seriesId: Long): SeriesDetail? = coroutineScope {
        val seriesJson = async { fetchSeriesJson(seriesId) }
        val scoreJson = async { fetchScoreJson(seriesId) }
        val seasonsJson = async { fetchSeasonsJson(seriesId) }
        val seasonsResponse = seasonsJson.await()
        // Only the seasons read is awaited here, because the TMDB RPCs need its ids. The series
        // and score requests may still be in flight.
        val tmdbByAnimeId = fetchTmdbJsonByAnimeId(seasonsResponse)

        parser.parseSeriesDetail(
            seriesJson = seriesJson.await(),
            scoreJson = scoreJson.await(),
            seasonsJson = seasonsResponse,
            tmdbJsonByAnimeId = tmdbByAnimeId,
        )
    }

    private suspend fun fetchSeriesJson(seriesId: Long): String = postgrest[SERIES_TABLE]
        .select(columns = SERIES_COLUMNS) {
            filter { eq(SERIES_ID_COLUMN, seriesId) }
            // With a limit of 1, the returned JSON array holds at most one row. An unknown id
            // yields an empty array, which is left for the parser to handle.
            limit(count = 1)
        }
        .data

    private suspend fun fetchScoreJson(seriesId: Long): String = postgrest[SERIES_SCORE_VIEW]
        .select(columns = SCORE_COLUMNS) {
            filter { eq(SCORE_SERIES_ID_COLUMN, seriesId) }
            limit(count = 1)
        }
        .data

    private suspend fun fetchSeasonsJson(seriesId: Long): String = postgrest[SEASONS_TABLE]
        .select(columns = SEASON_COLUMNS) {
            filter {
                eq(SEASON_SERIES_ID_COLUMN, seriesId)
                // Both conditions must hold, so unpublished seasons of the series are never
                // returned.
                eq(SEASON_PUBLISHED_COLUMN, true)
            }
            // Rows are sorted by season number, then release date, then id. The id is the last
            // tie-break, so seasons with equal number and date still come back in a fixed order.
            order(SEASON_NUMBER_COLUMN, Order.ASCENDING)
            order(SEASON_RELEASE_DATE_COLUMN, Order.ASCENDING)
            order(SEASON_ID_COLUMN, Order.ASCENDING)
        }
        .data

    // 失败的请求被忽略，只保留成功取回的 TMDB 数据
    private suspend fun fetchTmdbJsonByAnimeId(seasonsResponse: String): Map<Long, String> = coroutineScope {
        // Each parsed id gets its own async RPC, so all requests run concurrently. An empty id
        // list yields an empty map without any request. If an id is repeated, toMap keeps the last
        // pair.
        parser.parseSeasonIds(seasonsResponse).map { animeId ->
            async {
                // A throwing RPC becomes a null payload, and mapNotNull drops it. For example, ids
                // 5 and 7 with 7 failing give a map holding only 5.
                animeId to runCatching { fetchTmdbJson(animeId) }.getOrNull()
            }
        }.awaitAll().mapNotNull { (animeId, payload) ->
            payload?.let { animeId to it }
        }.toMap()
    }

    /**
     * Returns the raw response body of the get_anime_tmdb_meta RPC for a single anime id.
     */
    private suspend fun fetchTmdbJson(animeId: Long): String = postgrest
        .rpc(
            function = "get_anime_tmdb_meta",
            parameters = TmdbMetadataRpcParams(animeId = animeId),
        )
        .data

    private companion object {
        // anime_series 列清单
        const val SERIES_ID_COLUMN = "id"
        const val SERIES_TITLE_COLUMN = "title"
        const val SERIES_TITLE_ORIGINAL_COLUMN = "title_original"
        const val SERIES_DESCRIPTION_COLUMN = "description"
        const val SERIES_COVER_COLUMN = "cover_url"
        /**
         * These are the only series columns fetchSeriesJson selects.
         */
        val SERIES_COLUMNS = Columns.list(
            SERIES_ID_COLUMN, SERIES_TITLE_COLUMN, SERIES_TITLE_ORIGINAL_COLUMN,
            SERIES_DESCRIPTION_COLUMN, SERIES_COVER_COLUMN,
        )

        // mv_series_score 列清单
        const val SCORE_SERIES_ID_COLUMN = "series_id"
        const val SCORE_ANIME_COUNT_COLUMN = "anime_count"
        const val SCORE_AVG_BAYESIAN_COLUMN = "avg_bayesian"
        const val SCORE_RATED_COUNT_COLUMN = "rated_count"
        const val SCORE_TOTAL_VIEWS_COLUMN = "total_views"
        const val SCORE_LATEST_YEAR_COLUMN = "latest_year"
        /**
         * The score view's series_id is both selected and used as the filter column.
         */
        val SCORE_COLUMNS = Columns.list(
            SCORE_SERIES_ID_COLUMN, SCORE_ANIME_COUNT_COLUMN, SCORE_AVG_BAYESIAN_COLUMN,
            SCORE_RATED_COUNT_COLUMN, SCORE_TOTAL_VIEWS_COLUMN, SCORE_LATEST_YEAR_COLUMN,
        )

        // animes 数据表
        const val SEASONS_TABLE = "animes"
        const val SERIES_TABLE = "anime_series"
        // material view（derived）
        const val SERIES_SCORE_VIEW = "mv_series_score"

        // animes 列清单
        const val SEASON_ID_COLUMN = "id"
        const val SEASON_SERIES_ID_COLUMN = "series_id"
        const val SEASON_TITLE_COLUMN = "title"
        const val SEASON_COVER_COLUMN = "cover_url"
        const val SEASON_RELEASE_YEAR_COLUMN = "release_year"
        const val SEASON_RELEASE_DATE_COLUMN = "release_date"
        const val SEASON_BANGUMI_SCORE_COLUMN = "bangumi_score"
        const val SEASON_IS_FINISHED_COLUMN = "is_finished"
        const val SEASON_CURRENT_EPISODES_COLUMN = "current_episodes"
        const val SEASON_TOTAL_EPISODES_COLUMN = "total_episodes"
        const val SEASON_FORMAT_COLUMN = "format"
        const val SEASON_NUMBER_COLUMN = "season_number"
        const val SEASON_SUBTITLE_COLUMN = "season_subtitle"
        const val SEASON_VIEW_COUNT_COLUMN = "view_count"
        const val SEASON_REGION_COLUMN = "region"
        const val SEASON_PUBLISHED_COLUMN = "is_published"
        /**
         * series_id and is_published appear only as filters in fetchSeasonsJson and are not part
         * of the selected season columns.
         */
        val SEASON_COLUMNS = Columns.list(
            SEASON_ID_COLUMN, SEASON_TITLE_COLUMN, SEASON_COVER_COLUMN, SEASON_RELEASE_YEAR_COLUMN,
            SEASON_RELEASE_DATE_COLUMN, SEASON_BANGUMI_SCORE_COLUMN, SEASON_IS_FINISHED_COLUMN,
            SEASON_CURRENT_EPISODES_COLUMN, SEASON_TOTAL_EPISODES_COLUMN, SEASON_FORMAT_COLUMN,
            SEASON_NUMBER_COLUMN, SEASON_SUBTITLE_COLUMN, SEASON_VIEW_COUNT_COLUMN, SEASON_REGION_COLUMN,
        )
    }
}

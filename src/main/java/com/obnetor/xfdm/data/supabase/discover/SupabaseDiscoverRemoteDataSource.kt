package com.obnetor.xfdm.data.supabase.discover

import discover.AnimeQuery
import discover.AudioUpload
import discover.DiscoverPage
import discover.DiscoverQuery
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject
import app.remote.RemotePayload

/**
 * Each method calls one Supabase RPC through Postgrest and returns the parsed rows together with
 * the unparsed response text in rawJson.
 */
class SupabaseDiscoverRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: DiscoverResponseParser
) : DiscoverRepository {

    override suspend fun getDiscoverFeed(query: AnimeQuery): RemotePayload<DiscoverPage> {
        // Only normalized values reach the RPC, and season is sent as its rpcValue.
        val normalized = query.normalized()
        // Corresponding function in Supabase: get_sage_animes
        // POST rpc/get_sage_animes
        val response = postgrest.rpc(
            function = "get_sage_animes",
            parameters = SageAnimeRpcParams(
                p_limit = normalized.limit,
                p_page = normalized.page,
                p_season = normalized.season.rpcValue
            )
        )
        return RemotePayload(
            data = parser.parseAnimeRows(response.data),
            rawJson = response.data
        )
    }

    override suspend fun searchDiscover(query: DiscoverQuery): RemotePayload<DiscoverPage> {
        // An empty genre list is sent as null rather than an empty array, and the sort direction
        // goes as the string desc or asc.
        val normalized = query.normalized()
        // Corresponding function in Supabase: search_animes
        // POST rpc/search_animes
        val response = postgrest.rpc(
            function = "search_animes",
            parameters = DiscoverRpcParams(
                p_query = "",
                p_page = normalized.page,
                p_page_size = normalized.pageSize,
                p_order_by = normalized.sort.sortBy,
                p_order_dir = if (normalized.sortDescending) "desc" else "asc",
                p_genres = normalized.genres.ifEmpty { null },
                p_airing_only = normalized.status.isFinished(),
                p_status = normalized.format.apiValue,
                p_start_year = normalized.year.start,
                p_end_year = normalized.year.end
            )
        )
        return RemotePayload(
            data = parser.parseAnimeRows(response.data),
            rawJson = response.data
        )
    }

    /**
     * Locale, season and year come from the normalized upload query and are passed through as they
     * are.
     */
    override suspend fun getDiscoverSectionByAudio(query: AudioUpload): RemotePayload<DiscoverPage> {
        val audioQuery = query.normalized()
        // Corresponding function in Supabase: get_recently_updated_animes
        // POST rpc/get_recently_updated_animes
        val response = postgrest.rpc(
            function = "get_recently_updated_animes",
            parameters = RecentlyUpdatedRpcParams(
                p_limit = audioQuery.limit,
                p_page = audioQuery.page,
                p_locale = audioQuery.locale,
                p_season = audioQuery.season,
                p_year = audioQuery.year
            )
        )
        return RemotePayload(
            data = parser.parseAnimeRows(response.data),
            rawJson = response.data
        )
    }

    /**
     * This call takes no parameters, and its payload holds parsed meta tags instead of a
     * DiscoverPage, hence the star type.
     */
    override suspend fun getTrendingTags(): RemotePayload<*> {
        // Corresponding function in Supabase: get_anime_meta_tags
        // POST rpc/get_anime_meta_tags
        val response = postgrest.rpc("get_anime_meta_tags")
        return RemotePayload(
            data = parser.parseMetaTags(response.data),
            rawJson = response.data
        )
    }
}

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
        // Only normalized values reach the RPC, and the sort is sent as its rpcValue.
        val normalized = query.normalized()
        // Corresponding function in Supabase: get_sage_animes
        // POST rpc/get_sage_animes
        val response = postgrest.rpc(
            function = "get_sage_animes",
            parameters = SageAnimeRpcParams(
                page = normalized.page,
                itemsPerPage = normalized.pageSize,
                sortBy = normalized.sort.rpcValue
            )
        )
        return RemotePayload(
            value = parser.parseAnimeRows(response.data),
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
                searchTerm = "",
                pageNumber = normalized.page,
                itemsPerPage = normalized.pageSize,
                sortBy = normalized.sort.sortBy,
                sortOrder = if (normalized.sortDescending) "desc" else "asc",
                metaTags = normalized.genres.ifEmpty { null },
                isFinished = normalized.status.isFinished,
                format = normalized.format.apiValue,
                releaseYear = normalized.year.exactYear,
                releaseYearLte = normalized.year.beforeYear
            )
        )
        return RemotePayload(
            value = parser.parseAnimeRows(response.data),
            rawJson = response.data
        )
    }

    /**
     * Days, type and region come from the normalized query as they are; page and page size become
     * limit and offset.
     */
    override suspend fun getDiscoverSectionByAudio(query: AudioUpload): RemotePayload<DiscoverPage> {
        val audioQuery = query.normalized()
        // Corresponding function in Supabase: get_recently_updated_animes
        // POST rpc/get_recently_updated_animes
        val response = postgrest.rpc(
            function = "get_recently_updated_animes",
            parameters = RecentlyUpdatedRpcParams(
                days = audioQuery.days,
                typeId = audioQuery.typeId,
                region = audioQuery.region,
                limit = audioQuery.pageSize,
                offset = (audioQuery.page - 1) * audioQuery.pageSize
            )
        )
        return RemotePayload(
            value = parser.parseAnimeRows(response.data),
            rawJson = response.data
        )
    }

    /**
     * This call takes no parameters, and its payload holds parsed meta tags instead of a
     * DiscoverPage.
     */
    override suspend fun getTrendingTags(): RemotePayload<List<String>> {
        // Corresponding function in Supabase: get_anime_meta_tags
        // POST rpc/get_anime_meta_tags
        val response = postgrest.rpc("get_anime_meta_tags")
        return RemotePayload(
            value = parser.parseMetaTags(response.data),
            rawJson = response.data
        )
    }
}

/*
 * Sends anime search requests to the database as Postgrest remote procedure calls and turns each
 * response into app-level results. Each method builds an RPC parameter object, calls the named
 * server function, and then passes the raw response data to the injected SearchResponseParser. No
 * state is kept between calls, so the methods can be called in any order. Page sizes, limits and
 * query length are clamped before sending where a method applies them.
 */
package com.obnetor.xfdm.data.supabase.search

import app.anime.AnimeSearchInput
import app.anime.AnimeSearchResult
import app.anime.SearchRandomAnime
import app.anime.SearchSuggestion
import app.remote.RemotePayload
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject

class SupabaseSearchRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val responseParser: SearchResponseParser,
) : SearchRemoteSource {
    override suspend fun searchAnimes(input: AnimeSearchInput): RemotePayload<AnimeSearchResult> {
        // Page is clamped to at least 1, and perPage is clamped to 1..60 (0 becomes 1, 100 becomes
        // 60). onlyPublished inverts includeUnpublished.
        val rpcResponse = postgrest.rpc(
            function = "search_animes",
            SearchAnimeRpcParams(
                searchTerm = input.searchTerm,
                pageNumber = input.page.coerceAtLeast(1),
                itemsPerPage = input.perPage.coerceIn(1, 60),
                sortBy = SearchSortMapper.toColumnName(input.sortBy),
                sortOrder = SearchSortMapper.toOrderName(input.sortOrder),
                typeId = input.typeId,
                metaTags = input.metaTags,
                isFinished = input.isFinished,
                onlyPublished = !input.includeUnpublished,
                format = input.format,
                releaseYear = input.releaseYear,
            ),
        )

        // Keeps the raw JSON next to the parsed page, while the other methods return only parsed
        // values.
        return RemotePayload(
            value = responseParser.parseSearchAnimeResult(rpcResponse.data),
            rawJson = rpcResponse.data,
        )
    }

    /**
     * The query text is sent unchanged, with no length cap, unlike in suggestAnimes.
     */
    override suspend fun hasGatedAnimeSearchMatch(queryText: String): Boolean {
        val rpcResponse = postgrest.rpc(
            function = "has_gated_anime_search_match",
            GatedAnimeSearchMatchRpcParams(
                query = queryText,
            ),
        )

        // The function's response is a single boolean, which the parser reads from the raw data.
        return responseParser.parseBoolean(rpcResponse.data)
    }

    override suspend fun suggestAnimes(queryText: String, limit: Int): List<SearchSuggestion> {
        // Only the first 32 characters of the query are sent, so a 40-character query loses its
        // last 8. The limit is clamped to 1..20, so 50 becomes 20 and 0 becomes 1.
        val rpcResponse = postgrest.rpc(
            function = "suggest_animes",
            SuggestAnimeRpcParams(
                query = queryText.take(32),
                limit = limit.coerceIn(1, 20),
            ),
        )

        return responseParser.parseSearchSuggestions(rpcResponse.data)
    }

    override suspend fun getRandomAnimes(limit: Int): List<SearchRandomAnime> {
        // Uses the same 1..20 clamp as suggestions, so a negative limit becomes 1.
        val rpcResponse = postgrest.rpc(
            function = "get_random_animes",
            RandomAnimeRpcParams(
                limit = limit.coerceIn(1, 20),
            ),
        )

        return responseParser.parseRandomAnimeRows(rpcResponse.data)
    }
}

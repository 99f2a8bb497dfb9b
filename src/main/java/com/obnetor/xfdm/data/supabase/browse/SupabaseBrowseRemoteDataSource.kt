/*
 * Fetches one browse page by calling the browse_animes database function and parsing its JSON
 * result.
 */
package com.obnetor.xfdm.data.supabase.browse

import browse.BrowseAnimePage
import domain.BrowseQuery
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject

class SupabaseBrowseRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: BrowseResponseParser,
) : BrowseContract {
    /**
     * The query becomes RPC parameters, and the raw JSON text in response.data goes to the parser;
     * nothing here catches decoding errors.
     */
    override suspend fun browseAnimes(query: BrowseQuery): BrowseAnimePage {
        val params: BrowseAnimeRpcParams = query.toRpcParams()
        val response: PostgrestResult = postgrest.rpc("browse_animes", params)
        return parser.parseBrowseResponse(response.data)
    }
}

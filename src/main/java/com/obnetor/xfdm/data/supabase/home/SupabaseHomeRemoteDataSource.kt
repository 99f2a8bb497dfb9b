/*
 * Builds the arguments for the get_homepage_full Postgres function, calls it through Postgrest,
 * and hands the response body to HomeFeedParser, which returns both the raw JSON and the parsed
 * feed.
 */
package com.obnetor.xfdm.data.supabase.home

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName keys become the function's argument names, and weekday is always left at its null
 * default.
 */
@Serializable
private data class HomepageRpcParams(
    @SerialName("p_weekday")
    val weekday: Int? = null,
    @SerialName("p_section_limit")
    val sectionLimit: Int = 20,
    @SerialName("p_platform")
    val platform: String
)

/**
 * Fetch the full homepage JSON from Supabase and parse it into a HomeFeed.
 */
class SupabaseHomeRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: HomeFeedParser
) : HomeRepository {
    override suspend fun fetchHomeFeed(sectionLimit: Int): RemoteHomeFeed {
        // The limit is clamped to 1..60, so 0 becomes 1 and 100 becomes 60.
        val requestParams = HomepageRpcParams(
            sectionLimit = sectionLimit.coerceIn(1, 60),
            platform = "client"
        )

        val response = postgrest.rpc(
            function = "get_homepage_full",
            parameters = requestParams
        )

        return parser.parseWithRawJson(response.data)
    }
}

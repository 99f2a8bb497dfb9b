/*
 * Fetches one leaderboard page by normalizing the query, calling the get_leaderboard function with
 * LeaderboardRpcParams and parsing the response text. The payload carries the parsed page and the
 * raw JSON.
 */
package com.obnetor.xfdm.data.supabase.ranking

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject
import app.remote.RemotePayload
import ranking.RankingPage
import ranking.RankingQuery

/**
 * 从 Supabase 读取排行榜的远程数据源。
 *
 * 这里只负责 RPC、请求参数和响应解析，不处理缓存。
 */
internal class SupabaseRankingRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: RankingResponseParser
) : RankingRemoteSource {

    override suspend fun fetchRanking(query: RankingQuery): RemotePayload<RankingPage> {
        // Every parameter below comes from the normalized query, not the caller's original.
        val normalizedQuery = query.normalized()
        // Errors from the RPC call propagate, because nothing is caught here.
        val rawJson = postgrest.rpc(
            function = "get_leaderboard",
            parameters = LeaderboardRpcParams(
                kind = normalizedQuery.kind.key,
                typeId = normalizedQuery.typeId,
                region = normalizedQuery.region,
                year = normalizedQuery.year,
                limit = normalizedQuery.limit,
                offset = normalizedQuery.offset
            )
        ).data

        // If parsing fails, it throws before any payload is built.
        return RemotePayload(
            value = parser.parseRankings(rawJson),
            rawJson = rawJson
        )
    }
}

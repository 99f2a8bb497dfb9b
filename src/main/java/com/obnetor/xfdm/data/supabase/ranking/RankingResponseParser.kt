/*
 * Decodes the leaderboard RPC's JSON array into row DTOs, then converts that list into a
 * RankingPage.
 */
package com.obnetor.xfdm.data.supabase.ranking

import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ranking.RankingPage

internal class RankingResponseParser @Inject constructor() {

    /**
     * Lenient decoding skips unknown keys, and bad values fall back to defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    fun parseRankings(rawJson: String): RankingPage {
        // Throws SerializationException when the text isn't an array of rows.
        return json.decodeFromString(
            ListSerializer(RankingAnimeRowDto.serializer()),
            rawJson
        ).toRankingPage()
    }
}
